/*
 * Runs MultiDownloadService directly with Robolectric and watches its effects through the
 * notification it posts, the files in the scan folder and a Dropbox folder under the app's files
 * directory. Downloads come from ScannerStandIn or from a socket that cuts its answer short. Since
 * the work happens off the main thread, every check waits with waitFor, which keeps the main
 * looper running. Linking happens through DbxAccountManager.startLink, and tearDownDevice clears
 * that link between tests.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dropbox.sync.android.DbxAccountManager;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadServiceTest extends ScanpleTestBase {

	/**
	 * Turns names under the scanner's Picture folder into full URLs built on Utils.getScannerUrl.
	 * With no names the extra is left off entirely, which is the case
	 * aStartWithNoUrlsStopsTheService relies on.
	 */
	private ServiceController<MultiDownloadService> download(String... names) {
		String[] urls = new String[names.length];
		for (int i = 0; i < names.length; i++)
			urls[i] = Utils.getScannerUrl() + "sda1/Picture/" + names[i];
		Intent intent = new Intent(app, MultiDownloadService.class);
		if (names.length > 0)
			intent.putExtra("downloadFiles", urls);
		return Robolectric.buildService(MultiDownloadService.class, intent).create()
				.startCommand(0, 1);
	}

	/**
	 * Fetches the current notification under the service's NOTIFICATION_ID on every call, so the
	 * waitFor lambdas see each update rather than a stale copy.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(MultiDownloadService.NOTIFICATION_ID);
	}

	private File dropbox() {
		return new File(app.getFilesDir(), "Dropbox");
	}

	/**
	 * File.list gives null for a folder that does not exist yet, which counts as empty here;
	 * sorting gives the arrays a fixed order for assertArrayEquals.
	 */
	private static String[] names(File folder) {
		String[] names = folder.list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	@Test
	public void downloadsTheUrlsIntoTheScanFolderWithProgress() {
		download("20131001/IMG_0001.JPG", "20131002/IMG_0002.JPG");
		String finished = app.getString(R.string.download_finish);
		// Finished means the content text has switched to download_finish; the length checks below
		// are only reliable after that point.
		waitFor(() -> finished.equals(shadowOf(notification()).getContentText()));
		assertEquals(new File(scannerRoot, "Picture/20131001/IMG_0001.JPG").length(),
				new File(Utils.SCANPLE_FOLDER, "IMG_0001.JPG").length());
		assertTrue(new File(Utils.SCANPLE_FOLDER, "IMG_0002.JPG").length() > 0);
		// Max and progress are both 2, one step per URL, so a full bar means every file was
		// handled.
		assertEquals(2, shadowOf(notification()).getMax());
		assertEquals(2, shadowOf(notification()).getProgress());
		assertEquals(finished, ShadowToast.getTextOfLatestToast());
		// No account is linked in this test, so nothing may be copied to Dropbox.
		assertEquals(0, names(dropbox()).length);
	}

	@Test
	public void aDroppedDownloadLeavesNoPartialFile() throws Exception {
		// droppingUrl announces a larger chunk than it sends and then closes, so the copy fails
		// partway through.
		Robolectric.buildService(MultiDownloadService.class, new Intent(app,
				MultiDownloadService.class).putExtra("downloadFiles",
				new String[] { droppingUrl("IMG_0001.JPG") })).create().startCommand(0, 1);
		// The ongoing flag clears when the service is done, whether it succeeded or failed, so
		// this waits for either outcome.
		waitFor(() -> (notification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
		assertFalse(new File(Utils.SCANPLE_FOLDER, "IMG_0001.JPG").exists());
	}

	@Test
	public void linkedDropboxGetsTheLocalImagesAfterADownload() throws Exception {
		jpg(new File(Utils.EDIT_FOLDER, "edited_A.JPG"), OCT_1, 0);
		DbxAccountManager.getInstance(app, "", "").startLink(null, 0);
		download("20131002/IMG_0003.JPG");
		// With a link in place, a finished download also pushes the edited image, so the Dropbox
		// folder should hold both files.
		waitFor(() -> names(dropbox()).length == 2);
		assertArrayEquals(new String[] { "IMG_0003.JPG", "edited_A.JPG" }, names(dropbox()));
		// 1500000 is the padded size of IMG_0003 on the scanner, so a match shows the whole file
		// was copied.
		assertEquals(1500000, new File(dropbox(), "IMG_0003.JPG").length());
	}

	@Test
	public void resumePushesTheLocalImagesWhenLinked() throws Exception {
		jpg(new File(Utils.SCANPLE_FOLDER, "IMG_0009.JPG"), OCT_1, 0);
		startApp();
		// Gives any push on resume time to happen, so the zero count below shows that nothing is
		// sent while no account is linked.
		Thread.sleep(300);
		assertEquals(0, names(dropbox()).length);
		DbxAccountManager.getInstance(app, "", "").startLink(null, 0);
		// A second start after linking runs resume again, and this time the one scan-folder image
		// should reach Dropbox.
		startApp();
		waitFor(() -> names(dropbox()).length == 1);
	}

	@Test
	public void aStartWithNoUrlsStopsTheService() {
		ServiceController<MultiDownloadService> controller = download();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
