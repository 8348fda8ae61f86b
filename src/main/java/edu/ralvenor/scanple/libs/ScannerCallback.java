/*
 * Base for scanner answers, with an onSuccess that does nothing and an onFailure that logs a
 * warning.
 */
package edu.ralvenor.scanple.libs;

import android.util.Log;

/**
 * Receives the scanner's answer from ScanpleHelper. Callers override what they need and call
 * super.
 */
public class ScannerCallback {
	public void onSuccess(String checkString) {
	}

	public void onFailure(String sErrorMessage) {
		Log.w("ScanpleHelper", "scanner: " + sErrorMessage);
	}
}
