/*
 * Dialog for picking time or size ordering of the image grid. It preselects the current choice
 * from the default shared preferences and writes the picked label under the grid sort key. It then
 * casts the host to StartUpActivity and refreshes the grid fragment for the tab number given to
 * newInstance.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.iris.scanapp.R;

public class SortDialogFragment extends DialogFragment{

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	/**
	 * TAB_MODE travels in the arguments bundle, so it is still there if the fragment is recreated.
	 */
	public static SortDialogFragment newInstance(int TAB_MODE) {
		SortDialogFragment frag = new SortDialogFragment();
		Bundle args = new Bundle();
		args.putInt("TAB_MODE", TAB_MODE);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = prefs.edit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int TAB_MODE = getArguments().getInt("TAB_MODE");

		String sort[] = { getActivity().getString(R.string.sort_by_time),
				getActivity().getString(R.string.sort_by_size) };

		int tmp_select = 0;

		// Determine the default selection in the dialog
		String sort_selection = prefs.getString(
				SettingActivity.KEY_GRIDVIEW_SORT, "0");
		// A stored label equal to the time label preselects row 0; anything else, including an
		// unset key, preselects row 1.
		if (sort_selection.equals(getActivity()
				.getString(R.string.sort_by_time)))
			tmp_select = 0;
		else
			tmp_select = 1;

		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(sort, tmp_select,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								switch (item) {
								case 0: // sort by time
									Toast.makeText(
											getActivity(),
											getActivity().getString(
													R.string.sort_by_time),
											Toast.LENGTH_SHORT).show();
									// The label text is stored rather than the row index, because
									// ScanpleGridAdapter and SettingActivity compare against the
									// label. commit writes synchronously, so the new value is in
									// place before the refresh below.
									editor.putString(
											SettingActivity.KEY_GRIDVIEW_SORT,
											getActivity().getString(
													R.string.sort_by_time));
									editor.commit();
									dismiss();
									break;
								case 1: // sort by size
									Toast.makeText(
											getActivity(),
											getActivity().getString(
													R.string.sort_by_size),
											Toast.LENGTH_SHORT).show();
									editor.putString(
											SettingActivity.KEY_GRIDVIEW_SORT,
											getActivity().getString(
													R.string.sort_by_size));
									editor.commit();
									dismiss();
									break;
								}
								
								// Refresh the grid of the tab that opened the dialog
								switch(TAB_MODE){
								// Tab 0 refreshes the air grid, tab 1 the local grid and tab 2 the
								// edited grid, which is also a LocalImageGridFragment.
								case 0:
									((AirImageGridFragment) ((StartUpActivity) getActivity()).airImageGridFragment).refresh();
									break;
								case 1:
									((LocalImageGridFragment) ((StartUpActivity) getActivity()).localImageGridFragment).refresh();
									break;	
								case 2:
									((LocalImageGridFragment) ((StartUpActivity) getActivity()).editedImageGridFragment).refresh();
									break;	
								}
							}
						}).create();
	}

}
