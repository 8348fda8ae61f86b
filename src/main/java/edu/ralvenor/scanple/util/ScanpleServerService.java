/*
 * Bound service that runs a ScanpleServer over LocalImageGridFragment.mLocalFile while a client
 * stays bound, and shows the access address in an ongoing notification. onBind starts the server
 * with the position and category taken from the intent, and clients reach the service through
 * ServerBinder to move the served position with setServerPosition. onUnbind stops the server and
 * removes the notification.
 */
package edu.ralvenor.scanple.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.iris.scanapp.R;

import edu.ralvenor.scanple.ui.LocalImageGridFragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import sparkslab.com.webserver.server.ScanpleServer;

public class ScanpleServerService extends Service {
	public static final int NOTIFICATION_ID = 666;
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	private int currentPosition, CATEGORY;
	public ScanpleServer server;
	private ServerBinder mBinder = new ServerBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Both extras default to 0 when absent.
		currentPosition = intent.getIntExtra("currentPosition", 0);
		CATEGORY = intent.getIntExtra("CATEGORY", 0);
		try {
			server = new ScanpleServer(ScanpleServerService.this,
					LocalImageGridFragment.mLocalFile, currentPosition, CATEGORY);
			// On IOException no notification is posted and stopSelf is requested, but the binder
			// is still returned.
			server.start();
			addNotification();
		} catch (IOException e) {
			stopSelf();
			e.printStackTrace();
		}
		return mBinder;
	}

	/**
	 * Relies on onBind having created the server.
	 */
	public void setServerPosition(int position) {
		server.setPosition(position);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The null checks cover a bind whose server or notification was never created.
		if (server != null) {
			server.stop();
		}
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID);
		}
		return super.onUnbind(intent);
	}

	private void addNotification() {
		// The port shown is ScanpleServer.PORT. The address comes from getIP().
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.ic_popup_sync)
				.setContentTitle("Scanple Air+")
				.setTicker(getString(R.string.access) + " http://" + getIP() + ":" + ScanpleServer.PORT)
				.setContentText(getString(R.string.access) + " http://" + getIP() + ":" + ScanpleServer.PORT).setOngoing(true);

		// Posted under the same ID that onUnbind cancels.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
	
	public ScanpleServerService(){
	}

	/**
	 * Gives in-process clients a direct reference to this service.
	 */
	public class ServerBinder extends Binder {
		public ScanpleServerService getService() {
			return ScanpleServerService.this;
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan", or
	 * null if none is found or enumeration fails; the notification text then shows the word null.
	 */
	public String getIP() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if (intf.getName().contains("wlan")) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Only 4-byte addresses pass this check, so IPv6 addresses (16 bytes) are
						// skipped.
						if (!inetAddress.isLoopbackAddress()
								&& (inetAddress.getAddress().length == 4)) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}
}
