/*
 * Declares only the listener contract; the dialog class adds nothing to DialogFragment.
 */
package edu.ralvenor.scanple.ui;

import android.support.v4.app.DialogFragment;

/**
 * Dialog that asks for a file name; its host hears the text through EditTimeDialogListener.
 */
public class SaveFileDialog extends DialogFragment {
	public interface EditTimeDialogListener {
		void onFinishEditDialog(String inputText);
	}
}
