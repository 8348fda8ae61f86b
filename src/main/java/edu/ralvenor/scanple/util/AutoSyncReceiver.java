/*
 * On a Wi-Fi state broadcast that reports a connection, fetches the scanner's image listing and
 * starts MultiDownloadService with every file's download URL.
 */
package edu.ralvenor.scanple.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;

/**
 * Auto sync: when Wi-Fi connects, downloads the scanner's images through MultiDownloadService.
 * Disabled in the manifest; the auto_sync setting turns it on through
 * Utils.setEnableBroadcastReceiver.
 */
public class AutoSyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// Broadcasts without network info, or reporting any state other than connected, end here.
		if (info == null || !info.isConnected())
			return;
		// The listing answers after onReceive has returned, so the callback uses the application
		// context rather than the receiver's.
		final Context appContext = context.getApplicationContext();
		ScanpleHelper.getAirScanpleImage(Utils.getScannerUrl()
				+ ":sda1:.xml:Picture:Sub", new GetScanpleFileListCallback() {
			@Override
			public void onSuccess(ArrayList<ScanpleFile> files) {
				super.onSuccess(files);
				// An empty listing starts no service; failures only log through the default
				// onFailure.
				if (files.size() == 0)
					return;
				String[] urls = new String[files.size()];
				for (int i = 0; i < urls.length; i++)
					urls[i] = files.get(i).getPath();
				Intent download = new Intent(appContext,
						MultiDownloadService.class);
				download.putExtra("downloadFiles", urls);
				appContext.startService(download);
			}
		});
	}
}
