/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {
	private final File file;

	DbxFile(File file) {
		this.file = file;
	}

	/** Copies the local file in; with shouldSteal the local file is moved instead. */
	public void writeFromExistingFile(File localFile, boolean shouldSteal)
			throws IOException {
		if (shouldSteal && localFile.renameTo(file))
			return;
		InputStream in = new FileInputStream(localFile);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		if (shouldSteal)
			localFile.delete();
	}

	/**
	 * Does nothing here, unlike the SDK, where close releases the opened file.
	 */
	public void close() {
	}
}
