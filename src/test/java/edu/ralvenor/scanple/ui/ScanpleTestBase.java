/*
 * Shared fixture for every UI test. Before each test it resets the static state the app keeps,
 * fills a scanner folder, starts ScannerStandIn on a free port and points the app at it. It also
 * connects Wi-Fi, stores the account and empties the device folders. After each test it stops the
 * scanner and any bound server, cancels croutons and clears the DbxAccountManager singleton, so no
 * test inherits another's state. The helpers drive the UI by running the main looper by hand, and
 * waitFor covers work done on other threads.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dropbox.sync.android.DbxAccountManager;
import com.iris.scanapp.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import edu.ralvenor.scanple.util.ScanpleServerService;
import edu.ralvenor.scanple.util.Utils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import scanner.ScannerStandIn;

/**
 * Lays out what a user has before starting the app: the scanner stand-in on 127.0.0.1 with 3 JPGs
 * on 2 dates and 2 PDFs, the scanner setting pointing at it, Wi-Fi connected to it, and its
 * username and password in the settings.
 */
public abstract class ScanpleTestBase {
	/**
	 * ScannerStandIn accepts these credentials and setUpDevice writes the same values into the
	 * settings, so the app can log in without any setup step.
	 */
	protected static final String USER = "admin", PASSWORD = "1234",
			FIRMWARE = "FW 1.0.3";
	/**
	 * Calendar months count from 0, so 9 is the tenth month; the two values fall one day apart,
	 * which is the split the time headers are tested on.
	 */
	protected static final long OCT_1 = new GregorianCalendar(2013, 9, 1, 12, 0)
			.getTimeInMillis(), OCT_2 = new GregorianCalendar(2013, 9, 2, 12, 0)
			.getTimeInMillis();

	/**
	 * A fresh folder per test, deleted afterwards, that holds the scanner's files and anything
	 * else a test creates.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected ScannerStandIn scanner;
	protected File scannerRoot;
	protected Application app;
	/**
	 * Set only by openViewer, so tearDownDevice unbinds it only when a test opened the viewer.
	 */
	protected ScanpleServerService server;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These statics outlive a single test within the run, so each one is reset before the app
		// starts.
		AirImageGridFragment.mAirFile = null;
		AirImageGridFragment.CONNECTED_TO_SCANNER = false;
		Utils.AUTHORIZED = false;
		LocalImageGridFragment.mLocalFile = new ArrayList<>();
		scannerRoot = temp.newFolder("scanner");
		jpg(new File(scannerRoot, "Picture/20131001/IMG_0001.JPG"), OCT_1, 0);
		jpg(new File(scannerRoot, "Picture/20131002/IMG_0002.JPG"), OCT_2, 0);
		// Padded to 1500000 bytes so that exactly one scanner image lies above 1 MB.
		jpg(new File(scannerRoot, "Picture/20131002/IMG_0003.JPG"), OCT_2, 1500000);
		pdf(new File(scannerRoot, "Document/DOC_0001.PDF"), OCT_1);
		pdf(new File(scannerRoot, "Document/DOC_0002.PDF"), OCT_2);
		scanner = new ScannerStandIn(scannerRoot, 0, USER, PASSWORD, FIRMWARE);
		scanner.start(5000, true);
		// getListeningPort reports the port the scanner actually opened, since it was created with
		// 0. SettingActivityTest builds its expected URLs from the same property.
		System.setProperty("scanple.scanner", "http://127.0.0.1:"
				+ scanner.getListeningPort() + "/");
		setWifi(true);
		prefs().edit().putString("username", USER)
				.putString("password", PASSWORD).commit();
		// Puts external storage at the scan folder's parent, so the app's folders fall inside the
		// shadowed storage.
		ShadowEnvironment.setExternalStorageDirectory(new File(Utils.SCANPLE_FOLDER)
				.getParentFile().toPath());
		// These folders are not under temp, so files left by an earlier test are deleted here;
		// only plain files are removed, not subfolders.
		for (String folder : new String[] { Utils.EDIT_FOLDER,
				Utils.SCANPLE_FOLDER }) {
			File[] files = new File(folder).listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
		// Creates the app folders again after the wipe, since some tests expect them to exist.
		Utils.makeScanpleFolder();
	}

	@After
	public void tearDownDevice() throws Exception {
		if (server != null)
			server.onUnbind(null);
		scanner.stop();
		Crouton.cancelAllCroutons();
		// DbxAccountManager keeps a static instance, so clearing it through reflection stops a
		// link made in one test from carrying into the next.
		Field instance = DbxAccountManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The device's part: Wi-Fi connected to the scanner's network, or off. */
	protected void setWifi(boolean connected) {
		// Both the ConnectivityManager network info and the WifiManager connection info are set,
		// because the app may read either; the SSID is set even when disconnected.
		shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED
								: NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Scanner");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
	}

	/** A real JPEG, padded to at least minSize bytes, dated as given. */
	protected static File jpg(File file, long date, int minSize)
			throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(64, 48,
				BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, (int) (date / 1000 + x * 4000 + y * 3));
		ImageIO.write(image, "jpg", file);
		// setLength extends the file past the encoded image only when it is still short, so
		// minSize 0 leaves the JPEG as ImageIO wrote it.
		if (file.length() < minSize) {
			RandomAccessFile f = new RandomAccessFile(file, "rw");
			f.setLength(minSize);
			f.close();
		}
		// The timestamp is set last, because writing or resizing the file would change it again.
		file.setLastModified(date);
		return file;
	}

