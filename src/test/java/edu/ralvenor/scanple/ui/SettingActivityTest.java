/*
 * Checks SettingActivity against the fixture's settings and scanner. The tests cover summaries
 * that follow committed changes, a firmware lookup that reports a missing scanner, the Wi-Fi
 * picker and the Dropbox link. They also cover EditAccountActivity changing the account on the
 * scanner, and the auto-sync receiver being switched on and off. Preference taps are made by
 * calling each preference's click listener, and started activities and services are read from the
 * shadows without running them, except EditAccountActivity, which is built from its intent.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.widget.EditText;

import com.iris.scanapp.R;

import edu.ralvenor.scanple.util.AutoSyncReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ScanpleTestBase {

	@SuppressWarnings("deprecation")
	private static String summary(SettingActivity a, String key) {
		return String.valueOf(a.findPreference(key).getSummary());
	}

	@SuppressWarnings("deprecation")
	private static void click(SettingActivity a, String key) {
		// Calls the preference's click listener directly, which is what a tap on that row runs.
		Preference preference = a.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private ActivityController<SettingActivity> settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup();
	}

	@Test
	public void summariesShowTheValuesAndFollowChanges() {
		SettingActivity a = settings().get();
		assertEquals(USER, summary(a, "username"));
		// The password summary is masked and never shows the stored value.
		assertEquals("****", summary(a, "password"));
		// The fixture sets no ssid, so the summary says the app has not connected to a scanner
		// before.
		assertEquals(a.getString(R.string.not_connect_to_scanner_before), summary(a, "ssid"));
		assertEquals(a.getString(R.string.only_use_wifi), summary(a, "connectivity"));
		// The activity stays open: its summaries follow the committed changes, and an empty
		// password switches to the prompt text.
		prefs().edit().putString("password", "").putString("ssid", "Scanner")
				.putString("gridview_sort", a.getString(R.string.sort_by_size)).commit();
		assertEquals(a.getString(R.string.please_enter_password), summary(a, "password"));
		assertEquals("Scanner", summary(a, "ssid"));
		assertEquals(a.getString(R.string.sort_by_size), summary(a, "gridview_sort"));
	}

	@Test
	public void firmwareSummaryShowsTheScannersFirmwareOrThatItIsMissing() {
		SettingActivity a = settings().get();
		// The firmware is read from the scanner in the background, so the summary is polled until
		// it shows FIRMWARE.
		waitFor(() -> FIRMWARE.equals(summary(a, "firmware")));
		scanner.stop();
		// A new screen opened after the scanner stops must report that the scanner cannot be
		// found.
		SettingActivity b = settings().get();
		String missing = b.getString(R.string.cannot_find_scanner);
		waitFor(() -> missing.equals(summary(b, "firmware")));
	}

	@Test
	public void wifiOpensThePickerAndDropboxLinks() {
		ActivityController<SettingActivity> controller = settings();
		SettingActivity a = controller.get();
		click(a, "wifi");
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK,
				shadowOf(a).getNextStartedActivity().getAction());
		assertEquals(a.getString(R.string.connect_to_dropbox), summary(a, "dropbox"));
		click(a, "dropbox");
		// Pausing and resuming lets the Dropbox summary refresh after the link that the click
		// started.
		controller.pause().resume();
		assertEquals(a.getString(R.string.dropbox_enable), summary(a, "dropbox"));
	}

	@Test
	public void editAccountSetsTheScannersAccountAndTheSettings() {
		SettingActivity a = settings().get();
		click(a, "edit_account");
		Intent intent = shadowOf(a).getNextStartedActivity();
		EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, intent)
				.setup().get();
		// Saving with empty fields only shows a toast and keeps the screen open.
		edit.findViewById(R.id.save_account).performClick();
		assertEquals(edit.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.new_username)).setText("scan");
		((EditText) edit.findViewById(R.id.new_password)).setText("secret");
		edit.findViewById(R.id.save_account).performClick();
		// The save runs against the scanner off the main thread, and the screen finishes only once
		// it is done.
		waitFor(edit::isFinishing);
		// ScannerStandIn records the account as key=value lines, so this shows the new username
		// and password reached it.
		assertEquals("username=scan\npassword=secret\n", scanner.getAccount());
		assertEquals("scan", prefs().getString("username", ""));
		assertEquals("secret", prefs().getString("password", ""));
		// The restart proves the new credentials, now both on the scanner and in the settings,
		// still connect.
		startApp();
		assertTrue(AirImageGridFragment.CONNECTED_TO_SCANNER);
	}

	@Test
	public void autoSyncTurnsOnAReceiverThatDownloadsWhenWifiConnects() {
		settings();
		ComponentName receiver = new ComponentName(app, AutoSyncReceiver.class);
		PackageManager pm = app.getPackageManager();
		// The preference change alone toggles the receiver: on enables it here, and off disables
		// it at the end.
		prefs().edit().putBoolean("auto_sync", true).commit();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(receiver));
		// A Wi-Fi connected broadcast makes the receiver list the scanner's pictures and start the
		// download service with all three URLs, in folder order.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, true)));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		String base = System.getProperty("scanple.scanner") + "sda1/Picture/";
		assertArrayEquals(new String[] { base + "20131001/IMG_0001.JPG",
				base + "20131002/IMG_0002.JPG", base + "20131002/IMG_0003.JPG" },
				shadowOf(app).getNextStartedService().getStringArrayExtra("downloadFiles"));
		prefs().edit().putBoolean("auto_sync", false).commit();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(receiver));
	}
}
