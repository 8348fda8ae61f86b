/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {
	public DbxException(String message) {
		super(message);
	}

	/** The account is not linked. */
	public static class Unauthorized extends DbxException {
		public Unauthorized(String message) {
			super(message);
		}
	}
}
