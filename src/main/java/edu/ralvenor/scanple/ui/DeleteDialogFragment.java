/*
 * Confirmation dialog for ImageDetailActivity. The mode is kept in the arguments so a recreated
 * dialog still knows it, and OK calls back into the activity that hosts it.
 */
package edu.ralvenor.scanple.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.iris.scanapp.R;

/**
 * Asks before a delete in ImageDetailActivity. Mode 4 deletes the file shown, mode 5 removes its
 * star.
 */
public class DeleteDialogFragment extends DialogFragment {

	public static DeleteDialogFragment newInstance(int count, int mode) {
		DeleteDialogFragment frag = new DeleteDialogFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int mode = getArguments().getInt("mode");
		return new AlertDialog.Builder(getActivity())
				.setMessage(mode == 5 ? R.string.unstar_confirm
						: R.string.delete_confirm)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The cast needs ImageDetailActivity as host; Cancel has no
								// listener and just dismisses the dialog.
								ImageDetailActivity activity = (ImageDetailActivity) getActivity();
								if (mode == 5)
									activity.deleteFavoriteFile();
								else
									activity.deleteFile();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
