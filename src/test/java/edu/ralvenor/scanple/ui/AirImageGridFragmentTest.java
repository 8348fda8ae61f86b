/*
 * Robolectric tests of the Air tab, the list of files on the scanner. Each test starts the app
 * against the ScannerStandIn server from ScanpleTestBase, drives the UI through menu clicks, taps
 * and dialog items, then checks the static AirImageGridFragment.mAirFile list, the grid adapter's
 * headers, started intents and services, and croutons. mAirFile, CONNECTED_TO_SCANNER and
 * Utils.AUTHORIZED are static, so assertions read whatever the latest load left there. From the
 * names checked here, the scanner holds three images in two dated folders and two documents.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.iris.scanapp.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AirImageGridFragmentTest extends ScanpleTestBase {

	/**
	 * Renders header h and joins its title and item count as "title -count", the form the
	 * assertions compare, for example "October 2, 2013 -2 images".
	 */
	private static String header(StartUpActivity a, int h) {
		View v = adapter(a).getHeaderView(h, null, grid(a));
		return ((TextView) v.findViewById(R.id.header_text)).getText() + " -"
				+ ((TextView) v.findViewById(R.id.section_items)).getText();
	}

	private static List<String> names(ArrayList<ScanpleFile> files) {
		List<String> names = new ArrayList<>();
		for (ScanpleFile f : files)
			names.add(f.getName());
		return names;
	}

	/**
	 * The loading view turning GONE marks the end of a reload, so tests that sort or refresh wait
	 * on it before reading mAirFile.
	 */
	private void waitForChain(StartUpActivity a) {
		View loading = a.findViewById(R.id.loading);
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	/** Taps the bottom bar's Document button, as a finger does. */
	private static void tapDocumentButton(StartUpActivity a) {
		View document = a.findViewById(R.id.document_view);
		// A DOWN then an UP at the same point make one tap, so the button's own touch handling
		// runs rather than a bare click call.
		document.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		document.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void startShowsScannerImagesUnderDateHeadersAndStoresThem() {
		StartUpActivity a = startApp().get();
		assertEquals(View.VISIBLE, grid(a).getVisibility());
		// The newest date comes first and its two images keep scanner order; the third entry's
		// path is the scanner URL plus the dated folder, showing that Air paths are remote URLs.
		assertEquals(Arrays.asList("IMG_0002.JPG", "IMG_0003.JPG", "IMG_0001.JPG"),
				names(AirImageGridFragment.mAirFile));
		assertEquals(2, adapter(a).getNumHeaders());
		assertEquals("October 2, 2013 -2 images", header(a, 0));
		assertEquals("October 1, 2013 -1 image", header(a, 1));
		assertEquals(Utils.getScannerUrl() + "sda1/Picture/20131001/IMG_0001.JPG",
				AirImageGridFragment.mAirFile.get(2).getPath());
		// Loading stores every scanned file in the database, the two documents included, even
		// though the grid shows only images.
		try (FileDataSource db = new FileDataSource(app)) {
			assertEquals(3, db.getAllFiles(0, "Image").size());
			assertEquals(2, db.getAllFiles(0, "Document").size());
		}
		assertTrue(AirImageGridFragment.CONNECTED_TO_SCANNER);
	}

	@Test
	public void documentButtonShowsTheDocuments() {
		StartUpActivity a = startApp().get();
		// The Document button swaps mAirFile to the PDFs, newest first, grouped under date headers
		// in the same way.
		tapDocumentButton(a);
		assertEquals(Arrays.asList("DOC_0002.PDF", "DOC_0001.PDF"),
				names(AirImageGridFragment.mAirFile));
		assertEquals("October 2, 2013 -1 document", header(a, 0));
	}

	@Test
	public void sortBySizeRegroupsUnderSizeHeaders() {
		StartUpActivity a = startApp().get();
		// Item 1 of the sort dialog stores sort_by_size under "gridview_sort" and reloads;
		// IMG_0003 is the only file over 1 MB, so it leads under the "> 1 MB" header.
		shadowOf(a).clickMenuItem(R.id.air_sort);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(a.getString(R.string.sort_by_size), prefs().getString("gridview_sort", ""));
		waitForChain(a);
		assertEquals("IMG_0003.JPG", AirImageGridFragment.mAirFile.get(0).getName());
		assertEquals("> 1 MB -1 image", header(a, 0));
		assertEquals("< 1 MB -2 images", header(a, 1));
	}

	@Test
	public void refreshRunsTheChainAgain() throws Exception {
		StartUpActivity a = startApp().get();
		// Adds a fourth image in a new dated folder one day after OCT_2; the refresh must find it,
		// giving four files under three headers.
		jpg(new File(scannerRoot, "Picture/20131003/IMG_0004.JPG"), OCT_2 + 86400000L, 0);
		shadowOf(a).clickMenuItem(R.id.air_refresh);
		waitForChain(a);
		assertEquals(4, AirImageGridFragment.mAirFile.size());
		assertEquals(3, adapter(a).getNumHeaders());
	}

	@Test
	public void selectionTogglesItemsSectionsAndAll() throws Exception {
		StartUpActivity a = startApp().get();
		StickyGridHeadersGridView grid = grid(a);
		// The long click starts selection on item 0. Clicking item 1 adds it and a second click
		// removes it; clicking header 1 selects its one image and a second click clears it; select
		// all then marks all three.
		grid.onItemLongClick(grid, null, raw(grid, 0), 0);
		clickItem(grid, 1);
		assertEquals(Arrays.asList(AirImageGridFragment.mAirFile.get(0).getPath(),
				AirImageGridFragment.mAirFile.get(1).getPath()), selected());
		clickItem(grid, 1);
		assertEquals(1, selected().size());
		grid.performHeaderClick(null, 1);
		assertEquals(2, selected().size());
		grid.performHeaderClick(null, 1);
		assertEquals(1, selected().size());
		clickActionItem(a, R.id.air_select_all);
		assertEquals(3, selected().size());
	}

	/** Taps an item of the selection mode's bar. */
	private static void clickActionItem(StartUpActivity a, int id) throws Exception {
		// Reads the private mMode and mActionModeCallback by reflection and calls
		// onActionItemClicked directly, since no action bar item is tapped in these tests.
		Object fragment = a.airImageGridFragment;
		Field modeField = AirImageGridFragment.class.getDeclaredField("mMode");
		Field callbackField = AirImageGridFragment.class.getDeclaredField("mActionModeCallback");
		modeField.setAccessible(true);
		callbackField.setAccessible(true);
		ActionMode mode = (ActionMode) modeField.get(fragment);
		((ActionMode.Callback) callbackField.get(fragment)).onActionItemClicked(mode,
				mode.getMenu().findItem(id));
	}

	private static ArrayList<String> selected() {
		// Returns the paths of the selected entries of mAirFile, in list order.
		return edu.ralvenor.scanple.libs.ScanpleHelper.getSelectedArray(AirImageGridFragment.mAirFile);
	}

	@Test
	public void downloadStartsTheServiceWithTheSelectedUrls() throws Exception {
		StartUpActivity a = startApp().get();
		// air_select enters selection mode without a long press; items 0 and 2 are picked, and the
		// service must get exactly their paths in that order.
		shadowOf(a).clickMenuItem(R.id.air_select);
		clickItem(grid(a), 0);
		clickItem(grid(a), 2);
		clickActionItem(a, R.id.air_download);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MultiDownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals(Arrays.asList(AirImageGridFragment.mAirFile.get(0).getPath(),
				AirImageGridFragment.mAirFile.get(2).getPath()),
				Arrays.asList(service.getStringArrayExtra("downloadFiles")));
	}

	@Test
	public void shareDownloadsIntoScanpleAndOpensTheChooser() throws Exception {
		StartUpActivity a = startApp().get();
		grid(a).onItemLongClick(grid(a), null, raw(grid(a), 0), 0);
		clickItem(grid(a), 2);
		clickActionItem(a, R.id.air_share);
		// Share downloads the files first, so the chooser is started only later and the test waits
		// for it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Android hands the chooser to the system in a Parcel.
		Parcel parcel = Parcel.obtain();
		// Writing the started intent to a Parcel and reading it back gives the nested send intent
		// and its URI list as a real delivery would.
		shadowOf(a).getNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent chooser = Intent.CREATOR.createFromParcel(parcel);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		for (Uri uri : uris) {
			File file = new File(uri.getPath());
			// Each shared file sits directly in the Scanple folder and is not empty, so the share
			// carries downloaded copies rather than scanner URLs.
			assertEquals(Environment.getExternalStorageDirectory() + "/Scanple", file.getParent());
			assertTrue(file.length() > 0);
		}
	}

	@Test
	public void headerTapOffersShareAndDownloadForItsSection() {
		StartUpActivity a = startApp().get();
		// Header 0 is October 2 with two images; its dialog lists share first and download second,
		// and download starts the service with both paths while leaving nothing selected.
		grid(a).performHeaderClick(null, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.header_click_item_share),
				shadowOf(dialog).getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(1);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(2, service.getStringArrayExtra("downloadFiles").length);
		assertEquals(0, selected().size());
	}

	@Test
	public void tappingAnImageOpensTheViewer() {
		StartUpActivity a = startApp().get();
		// Tapping image 1 passes its index, the AIR flag and the list size 3 to the viewer.
		clickItem(grid(a), 1);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("extra_image", -1));
		assertTrue(viewer.getBooleanExtra("AIR", false));
		assertEquals(3, viewer.getIntExtra("AIR_LIST_SIZE", 0));
	}

	@Test
	public void tappingADocumentDownloadsItAndAsksToViewIt() throws Exception {
		StartUpActivity a = startApp().get();
		tapDocumentButton(a);
		clickItem(grid(a), 0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// With no PDF viewer installed, the tap opens a market: link and shows no_pdf_app; once an
		// activity is registered for application/pdf, the same tap starts ACTION_VIEW on the
		// downloaded DOC_0002.PDF.
		assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
		assertEquals(a.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());

		ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.Viewer");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		clickItem(grid(a), 0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertEquals("DOC_0002.PDF", file.getName());
		assertTrue(file.length() > 0);
	}

	@Test
	public void aDroppedDocumentDownloadLeavesNoPartialFile() throws Exception {
		StartUpActivity a = startApp().get();
		tapDocumentButton(a);
		// Sends the first document's download to droppingUrl; whatever happens, no DOC_0002.PDF
		// may remain in the Scanple folder afterwards.
		AirImageGridFragment.mAirFile.get(0).setPath(droppingUrl("DOC_0002.PDF"));
		clickItem(grid(a), 0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(new File(Utils.SCANPLE_FOLDER, "DOC_0002.PDF").exists());
	}

	@Test
	public void menuOpensHelpSettingsAndWifiPicker() {
		StartUpActivity a = startApp().get();
		shadowOf(a).clickMenuItem(R.id.air_help);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The help message must end with the version string; settings opens SettingActivity and
		// the Wi-Fi item opens the system network picker.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith("Version : " + a.getString(R.string.version)));
		shadowOf(a).clickMenuItem(R.id.air_settings);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.air_wifi);
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK",
				shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiOffShowsTheErrorCroutonThatOpensTheWifiPicker() {
		// With Wi-Fi off before startup, the grid stays hidden and tapping the crouton goes to the
		// network picker.
		setWifi(false);
		StartUpActivity a = startApp().get();
		View crouton = crouton(a);
		assertEquals(a.getString(R.string.error_no_scanner),
				((TextView) crouton.findViewById(R.id.crouton_title)).getText());
		assertEquals(View.GONE, grid(a).getVisibility());
		crouton.performClick();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK",
				shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void noScannerShowsTheErrorCrouton() {
		// A stopped server gives the same error_no_scanner title as Wi-Fi being off.
		scanner.stop();
		StartUpActivity a = startApp().get();
		assertEquals(a.getString(R.string.error_no_scanner),
				((TextView) crouton(a).findViewById(R.id.crouton_title)).getText());
	}

	@Test
	public void aScannerAnsweringWithErrorsShowsTheErrorCroutonAndRefreshRecovers()
			throws Exception {
		String base = Utils.getScannerUrl();
		// Appending "missing/" to the base makes every scanner request fail, which must also count
		// as no scanner.
		System.setProperty("scanple.scanner", base + "missing/");
		StartUpActivity a = startApp().get();
		assertEquals(a.getString(R.string.error_no_scanner),
				((TextView) crouton(a).findViewById(R.id.crouton_title)).getText());
		final boolean[] failing = { true };
		scanner.stop();
		// The one-element array lets the anonymous server see the flag changed later; while it is
		// true, requests whose path starts with "/:" get 500 and everything else is served as
		// usual.
		scanner = new ScannerStandIn(scannerRoot, 0, USER, PASSWORD, FIRMWARE) {
			@Override
			public Response serve(IHTTPSession session) {
				return failing[0] && session.getUri().startsWith("/:") ? newFixedLengthResponse(
						Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "busy")
						: super.serve(session);
			}
		};
		scanner.start(5000, true);
		System.setProperty("scanple.scanner", base.replaceAll("\\d+/$", "")
				+ scanner.getListeningPort() + "/");
		shadowOf(a).clickMenuItem(R.id.air_refresh);
		waitForChain(a);
		assertEquals(a.getString(R.string.error_no_scanner),
				((TextView) crouton(a).findViewById(R.id.crouton_title)).getText());
		// With the failures switched off, a second refresh must bring back the grid and all three
		// files, so the error state does not stick.
		failing[0] = false;
		shadowOf(a).clickMenuItem(R.id.air_refresh);
		waitForChain(a);
		assertEquals(View.VISIBLE, grid(a).getVisibility());
		assertEquals(3, AirImageGridFragment.mAirFile.size());
	}

	@Test
	public void wrongPasswordShowsTheAccountCroutonThatOpensSettings() {
		// A wrong stored password gives error_account, leaves both flags false, and the crouton
		// opens SettingActivity.
		prefs().edit().putString("password", "wrong").commit();
		StartUpActivity a = startApp().get();
		View crouton = crouton(a);
		assertEquals(a.getString(R.string.error_account),
				((TextView) crouton.findViewById(R.id.crouton_title)).getText());
		assertTrue(!Utils.AUTHORIZED && !AirImageGridFragment.CONNECTED_TO_SCANNER);
		crouton.performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyScannerShowsTheInfoCrouton() {
		// Emptying both dated folders leaves no images; scanner_empty then shows as the crouton's
		// message and mAirFile is empty.
		for (File f : new File(scannerRoot, "Picture/20131001").listFiles())
			f.delete();
		for (File f : new File(scannerRoot, "Picture/20131002").listFiles())
			f.delete();
		StartUpActivity a = startApp().get();
		View crouton = crouton(a);
		assertEquals(a.getString(R.string.scanner_empty),
				((TextView) crouton.findViewById(R.id.crouton_message)).getText());
		assertEquals(0, AirImageGridFragment.mAirFile.size());
	}
}
