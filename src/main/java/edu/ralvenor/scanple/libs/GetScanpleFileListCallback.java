/*
 * Base for list answers: onSuccess does nothing by default and onFailure logs a warning, so
 * subclasses override only what they need.
 */
package edu.ralvenor.scanple.libs;

import android.util.Log;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;

/**
 * Receives a list of scans from ScanpleHelper. Callers override what they need and call super.
 */
public class GetScanpleFileListCallback {
	public void onSuccess(ArrayList<ScanpleFile> files) {
	}

	public void onFailure(String sErrorMessage) {
		Log.w("ScanpleHelper", "file list: " + sErrorMessage);
	}
}
