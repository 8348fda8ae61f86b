/*
 * Reads a new account from two fields and sends it to the scanner through
 * ScanpleHelper.setAccount. It stores the account in the default shared preferences only after the
 * scanner answers with HTTP 200.
 */
package edu.ralvenor.scanple.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;

/**
 * Sets a new username and password on the scanner, then keeps them in the settings.
 */
public class EditAccountActivity extends SherlockActivity implements
		View.OnClickListener {
	private EditText new_username, new_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		getSupportActionBar().setTitle(R.string.edit_account);
		new_username = (EditText) findViewById(R.id.new_username);
		new_password = (EditText) findViewById(R.id.new_password);
		findViewById(R.id.save_account).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The username is trimmed but the password is kept as typed, so spaces in it reach the
		// scanner.
		final String username = new_username.getText().toString().trim();
		final String password = new_password.getText().toString();
		// An empty or all-space username stops here, before any network call.
		if (username.length() == 0) {
			Toast.makeText(this, getString(R.string.username_empty),
					Toast.LENGTH_SHORT).show();
			return;
		}
		ScanpleHelper.setAccount(username, password, new ScannerCallback() {
			@Override
			public void onSuccess(String checkString) {
				super.onSuccess(checkString);
				PreferenceManager
						.getDefaultSharedPreferences(EditAccountActivity.this)
						.edit()
						.putString(SettingActivity.KEY_USERNAME, username)
						.putString(SettingActivity.KEY_PASSWORD, password)
						.commit();
				Toast.makeText(EditAccountActivity.this,
						getString(R.string.account_saved), Toast.LENGTH_SHORT)
						.show();
				finish();
			}

			@Override
			public void onFailure(String sErrorMessage) {
				// super logs the error; every failure, whatever its cause, shows the
				// cannot-find-scanner text.
				super.onFailure(sErrorMessage);
				Toast.makeText(EditAccountActivity.this,
						getString(R.string.cannot_find_scanner),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
