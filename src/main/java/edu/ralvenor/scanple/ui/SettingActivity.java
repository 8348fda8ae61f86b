/*
 * Settings screen built from the settings preference XML, showing each stored value as the summary
 * of its preference. onCreate loads the preferences, wires the click handlers and fills every
 * summary, then asks the scanner for its firmware version through a callback. onResume refreshes
 * the summaries and starts listening for preference changes, and onPause stops listening; each
 * change then updates the matching summary. Clicks open the system Wi-Fi picker, the account
 * editor or the Dropbox linking flow, and the auto-sync checkbox turns a broadcast receiver on or
 * off.
 */
package edu.ralvenor.scanple.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccountManager;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.util.Utils;

/**
 * Setting Activity contains username, password, firmware, ssid, connect to
 * scanner, and Dropbox
 * 
 */
public class SettingActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public final static String KEY_USERNAME = "username";
	public final static String KEY_PASSWORD = "password";
	public final static String KEY_SSID = "ssid";
	public final static String KEY_WIFI = "wifi";
	public final static String KEY_EDIT_ACCOUNT = "edit_account";
	public final static String KEY_FIRMWARE = "firmware";
	public final static String KEY_CONNECTIVITY = "connectivity";
	public static final String KEY_AUTO_SYNC = "auto_sync";
	public static final String KEY_DROPBOX = "dropbox";
	public static final String KEY_GRIDVIEW_SORT = "gridview_sort";

	// Dropbox parameters
	private DbxAccountManager mDbxAcctMgr;

	private final static int REQUEST_LINK_TO_DBX = 0;

	private EditTextPreference username;
	private EditTextPreference password;
	private Preference ssid;
	private Preference wifi;
	private Preference edit_account;
	private Preference firmware;
	private ListPreference connectivity;
	private CheckBoxPreference auto_sync;
	private Preference dropbox;
	private ListPreference sort;
	private SharedPreferences prefs;

	private ActionBar actionbar;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One account manager is kept for the link-state checks in updateDropbox and
		// onClickLinkToDropbox.
		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		this.actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);

		// findViews must run first because setListeners and updateAll use the preference fields it
		// fills.
		findViews();
		setListeners();
		updateAll();

		// The firmware summary shows the version on success or a not-found message on failure.
		ScanpleHelper.getFirmware(new ScannerCallback() {

			@Override
			public void onSuccess(String checkString) {
				firmware.setSummary(checkString);
				super.onSuccess(checkString);
			}

			@Override
			public void onFailure(String sErrorMessage) {
				super.onFailure(sErrorMessage);
				firmware.setSummary(getString(R.string.cannot_find_scanner));
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
		// Home, made an up button in setUpActionBar, closes the screen.
		case android.R.id.home:
			finish();
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}

	/**
	 * Sets up the action bar.
	 */
	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings);
	}

	private void findViews() {
		// Summaries read this activity's preference store, the one the preference widgets write
		// to.
		prefs = getPreferenceManager().getSharedPreferences();

		setUpActionBar();

		addPreferencesFromResource(R.xml.settings);

		username = (EditTextPreference) findPreference(KEY_USERNAME);
		password = (EditTextPreference) findPreference(KEY_PASSWORD);
		edit_account = findPreference(KEY_EDIT_ACCOUNT);
		firmware = findPreference(KEY_FIRMWARE);
		ssid = findPreference(KEY_SSID);
		wifi = findPreference(KEY_WIFI);
		auto_sync = (CheckBoxPreference) findPreference(KEY_AUTO_SYNC);
		dropbox = findPreference(KEY_DROPBOX);
		connectivity = (ListPreference) findPreference(KEY_CONNECTIVITY);
		sort = (ListPreference) findPreference(KEY_GRIDVIEW_SORT);
	}

	private void setListeners() {
		wifi.setOnPreferenceClickListener(this);
		dropbox.setOnPreferenceClickListener(this);
		edit_account.setOnPreferenceClickListener(this);
	}

	/*
	 * Update connectivity summary section
	 */
	private void updateConnectivity() {
		String connectivity_text = prefs.getString(KEY_CONNECTIVITY,
				getString(R.string.only_use_wifi));
		connectivity.setSummary(connectivity_text);
	}

	/*
	 * Update sort summary section
	 */
	private void updateSort() {
		String sort_text = prefs.getString(KEY_GRIDVIEW_SORT,
				getString(R.string.sort_by_time));
		sort.setSummary(sort_text);
	}


	/*
	 * Update Username summary section
	 */
	private void updateUsernameSummary() {
		// An empty or unset username shows a prompt instead.
		String username_value = prefs.getString(KEY_USERNAME, "");

		if (username_value.length() != 0)
			username.setSummary(username_value);
		else
			username.setSummary(getString(R.string.please_enter_username));
	}

	/*
	 * Update Dropbox summary section
	 */
	private void updateDropbox() {
		// This runs on every updateAll, so coming back from the link flow through onResume shows
		// the new state.
		if (mDbxAcctMgr.hasLinkedAccount()) {
			dropbox.setSummary(getString(R.string.dropbox_enable));
		} else {
			dropbox.setSummary(getString(R.string.connect_to_dropbox));
		}
	}

	/*
	 * Show the last saved scanner SSID in the summary
	 */
	private void updateSSID() {
		String ssid_name = prefs.getString(KEY_SSID, "");

		if (ssid_name.length() != 0)
			ssid.setSummary(ssid_name);
		else
			ssid.setSummary(getString(R.string.not_connect_to_scanner_before));
	}

	/*
	 * Replace show password with asterisks
	 */
	private void updatePasswordSummary() {
		// The summary shows one asterisk per character; for example, a 6-character password shows
		// "******", which reveals the length but not the text.
		String password_value = prefs.getString(KEY_PASSWORD, "");

		if (!password_value.equals("")) {
			String star_pass = "";
			for (int i = 0; i < password_value.length(); ++i)
				star_pass += "*";
			password.setSummary(star_pass);
		} else {
			password.setSummary(getString(R.string.please_enter_password));
		}
	}

	@Override
	protected void onResume() {
		// Registered here and removed in onPause, so summaries track changes only while the screen
		// is in front.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		updateAll();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key, listed or not, ends with the root adapter being notified so the changed
		// summaries redraw.
		if (key.equals(KEY_USERNAME))
			updateUsernameSummary();
		else if (key.equals(KEY_PASSWORD))
			updatePasswordSummary();
		else if (key.equals(KEY_AUTO_SYNC))
			setEnabled();
		else if (key.equals(KEY_SSID))
			updateSSID();
		else if (key.equals(KEY_CONNECTIVITY))
			updateConnectivity();
		else if (key.equals(KEY_GRIDVIEW_SORT)){
			updateSort();
		}

		((BaseAdapter) getPreferenceScreen().getRootAdapter())
				.notifyDataSetChanged();
	}

	@Override
	public boolean onPreferenceClick(Preference preferences) {
		// Returning false lets the preference's default click handling run as well.
		if (preferences.getKey().equals(KEY_WIFI)) {
			// Request code 1 has no branch in onActivityResult and goes to the superclass.
			startActivityForResult(new Intent(
					WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
		} else if (preferences.getKey().equals(KEY_EDIT_ACCOUNT)) {
			startActivity(new Intent(SettingActivity.this,
					EditAccountActivity.class));
		} else if (preferences.getKey().equals(KEY_DROPBOX)) {
			onClickLinkToDropbox();
		}
		return false;
	}

	private void updateAll() {
		updatePasswordSummary();
		updateUsernameSummary();
		updateDropbox();
		setEnabled();
		updateSSID();
		updateConnectivity();
		updateSort();
	}

	private void onClickLinkToDropbox() {
		// Starts linking only when no account is linked yet; the result comes back under
		// REQUEST_LINK_TO_DBX.
		if (!mDbxAcctMgr.hasLinkedAccount()) {
			mDbxAcctMgr.startLink(this, REQUEST_LINK_TO_DBX);
		}
	}

	private void setEnabled() {
		// Auto sync counts as off when the key is unset.
		boolean enable = prefs.getBoolean(KEY_AUTO_SYNC, false);

		Utils.setEnableBroadcastReceiver(this, enable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The link result needs no handling here because onResume re-reads the link state.
		if (requestCode == REQUEST_LINK_TO_DBX) {
			// Do nothing
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
