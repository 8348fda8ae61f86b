/*
 * Builds a plain alert dialog from a title and message stored in its arguments.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with the title and message given.
 */
public class HelpInfoFragment extends DialogFragment {

	public static HelpInfoFragment newInstance(String title, String message) {
		HelpInfoFragment frag = new HelpInfoFragment();
		Bundle args = new Bundle();
		// Kept in the arguments, not in fields, so a dialog recreated after rotation shows the
		// same text.
		args.putString("title", title);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// OK has no listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
