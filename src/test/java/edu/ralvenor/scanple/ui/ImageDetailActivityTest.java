/*
 * Robolectric tests of ImageDetailActivity, opened the way the app opens it: local images are
 * prepared, the app starts, a tab's grid item is tapped, and the resulting intent is passed to
 * openViewer. Tests then use the menu and the pager and check the title, files on disk, database
 * rows under "Local_Image", the grid fragments' static lists, and the HTTP server on port 8080.
 * Tab 1 is Local and tab 2 Edited.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ScanpleServerService;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest extends ScanpleTestBase {
	private StartUpActivity start;
	private Intent viewerIntent;

	/** Opens the viewer on an item of a tab, as a tap there does. */
	private ActivityController<ImageDetailActivity> open(int tab, int item) throws Exception {
		localImages();
		start = startApp().get();
		selectTab(start, tab);
		clickItem(grid(start), item);
		// Local-tab taps start the viewer for a result; the intent is kept so later steps can
		// reuse it.
		viewerIntent = shadowOf(start).getNextStartedActivityForResult().intent;
		return openViewer(viewerIntent);
	}

	private static String title(Activity a) {
		// Title and position joined; the spacing comes from position_text, as in "IMG_C.JPG   2 of
		// 3".
		return ((TextView) a.findViewById(R.id.title_text)).getText() + ""
				+ ((TextView) a.findViewById(R.id.position_text)).getText();
	}

	private static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	private ScanpleFile row(String name) {
		// Returns null when no stored local image has that name.
		try (FileDataSource db = new FileDataSource(app)) {
			for (ScanpleFile f : db.getAllFiles(0, "Local_Image"))
				if (f.getName().equals(name))
					return f;
			return null;
		}
	}

	@Test
	public void opensOnTheTappedImageAndPagingUpdatesTheTitle() throws Exception {
		ImageDetailActivity a = open(1, 1).get();
		// Item 1 of the Local tab is IMG_C, with IMG_B before it and IMG_A after; paging to 2
		// shows "3 of 3".
		assertEquals("IMG_C.JPG   2 of 3", title(a));
		pager(a).setCurrentItem(2);
		assertEquals("IMG_A.JPG   3 of 3", title(a));
		// The first tap shows the action bar and the second hides it; each visibility change is
		// dispatched by hand, and idling 5 seconds lets any delayed hide run.
		a.onPhotoTap(pager(a), 0.5f, 0.5f);
		pager(a).dispatchSystemUiVisibilityChanged(pager(a).getSystemUiVisibility());
		assertTrue(a.getSupportActionBar().isShowing());
		a.onPhotoTap(pager(a), 0.5f, 0.5f);
		pager(a).dispatchSystemUiVisibilityChanged(pager(a).getSystemUiVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(a.getSupportActionBar().isShowing());
	}

	@Test
	public void shareOpenWithAndPropertiesUseTheShownFile() throws Exception {
		ImageDetailActivity a = open(1, 1).get();
		File file = new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG");
		shadowOf(a).clickMenuItem(R.id.detail_share);
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(a).clickMenuItem(R.id.detail_open_with);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(file), view.getData());
		shadowOf(a).clickMenuItem(R.id.detail_porperties);
		// Properties shows the name, the date and the size taken from the file's length.
		assertEquals("Name: IMG_C.JPG\nDate: 2013-10-02\nSize: " + file.length() + " bytes",
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void deleteRemovesTheFileItsRowAndPageAndTheLastClosesTheViewer() throws Exception {
		ImageDetailActivity a = open(1, 1).get();
		assertTrue(row("IMG_C.JPG") != null);
		shadowOf(a).clickMenuItem(R.id.detail_delete);
		// Deleting IMG_C removes the file, its row and its page, leaving 2 pages with the title at
		// "2 of 2"; two more deletes leave only the Edited folder and finish the viewer.
		confirm();
		assertFalse(new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG").exists());
		assertEquals(null, row("IMG_C.JPG"));
		assertTrue(title(a).endsWith("2 of 2"));
		assertEquals(2, pager(a).getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			shadowOf(a).clickMenuItem(R.id.detail_delete);
			confirm();
		}
		assertArrayEquals(new String[] { "Edited" }, new File(Utils.SCANPLE_FOLDER).list());
		assertTrue(a.isFinishing());
	}

	@Test
	public void starStoresItAndSwapsTheStarItems() throws Exception {
		ImageDetailActivity a = open(1, 0).get();
		// Starring IMG_B sets stared to 1 in both its row and mLocalFile, and swaps which star
		// item is visible.
		shadowOf(a).clickMenuItem(R.id.detail_unstared);
		assertEquals(1, row("IMG_B.JPG").getStared());
		assertEquals(1, LocalImageGridFragment.mLocalFile.get(0).getStared());
		assertTrue(item(a, "stared_item").isVisible());
		assertFalse(item(a, "unstared_item").isVisible());
	}

	private static MenuItem item(ImageDetailActivity a, String field) throws Exception {
		// stared_item and unstared_item are private fields, read by reflection.
		Field f = ImageDetailActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		return (MenuItem) f.get(a);
	}

	@Test
	public void unstarConfirmedInTheEditedListDropsThePage() throws Exception {
		ImageDetailActivity a = open(2, 0).get();
		// The first click stars edited_D.JPG and the confirmed second click unstars it; in the
		// Edited list that drops its page, and with no page left the viewer finishes.
		shadowOf(a).clickMenuItem(R.id.detail_unstared);
		shadowOf(a).clickMenuItem(R.id.detail_stared);
		confirm();
		assertEquals(0, row("edited_D.JPG").getStared());
		assertEquals(0, pager(a).getAdapter().getCount());
		assertTrue(a.isFinishing());
	}

	@Test
	public void editReturnsACopyThatJoinsThePagerAndLocalImage() throws Exception {
		ImageDetailActivity a = open(1, 1).get();
		// The crop item starts FilterShowActivity for a result; it is built here and its result
		// fed back, and the copy, named edited_ plus the original, must match the original's size,
		// add a fourth page and head mLocalFile.
		shadowOf(a).clickMenuItem(R.id.detail_crop);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity editor = Robolectric.buildActivity(
				com.android.gallery3d.filtershow.FilterShowActivity.class, edit).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		File copy = new File(Utils.EDIT_FOLDER, "edited_IMG_C.JPG");
		assertEquals(new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG").length(), copy.length());
		assertEquals(4, pager(a).getAdapter().getCount());
		assertEquals(copy.getPath(), LocalImageGridFragment.mLocalFile.get(0).getPath());
		assertTrue(row("edited_IMG_C.JPG") != null);
	}

	private static byte[] get8080() throws Exception {
		// Fetches the root path; the server answers every path the same way.
		try (InputStream in = new URL("http://127.0.0.1:8080/").openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void servesTheShownImageOnPort8080() throws Exception {
		ActivityController<ImageDetailActivity> controller = open(1, 1);
		// The server sends the shown page's bytes, and the notification text ends with ":8080";
		// after paging to item 2, the same URL returns IMG_A.
		assertArrayEquals(Files.readAllBytes(new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG").toPath()),
				get8080());
		assertTrue(shadowOf(shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(ScanpleServerService.NOTIFICATION_ID))
				.getContentText().toString().endsWith(":8080"));
		pager(controller.get()).setCurrentItem(2);
		assertArrayEquals(Files.readAllBytes(new File(Utils.SCANPLE_FOLDER, "IMG_A.JPG").toPath()),
				get8080());
		// After the viewer is destroyed, its service connection is recorded as unbound.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void downloadFromTheAirTabStartsTheServiceWithThatUrl() {
		// From the Air tab the viewer is started without a result; download sends only the shown
		// file's URL.
		start = startApp().get();
		clickItem(grid(start), 1);
		ImageDetailActivity a = openViewer(shadowOf(start).getNextStartedActivity()).get();
		assertEquals("IMG_0003.JPG   2 of 3", title(a));
		shadowOf(a).clickMenuItem(R.id.download);
		assertArrayEquals(new String[] { AirImageGridFragment.mAirFile.get(1).getPath() },
				shadowOf(app).getNextStartedService().getStringArrayExtra("downloadFiles"));
	}

	@Test
	public void showsAnImageAnotherAppAsksToView() throws Exception {
		// An outside ACTION_VIEW shows a single page titled "0 of 1"; a SEND_MULTIPLE with one URI
		// builds a pager with one child view.
		File file = jpg(new File(temp.getRoot(), "photo.jpg"), OCT_1, 0);
		ImageDetailActivity a = openViewer(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(file), "image/jpeg")).get();
		assertEquals("photo.jpg   0 of 1", title(a));
		assertEquals(1, pager(a).getAdapter().getCount());
		ArrayList<Uri> sent = new ArrayList<>(Arrays.asList(Uri.fromFile(file)));
		ImageDetailActivity b = openViewer(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent)).get();
		assertEquals(1, pager(b).getChildCount());
	}
}
