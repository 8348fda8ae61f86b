/*
 * Prints each action-bar tab with its fragment's class and marks the one shown, then walks the Air
 * grid's adapter header by header, printing each header and the files under it with their sizes.
 * Last, it renders the activity's decor view into a bitmap and writes it out as a PNG.
 */
package edu.ralvenor.scanple.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the README's start command: the scanner stand-in serves its
 * sample scans, the app starts from StartUpActivity, and the tabs and the Air grid are printed and
 * drawn to target/scanple-window.png. Not part of the test suite (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends ScanpleTestBase {
	@Test
	public void run() throws Exception {
		System.out.println("Scanner stand-in: " + System.getProperty("scanple.scanner")
				+ " over " + scannerRoot);
		StartUpActivity activity = startApp().get();
		ActionBar bar = activity.getSupportActionBar();
		// names and fragments line up with the tab index, so they follow the tab order Air, Local,
		// Edited.
		String[] names = { "Air", "Local", "Edited" };
		Object[] fragments = { activity.airImageGridFragment,
				activity.localImageGridFragment, activity.editedImageGridFragment };
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("Tab " + names[i] + ": "
					+ fragments[i].getClass().getSimpleName()
					+ (bar.getSelectedNavigationIndex() == i ? " (shown)" : ""));
		ScanpleGridAdapter adapter = adapter(activity);
		// position runs on across headers because mAirFile holds the sections back to back; counts
		// 2 and 1 map to positions 0-1 and 2.
		int position = 0;
		for (int h = 0; h < adapter.getNumHeaders(); h++) {
			View header = adapter.getHeaderView(h, null, grid(activity));
			System.out.println("  "
					+ ((TextView) header.findViewById(com.iris.scanapp.R.id.header_text)).getText()
					+ " -"
					+ ((TextView) header.findViewById(com.iris.scanapp.R.id.section_items)).getText());
			for (int i = 0; i < adapter.getCountForHeader(h); i++, position++)
				System.out.println("    " + AirImageGridFragment.mAirFile.get(position).getName()
						+ "  " + AirImageGridFragment.mAirFile.get(position).getSize() + " bytes");
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/scanple-window.png");
		FileOutputStream out = new FileOutputStream(png);
		// Quality 100 has no effect on PNG, which is lossless; the path is relative to the working
		// directory, and FileOutputStream throws if target is not there.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window drawn to " + png.getAbsolutePath());
	}
}
