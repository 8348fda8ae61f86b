/*
 * Checks what StartUpActivity does at launch and on back presses. With the edit folder removed and
 * the settings cleared, a start must select the Air tab among three tabs, recreate the folder and
 * write default settings. One back press shows a hint, and a second one finishes the activity.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iris.scanapp.R;

import edu.ralvenor.scanple.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest extends ScanpleTestBase {

	@Test
	public void startShowsThreeTabsWithAirAndPreparesFoldersAndSettings() {
		// setUpDevice left this folder empty, so delete succeeds, and startup must then create it
		// again.
		new File(Utils.EDIT_FOLDER).delete();
		prefs().edit().clear().commit();
		StartUpActivity a = startApp().get();
		assertEquals(3, a.getSupportActionBar().getTabCount());
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(a.airImageGridFragment.isAdded());
		assertTrue(new File(Utils.EDIT_FOLDER).isDirectory());
		// Cleared settings are refilled with the time sort and Wi-Fi-only defaults during startup.
		assertEquals(a.getString(R.string.sort_by_time), prefs().getString("gridview_sort", ""));
		assertEquals(a.getString(R.string.only_use_wifi), prefs().getString("connectivity", ""));
	}

	@Test
	public void backOnceShowsAHintAndBackTwiceQuits() {
		StartUpActivity a = startApp().get();
		// The first back press only shows a hint toast; the second, right after it, finishes the
		// activity.
		a.onBackPressed();
		assertEquals(a.getString(R.string.back_again_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
