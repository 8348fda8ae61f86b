/*
 * Holds app-wide static state and helpers: the storage folders under external storage, the
 * scanner's base URL and account fields, the current Wi-Fi SSID, and switching the auto-sync
 * receiver on or off. AUTHORIZED, VERIFY_USERNAME and VERIFY_USERPWD are mutable statics shared by
 * the whole app and change only by direct assignment.
 */
package edu.ralvenor.scanple.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;

/**
 * Folders, the scanner's address and account, and small device helpers shared by the app.
 */
public class Utils {
	/** Downloaded scans. */
	public static final String SCANPLE_FOLDER = Environment
			.getExternalStorageDirectory() + "/Scanple";
	/** Edited copies of scans. */
	public static final String EDIT_FOLDER = SCANPLE_FOLDER + "/Edited";

	/** True once the stored username and password match the scanner's. */
	public static boolean AUTHORIZED = false;
	/** The scanner's account, as last read from it. */
	public static String VERIFY_USERNAME = "";
	public static String VERIFY_USERPWD = "";

	/**
	 * The scanner's base URL, ending in "/": the system property scanple.scanner, else the
	 * scanner's own address.
	 */
	public static String getScannerUrl() {
		// The property is read on every call, so tests can point the app at another server while
		// it runs; callers append paths such as "sda1/Picture/..." directly, so any value set must
		// end in "/".
		return System.getProperty("scanple.scanner", "http://10.10.100.1/");
	}

	/**
	 * The SSID of the Wi-Fi network in use, without quotes; "" when there is none.
	 */
	public static String getCurrentSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		// WifiManager can report the SSID wrapped in double quotes; removing every quote character
		// leaves the bare name.
		return ssid == null ? "" : ssid.replace("\"", "");
	}

	public static void makeScanpleFolder() {
		// mkdirs also creates missing parents and returns false when the folder already exists,
		// which does no harm here.
		new File(SCANPLE_FOLDER).mkdirs();
		new File(EDIT_FOLDER).mkdirs();
	}

	/**
	 * Turns the auto-sync receiver on or off.
	 */
	public static void setEnableBroadcastReceiver(Context context,
			boolean enable) {
		// DONT_KILL_APP changes the receiver's state without stopping the running process.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, AutoSyncReceiver.class),
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
