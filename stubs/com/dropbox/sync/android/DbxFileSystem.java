/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxFileSystem {
	private final File root;

	private DbxFileSystem(File root) {
		this.root = root;
	}

	/** Refuses an account that is not linked. */
	public static DbxFileSystem forAccount(DbxAccount account)
			throws DbxException.Unauthorized {
		if (account == null)
			throw new DbxException.Unauthorized("No linked account");
		return new DbxFileSystem(account.root);
	}

	/** Opens the file at path for writing; an existing one is replaced. */
	public DbxFile create(DbxPath path) throws DbxException {
		File file = new File(root, path.path);
		file.getParentFile().mkdirs();
		return new DbxFile(file);
	}
}
