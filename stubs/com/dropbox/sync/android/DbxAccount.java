/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
	final File root;

	DbxAccount(File root) {
		this.root = root;
	}
}
