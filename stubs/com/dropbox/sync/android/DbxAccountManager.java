/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry): only the members the app calls.
 * Linking needs no sign-in and is remembered; files go into a local folder, the app's
 * files/Dropbox, that stands for the Dropbox root.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
	private static DbxAccountManager instance;
	private final SharedPreferences prefs;
	private final File root;

	private DbxAccountManager(Context context) {
		prefs = context.getSharedPreferences("dropbox_stand_in",
				Context.MODE_PRIVATE);
		root = new File(context.getFilesDir(), "Dropbox");
	}

	/** One account manager for the app. */
	public static synchronized DbxAccountManager getInstance(
			Context applicationContext, String appKey, String appSecret) {
		// The SDK uses appKey and appSecret to identify the app; this stub ignores them.
		if (instance == null)
			instance = new DbxAccountManager(applicationContext);
		return instance;
	}

	public boolean hasLinkedAccount() {
		return prefs.getBoolean("linked", false);
	}

	/** The linked account, or null. */
	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? new DbxAccount(root) : null;
	}

	/** Links at once, with no sign-in. */
	public void startLink(Activity activity, int callbackRequestCode) {
		// Unlike the SDK, starts no sign-in activity, so no result comes back under
		// callbackRequestCode.
		prefs.edit().putBoolean("linked", true).commit();
	}
}
