/*
 * Drives the Local and Edited tabs of StartUpActivity against the files localImages writes. The
 * tests check how the grid adapter groups those files under headers and how the size sort regroups
 * them. They also check that a tap hands the position and list size to ImageDetailActivity, and
 * that a delete there shrinks the grid once the result comes back. Every test first calls
 * startApp, then selectTab, so the Air tab has finished loading before the tab switch.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.iris.scanapp.R;

import edu.ralvenor.scanple.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalImageGridFragmentTest extends ScanpleTestBase {

	/**
	 * Builds "label count" for header h from the header view inflated against the real grid, so
	 * one string checks both the group label and getCountForHeader.
	 */
	private static String header(StartUpActivity a, int h) {
		return ((TextView) adapter(a).getHeaderView(h, null, grid(a))
				.findViewById(R.id.header_text)).getText() + " "
				+ adapter(a).getCountForHeader(h);
	}

	@Test
	public void localAndEditedTabsShowTheirFolders() throws Exception {
		localImages();
		StartUpActivity a = startApp().get();
		selectTab(a, 1);
		assertEquals(2, adapter(a).getNumHeaders());
		// IMG_B and IMG_C share the later day and come first as a group of two, while IMG_A is
		// alone under the earlier header.
		assertEquals("October 2, 2013 2", header(a, 0));
		assertEquals("October 1, 2013 1", header(a, 1));
		// mLocalFile is the static list the fragment fills in display order, so index 2, the last
		// of three, is the older IMG_A.
		assertEquals("IMG_A.JPG", LocalImageGridFragment.mLocalFile.get(2).getName());
		selectTab(a, 2);
		assertEquals(1, adapter(a).getCount());
		assertEquals("edited_D.JPG", LocalImageGridFragment.mLocalFile.get(0).getName());
	}

	@Test
	public void sortingBySizeFromTheTabRegroups() throws Exception {
		localImages();
		StartUpActivity a = startApp().get();
		selectTab(a, 1);
		shadowOf(a).clickMenuItem(R.id.local_sort);
		// Item 1 of the sort dialog is the size sort, which puts IMG_B, padded to 1.5 MB, alone in
		// the first bucket ahead of the two small files.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("> 1 MB 1", header(a, 0));
		assertEquals("< 1 MB 2", header(a, 1));
		assertEquals("IMG_B.JPG", LocalImageGridFragment.mLocalFile.get(0).getName());
	}

	@Test
	public void tapOpensTheViewerAndADeleteThereLeavesTwo() throws Exception {
		localImages();
		StartUpActivity a = startApp().get();
		selectTab(a, 1);
		// In time order, item 1 is IMG_C, the file the delete below removes; clickItem turns it
		// into the grid's raw position, past the header cell.
		clickItem(grid(a), 1);
		Intent viewer = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(1, viewer.getIntExtra("extra_image", -1));
		assertEquals(3, viewer.getIntExtra("LOCAL_LIST_SIZE", 0));
		ImageDetailActivity detail = openViewer(viewer).get();
		shadowOf(detail).clickMenuItem(R.id.detail_delete);
		confirm();
		assertFalse(new File(Utils.SCANPLE_FOLDER, "IMG_C.JPG").exists());
		detail.onBackPressed();
		// The grid reloads only when the viewer's result arrives, so this delivers RESULT_OK for
		// the intent the grid started.
		shadowOf(a).receiveResult(viewer, Activity.RESULT_OK, null);
		assertEquals(2, adapter(a).getCount());
	}

	@Test
	public void anEmptyFolderShowsAnEmptyGrid() {
		StartUpActivity a = startApp().get();
		selectTab(a, 2);
		assertEquals(0, adapter(a).getCount());
		assertEquals(0, adapter(a).getNumHeaders());
	}
}
