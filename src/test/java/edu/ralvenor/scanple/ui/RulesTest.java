/*
 * Tests the rules below the grids without any activity: ScanpleGridAdapter built on hand-made
 * ScanpleFile lists, FileDataSource on its own table, and ImageFetcher with a named cache. The
 * grid tests commit the "gridview_sort" preference before building each adapter, because that
 * setting picks between time and size grouping. Times are plain ints that stand for days, and
 * sizes are byte counts.
 */
package edu.ralvenor.scanple.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iris.scanapp.R;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageCache;
import edu.ralvenor.scanple.util.ImageFetcher;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the grids rest on: header grouping by day or size bucket, the stored order and stars,
 * and image loading with its caches.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ScanpleTestBase {

	/**
	 * Builds the files F0, F1, … at /p/Fi.JPG, taking size and time from the two parallel arrays
	 * by index, so times needs at least as many entries as sizes.
	 */
	private static ArrayList<ScanpleFile> files(long[] sizes, int[] times) {
		ArrayList<ScanpleFile> files = new ArrayList<>();
		for (int i = 0; i < sizes.length; i++) {
			ScanpleFile f = new ScanpleFile();
			f.setName("F" + i + ".JPG");
			f.setPath("/p/F" + i + ".JPG");
			f.setSize(sizes[i]);
			f.setTime(times[i]);
			files.add(f);
		}
		return files;
	}

	/**
	 * countHeaders has to run before any header query, because getNumHeaders and the section
	 * ranges come from its count.
	 */
	private ScanpleGridAdapter adapter(ArrayList<ScanpleFile> files) {
		ScanpleGridAdapter adapter = new ScanpleGridAdapter(app, R.layout.header, files,
				new ImageFetcher(app, 100), 1);
		adapter.countHeaders();
		return adapter;
	}

	private String label(ScanpleGridAdapter adapter, int header) {
		return ((TextView) adapter.getHeaderView(header, null, new LinearLayout(app))
				.findViewById(R.id.header_text)).getText().toString();
	}

	@Test
	public void timeHeadersGroupRunsOfTheSameDay() {
		// The preference is committed before the adapter is built, because the adapter reads it
		// when it groups.
		prefs().edit().putString("gridview_sort", app.getString(R.string.sort_by_time)).commit();
		ScanpleGridAdapter adapter = adapter(files(new long[4],
				new int[] { 20131002, 20131002, 20131001, 20121231 }));
		assertEquals(3, adapter.getNumHeaders());
		// The first two files share a day and form header 0, so header 1 holds only the file at
		// index 2, given as the range 2 to 3 with 3 one past the end.
		assertArrayEquals(new int[] { 2, 3 }, adapter.getSectionItemPositionRange(1));
		assertEquals("October 1, 2013", label(adapter, 1));
		assertEquals("December 31, 2012", label(adapter, 2));
	}

	@Test
	public void sizeHeadersBucketByWholeMegabytes() {
		prefs().edit().putString("gridview_sort", app.getString(R.string.sort_by_size)).commit();
		ScanpleGridAdapter adapter = adapter(files(
				new long[] { 3500000, 2500000, 1500000, 1048576, 10 }, new int[5]));
		assertEquals(4, adapter.getNumHeaders());
		assertEquals("> 3 MB", label(adapter, 0));
		assertEquals("> 1 MB", label(adapter, 2));
		assertEquals("< 1 MB", label(adapter, 3));
		assertEquals(2, adapter.getCountForHeader(3));
	}

	@Test
	public void storedFilesComeNewestOrLargestFirstAndKeepTheirStars() {
		try (FileDataSource db = new FileDataSource(app)) {
			db.addScanpleFiles(files(new long[] { 5, 9, 7 },
					new int[] { 20131001, 20131003, 20131002 }), "Local_Image");
			// Order 0 is newest first, which gives F1, F2, F0 by time; order 1 is largest first,
			// which gives F1 (9), F2 (7), F0 (5), so F0 is last in both.
			assertEquals("F1.JPG", db.getAllFiles(0, "Local_Image").get(0).getName());
			assertEquals("F2.JPG", db.getAllFiles(0, "Local_Image").get(1).getName());
			assertEquals("F0.JPG", db.getAllFiles(1, "Local_Image").get(2).getName());
			ScanpleFile starred = db.getAllFiles(0, "Local_Image").get(0);
			starred.setStared(1);
			db.setFavoriteFile(starred, "Local_Image");
			// Two listed files: F0's path is changed to one the table has never seen, while F1
			// keeps the path that was just starred. readStared matches by path, so the new file
			// gets 0 and F1 gets 1.
			ArrayList<ScanpleFile> listed = files(new long[2], new int[2]);
			listed.get(0).setPath("/p/NEW.JPG");
			db.readStared(listed, "Local_Image");
			assertEquals(0, listed.get(0).getStared());
			assertEquals(1, listed.get(1).getStared());
			// Three files were added, yet four rows remain, so the new path was stored by the
			// calls above and not only read.
			assertEquals(4, db.getAllFiles(0, "Local_Image").size());
			db.dropTable("Local_Image");
			assertEquals(0, db.getAllFiles(0, "Local_Image").size());
		}
	}

	@Test
	public void fetcherLoadsDownsampledAndItsCachesClear() throws Exception {
		File image = jpg(new File(temp.getRoot(), "big.jpg"), OCT_1, 0);
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(app, "test");
		// The request is 16 px for a 64×48 image, and the loaded bitmap is 32 px wide: half the
		// source, not the requested size.
		ImageFetcher fetcher = new ImageFetcher(app, 16);
		fetcher.addImageCache(null, params);
		fetcher.setImageFadeIn(false);
		ImageView view = new ImageView(app);
		fetcher.loadImage(image.getPath(), view, 1);
		// While loading, the view holds a drawable of class AsyncDrawable; the wait ends only when
		// a plain BitmapDrawable has replaced it.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& !view.getDrawable().getClass().getSimpleName().equals("AsyncDrawable"));
		assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		fetcher.flushCache();
		File disk = new File(app.getCacheDir(), "test");
		// flushCache writes the one loaded bitmap to the disk cache folder named after the params,
		// and clearCache empties that folder.
		assertEquals(1, disk.list().length);
		fetcher.clearCache();
		assertEquals(0, disk.list().length);
	}
}
