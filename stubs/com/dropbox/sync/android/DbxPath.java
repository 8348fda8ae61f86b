/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

public class DbxPath {
	final String path;

	/** A path under the Dropbox root; "/" at its start is optional. */
	public DbxPath(String path) {
		String p = path == null ? "" : path.replaceFirst("^/+", "");
		if (p.length() == 0 || p.contains(".."))
			throw new InvalidPathException("Invalid path: " + path);
		this.path = p;
	}

	public static class InvalidPathException extends IllegalArgumentException {
		public InvalidPathException(String message) {
			super(message);
		}
	}
}
