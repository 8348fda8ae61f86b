/*
 * Formats the three values kept in its arguments into one message through the properties_info
 * string.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.iris.scanapp.R;

/**
 * Shows a file's name, date (given as yyyyMMdd) and size in bytes.
 */
public class PropertiesDialogFragment extends DialogFragment {

	public static PropertiesDialogFragment newInstance(String filename,
			int time, long size) {
		PropertiesDialogFragment frag = new PropertiesDialogFragment();
		Bundle args = new Bundle();
		args.putString("filename", filename);
		args.putInt("time", time);
		args.putLong("size", size);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The int is read back as text so its digits can be cut apart.
		String time = String.valueOf(getArguments().getInt("time"));
		// Only an 8-digit value is split into year-month-day with dashes; anything else, such as
		// an unset 0, is shown as it is.
		String date = time.length() == 8 ? time.substring(0, 4) + "-"
				+ time.substring(4, 6) + "-" + time.substring(6) : time;
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.properties)
				.setMessage(getString(R.string.properties_info,
						getArguments().getString("filename"), date,
						getArguments().getLong("size")))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