	protected static File pdf(File file, long date) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write("%PDF-1.1\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
				.getBytes("US-ASCII"));
		out.close();
		file.setLastModified(date);
		return file;
	}

	/** A URL on 127.0.0.1 whose one download drops partway: a chunked answer cut off. */
	protected static String droppingUrl(String name) throws IOException {
		// Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
		// connection served.
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Serves exactly one connection, and try-with-resources closes both the client and the
			// listening socket after it.
			try (ServerSocket s = socket; Socket client = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(
						client.getInputStream()));
				// Reads and discards the request headers up to the blank line that ends them.
				while (!request.readLine().isEmpty())
					;
				// The chunk header promises far more bytes than the 7 that follow, and the socket
				// then closes, so the reader meets an early end of stream.
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked"
						+ "\r\n\r\n10000\r\npartial").getBytes("US-ASCII"));
			} catch (IOException e) {
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/" + name;
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round runs the main looper's queued work before testing the condition, then sleeps
		// 10 ms so that background threads can move on.
		for (long end = System.currentTimeMillis() + 10000; System
				.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		fail("timed out");
	}

	/** Starts the app as the launcher does and lets the Air tab's chain finish. */
	protected ActivityController<StartUpActivity> startApp() {
		ActivityController<StartUpActivity> controller = Robolectric
				.buildActivity(StartUpActivity.class).setup();
		// The loading view goes GONE when the Air tab's chain is done, so callers continue only
		// after that startup network work.
		final View loading = controller.get().findViewById(R.id.loading);
		waitFor(() -> loading.getVisibility() == View.GONE);
		return controller;
	}

	/**
	 * 3 JPGs in the scan folder (IMG_A on Oct 1, IMG_B of 1.5 MB and IMG_C on Oct 2) and one in
	 * the edited folder.
	 */
	protected static void localImages() throws Exception {
		jpg(new File(Utils.SCANPLE_FOLDER, "IMG_A.JPG"), OCT_1, 0);
		jpg(new File(Utils.SCANPLE_FOLDER, "IMG_B.JPG"), OCT_2, 1500000);
		jpg(new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG"), OCT_2, 0);
		jpg(new File(Utils.EDIT_FOLDER, "edited_D.JPG"), OCT_2, 0);
	}

	/** Shows a tab (0 Air, 1 Local, 2 Edited) as a tap on it does. */
	protected static void selectTab(StartUpActivity activity, int tab) {
		activity.getSupportActionBar().selectTab(
				activity.getSupportActionBar().getTabAt(tab));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the viewer with the intent a grid started. Robolectric does not bind services itself:
	 * for local images this creates ScanpleServerService and hands its binder to the bind.
	 */
	protected ActivityController<ImageDetailActivity> openViewer(Intent intent) {
		// Only local and edited images use ScanpleServerService; the viewer for other intents is
		// built without it.
		if (intent.hasExtra("LOCAL") || intent.hasExtra("EDITED")) {
			server = Robolectric.buildService(ScanpleServerService.class).create().get();
			IBinder binder = server.onBind(new Intent(app, ScanpleServerService.class)
					.putExtra("currentPosition", intent.getIntExtra("extra_image", -1))
					.putExtra("CATEGORY", intent.hasExtra("LOCAL") ? 1 : 2));
			// Registers the binder so that the activity's bindService call receives it.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, ScanpleServerService.class), binder);
		}
		ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(
				ImageDetailActivity.class, intent).setup();
		// Runs the queue so the service connection and the first image load happen before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	protected static StickyGridHeadersGridView grid(StartUpActivity activity) {
		return (StickyGridHeadersGridView) activity.findViewById(R.id.gridView);
	}

	/** The grid's raw position (headers and fillers counted) of an item. */
	protected static int raw(StickyGridHeadersGridView grid, int item) {
		// Raw positions count headers and filler cells too, so this scans the wrapped adapter for
		// the first position whose id equals the item index.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItemId(i) == item)
				return i;
		throw new AssertionError("no item " + item);
	}

	protected static void clickItem(StickyGridHeadersGridView grid, int item) {
		// Passes the raw position and the item as id, as a real tap on that cell would.
		grid.performItemClick(null, raw(grid, item), item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown last, once the fragment transaction showing it has run. */
	protected static android.app.AlertDialog dialog() {
		// Runs the looper first, so that a dialog shown through a fragment transaction exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps OK on the dialog shown last. */
	protected static void confirm() {
		// Runs the looper after the click, so that work posted by the OK handler finishes before
		// the test goes on.
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The crouton shown, once it is. */
	protected static View crouton(android.app.Activity activity) {
		waitFor(() -> activity.findViewById(R.id.crouton_title) != null);
		// The crouton_title view sits inside the crouton's own layout, so its parent is the whole
		// crouton.
		return (View) activity.findViewById(R.id.crouton_title).getParent();
	}

	protected static ScanpleGridAdapter adapter(StartUpActivity activity) {
		// The grid wraps ScanpleGridAdapter in StickyGridHeadersBaseAdapterWrapper, and this
		// unwraps it to reach header counts and item counts.
		return (ScanpleGridAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid(
				activity).getAdapter()).getWrappedAdapter();
	}
}
