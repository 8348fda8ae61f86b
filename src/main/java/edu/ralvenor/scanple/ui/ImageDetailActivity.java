/*
 * Shows images full screen in a swipeable pager, one page per image. The launching intent picks
 * the source and the CATEGORY: a VIEW intent with an image type is 3, SEND_MULTIPLE is 4, and
 * otherwise the EDITED (2), LOCAL (1) or AIR (0) extras take entries from the static lists
 * LocalImageGridFragment.mLocalFile or AirImageGridFragment.mAirFile. checkCategory builds
 * array_fragment_image_detail, and the adapter serves those fragments as pages. The page index is
 * also used as an index into the static list, so inserts and deletes change both lists at the same
 * index. Menu actions first read the current file's path into url, and for categories 1 and 2 a
 * bound server service follows the selected page.
 */
package edu.ralvenor.scanple.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.gallery3d.filtershow.FilterShowActivity;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageCache;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.ScanpleServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailActivity extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener, PhotoViewAttacher.OnPhotoTapListener, View.OnClickListener
{
	/**
	 * Static flag shared by every instance; this class only clears it on each page change.
	 */
	public static boolean				isSelected;
	public static final String			EXTRA_IMAGE					= "extra_image";
	private static final String			IMAGE_CACHE_DIR				= "images";
	/**
	 * startCropImage is the only sender here and uses REQUEST_CODE_GALLERY. onActivityResult
	 * inserts the edited image only for that code; the other codes reach a plain break.
	 */
	public static final int				REQUEST_CODE_GALLERY		= 0x1;
	public static final int				REQUEST_CODE_TAKE_PICTURE	= 0x2;
	public static final int				REQUEST_CODE_CROP_IMAGE		= 0x3;
	static final int					REQUEST_CROP_PHOTO			= 200;
	private HackViewPager				mPager;
	private ImagePagerAdapter			mAdapter;
	private ImageFetcher				mImageFetcher;
	private String						url;
	/**
	 * Pages in display order. In local categories, index i must name the same image as index i of
	 * mLocalFile, because page indexes are used to read that list.
	 */
	private ArrayList<ImageDetailFragment>	array_fragment_image_detail;
	/**
	 * 0 air, 1 local, 2 edited, 3 single VIEW intent, 4 multiple send. It stays at the default 0
	 * when checkCategory matches none of its branches.
	 */
	private int							CATEGORY;
	private int							size;
	private File						mFileTemp;
	private ScanpleFile					intentImage;
	/**
	 * In categories 1 and 2 this is the static mLocalFile list object itself, not a copy. In
	 * category 3 it is a one-element list holding intentImage.
	 */
	private ArrayList<ScanpleFile>		star_list;
	private ProgressDialog				mProgressDialog;
	private MenuItem					stared_item;
	private MenuItem					unstared_item;
	private ActionBar					actionbar;
	/**
	 * The first switch into low profile shows the action bar for 4.5 seconds before hiding it.
	 * Picking a menu item clears this flag, so the delayed hide does nothing.
	 */
	private boolean						isFirstTimeOpen;
	private TextView					actionbar_title;
	private TextView					actionbar_position;
	private FileDataSource				datasource;
	private String						deleteUri;
	/**
	 * Null until the service connects and again after it disconnects, so onPageSelected checks it
	 * before use.
	 */
	private ScanpleServerService		bindScanpleServerService;
	private ServiceConnection			conn;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		actionbar = getSupportActionBar();
		lockScreenOrientation();
		// Set before the visibility listener is registered, because the listener reads it on the
		// first low-profile change.
		isFirstTimeOpen = true;

		datasource = new FileDataSource(this);
		// Fetch screen height and width, to use as our max size when loading images as this activity runs full screen
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;
		array_fragment_image_detail = new ArrayList<ImageDetailFragment>();

		// Must run before the adapter and the position text, since both read
		// array_fragment_image_detail and CATEGORY, which are filled here.
		checkCategory();

		// Use half of the longest width to resize our images. As the
		// image scaling ensures the image is larger than this, we should be left with a
		// resolution that is appropriate for both portrait and landscape. For best image quality
		// we shouldn't divide by 2, but this will use more memory and require a larger memory
		// cache.
		final int longest = (height > width ? height : width) / 2;

		// The fetcher size above is half the longer side; for example, a 1080 by 1920 display
		// gives 1920 / 2 = 960.
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.35f); // Set memory cache to 35% of app memory

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new ImageFetcher(this, longest);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);

		// Set up ViewPager and backing adapter
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		mPager = (HackViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		mPager.setOnPageChangeListener(this);
		// Keeps one neighbour on each side alive. Pages beyond that go through destroyItem, which
		// cancels their image work.
		mPager.setOffscreenPageLimit(1);

		// The value is -1 when the extra is missing. The pager then stays on page 0, and the
		// position text reads "   0 of N".
		final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);

		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayUseLogoEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_detail_activity);
		actionbar.setTitle("adsas");
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));
		actionbar_title = (TextView) actionbar.getCustomView().findViewById(R.id.title_text);
		actionbar_position = (TextView) actionbar.getCustomView().findViewById(R.id.position_text);
		actionbar_position.setText("   " + (extraCurrentItem + 1) + " of " + array_fragment_image_detail.size());
		actionbar_title.setOnClickListener(this);

		// mPager.getCurrentItem() is still 0 here, because setCurrentItem runs further down.
		// Category 3 uses the last path segment of the data URI, so ".../DCIM/a.jpg" gives
		// "a.jpg". Category 4 sets no title.
		if (CATEGORY == 3) {
			final String imageUri = getIntent().getData().toString();
			actionbar_title.setText(imageUri.split("/")[imageUri.split("/").length - 1]);
		}
		else if (CATEGORY == 4) {

		}
		else if (CATEGORY > 0) {

			actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getName());

		}
		else {
			actionbar_title.setText(AirImageGridFragment.mAirFile.get(mPager.getCurrentItem()).getName());
		}

		// Hide and show the ActionBar as the visibility changes
		mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int vis)
			{
				// When the low-profile flag is set, the bar is hidden, except on the first time,
				// when it stays visible for 4.5 s. When the flag is cleared, the bar is shown.
				if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
					if (isFirstTimeOpen) {
						actionbar.show();
						new Handler().postDelayed(new Runnable()
						{

							@Override
							public void run()
							{
								// Checked again when the delay ends, because a menu selection in
								// the meantime clears the flag and keeps the bar visible.
								if (isFirstTimeOpen) {
									actionbar.hide();
									isFirstTimeOpen = false;
								}
							}
						}, 4500);
					}
					else {
						actionbar.hide();
					}
				}
				else {
					actionbar.show();
				}
			}
		});

		// Start low profile mode and hide ActionBar
		mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		if (extraCurrentItem != -1) {
			mPager.setCurrentItem(extraCurrentItem);
		}

		// Local images are served over HTTP while they are shown; onPageSelected moves the server.
		if (CATEGORY == 1 || CATEGORY == 2) {
			conn = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					bindScanpleServerService = ((ScanpleServerService.ServerBinder) service).getService();
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					bindScanpleServerService = null;
				}
			};
			// The extras pass the starting page and category to the service. conn stays null in
			// other categories, so onDestroy unbinds only what was bound here.
			bindService(new Intent(this, ScanpleServerService.class).putExtra("currentPosition", extraCurrentItem)
					.putExtra("CATEGORY", CATEGORY), conn, BIND_AUTO_CREATE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu choice cancels the pending first-time hide of the action bar.
		isFirstTimeOpen = false;
		// Every action below that needs a file path reads url from here: the list entry at the
		// current page, or intentImage for category 3.
		switch (CATEGORY) {
		case 0: // air image
			url = AirImageGridFragment.mAirFile.get(mPager.getCurrentItem()).getPath();
			break;

		case 1: // local image
			url = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getPath();
			break;
		case 2: // local image
			url = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getPath();
			break;

		case 3: // intent
			url = intentImage.getPath();
			break;
		}

		switch (item.getItemId()) {
		case R.id.detail_open_with:
			Intent open_with = new Intent();
			open_with.setAction(Intent.ACTION_VIEW);
			open_with.setDataAndType(Uri.fromFile(new File(url)), "image/*");
			startActivity(open_with);
			return true;
		case R.id.detail_share:

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(url)));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;

		case R.id.detail_delete:
			// Only opens a confirmation dialog; the file is not removed by this call.
			showDeleteDialog();
			return true;

		case android.R.id.home:
			finish();
			return true;

		case R.id.download:
			Intent i = new Intent(ImageDetailActivity.this, MultiDownloadService.class);
			// The download service receives a one-element array holding the current path.
			i.putExtra("downloadFiles", new String[] { url });
			startService(i);
			return true;
		case R.id.detail_porperties:
			ScanpleFile tmp = null;
			switch (CATEGORY) {
			case 0: // air image
				tmp = AirImageGridFragment.mAirFile.get(mPager.getCurrentItem());
				break;

			case 1: // local image
				tmp = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem());
				break;
			case 2: // local image
				tmp = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem());
				break;

			case 3: // intent
				tmp = intentImage;
				break;
			}

			showPropertiesDialog(tmp.getName(), tmp.getTime(), tmp.getSize());
			return true;

		case R.id.detail_crop:
			startCropImage();
			return true;

		case R.id.detail_stared:
			// Removing a favorite goes through a confirmation dialog, while adding one below takes
			// effect at once.
			showDeleteFavoriteDialog();
			invalidateOptionsMenu();

			return true;
		case R.id.detail_unstared:
			// Marks the current local file as a favorite. It sets stared to 1 on the list entry
			// and saves it under "Local_Image". invalidateOptionsMenu then makes
			// onPrepareOptionsMenu recompute which star item is visible.
			final ScanpleFile unstared = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem());
			datasource.open();
			unstared.setStared(1);
			datasource.setFavoriteFile(unstared, "Local_Image");

			unstared_item.setVisible(false);
			stared_item.setVisible(true);
			datasource.close();
			LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).setStared(1);
			invalidateOptionsMenu();
			return true;

		default:

			return super.onOptionsItemSelected(item);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		final MenuInflater inflater = getSupportMenuInflater();
		// Picks the menu from the same extras checkCategory reads, and EDITED and LOCAL share one
		// menu. An intent carrying none of these extras gets an empty menu.
		if (getIntent().getBooleanExtra("EDITED", false)) {
			inflater.inflate(R.menu.local_image_detail_menu, menu);
		}

		else if (getIntent().getBooleanExtra("LOCAL", false)) {
			inflater.inflate(R.menu.local_image_detail_menu, menu);
		}
		else if (getIntent().getBooleanExtra("AIR", false)) {
			inflater.inflate(R.menu.air_image_detail_menu, menu);

		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only local categories toggle the star items.
		if (CATEGORY == 3 || CATEGORY == 4) {

		}
		else {
			if (CATEGORY > 0) { // local

				if (LocalImageGridFragment.mLocalFile.size() > 0) {

					// This is where stared_item and unstared_item get their values.
					// deleteFavoriteFile and the unstar action use them without null checks, so
					// they rely on this having run with a non-empty local list.
					stared_item = menu.findItem(R.id.detail_stared);
					unstared_item = menu.findItem(R.id.detail_unstared);

					// A stared value of 1 marks a favorite. In that case only the "stared" item is
					// shown, so selecting it offers to remove the favorite.
					if (LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getStared() == 1) {
						// is a favorite item
						unstared_item.setVisible(false);
						stared_item.setVisible(true);

					}
					else {
						unstared_item.setVisible(true);
						stared_item.setVisible(false);

					}
				}

			}
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		isSelected = false;
		// Position is 0-based, so page index 2 of 5 reads "   3 of 5".
		actionbar_position.setText("   " + (position + 1) + " of " + array_fragment_image_detail.size());
		if (CATEGORY > 0) {
			actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getName());
			if (LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getStared() == 1) {

				if (null != unstared_item) {
					unstared_item.setVisible(false);
				}
				if (null != stared_item) {
					stared_item.setVisible(true);
				}
			}
			else {

				if (null != unstared_item) {
					unstared_item.setVisible(true);
				}
				if (null != stared_item) {
					stared_item.setVisible(false);
				}
			}
			// Forces onPrepareOptionsMenu to run again, so the star items match the new page.
			invalidateOptionsMenu();

		}
		else {
			actionbar_title.setText(AirImageGridFragment.mAirFile.get(mPager.getCurrentItem()).getName());
		}

		// Moves the server to the newly selected page when the binding is live; before the service
		// connects, the change is not sent.
		if (bindScanpleServerService != null)
		{
			bindScanpleServerService.setServerPosition(position);
		}
	}

	private void startCropImage()
	{
		// url must already hold the current path, which onOptionsItemSelected sets before calling
		// this. The editor's result comes back with REQUEST_CODE_GALLERY.
		Intent intent = new Intent(ImageDetailActivity.this, FilterShowActivity.class);
		intent.setData(Uri.fromFile(new File(url)));
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored, and super is only called for RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case REQUEST_CODE_GALLERY:

				int position_new = 0;
				if (resultCode == RESULT_OK) {
					final Uri result = data.getData();
					File f = new File(result.getPath());
					// The date as a yyyyMMdd integer has eight digits, so integer comparison
					// matches date order.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					String timeStamp = sdf.format(Calendar.getInstance().getTime());
					ScanpleFile tmp = new ScanpleFile();
					tmp.setCheckState(false);
					tmp.setThumbnail(f.getPath());
					tmp.setPath(f.getPath());
					tmp.setSize(f.length());
					tmp.setName(f.getName());
					tmp.setStared(0);
					tmp.setDownload_time(0);
					tmp.setTime(Integer.parseInt(timeStamp));

					// adding data to current grid

					String sort_type = PreferenceManager.getDefaultSharedPreferences(ImageDetailActivity.this).getString("gridview_sort", "");
					// Inserts the new file before the first entry with a smaller size, so
					// descending order is kept. For sizes [900, 500, 100], a new 600 goes in at
					// index 1. Setting tmp_size to -1 marks that an insert happened.
					if (sort_type.equals(getString(R.string.sort_by_size))) {

						long tmp_size = tmp.getSize();
						for (int i = 0; i < LocalImageGridFragment.mLocalFile.size(); i++) {
							if (LocalImageGridFragment.mLocalFile.get(i).getSize() < tmp_size) {
								LocalImageGridFragment.mLocalFile.add(i, tmp);
								array_fragment_image_detail.add(i, ImageDetailFragment.newInstance(tmp.getPath()));
								position_new = i;
								tmp_size = -1;
								break;

							}

						}
						// No entry was smaller, so the file is appended to the end of both lists
						// at the same index.
						if (tmp_size != -1) {
							LocalImageGridFragment.mLocalFile.add(LocalImageGridFragment.mLocalFile.size(), tmp);
							array_fragment_image_detail.add(LocalImageGridFragment.mLocalFile.size() - 1, ImageDetailFragment.newInstance(tmp.getPath()));
							position_new = LocalImageGridFragment.mLocalFile.size();

						}
					}
					else { // sort by time

						// Same insert by date, newest first. An entry with the same date does not
						// count as smaller, so the new file goes after all files from its own day.
						int tmp_time = tmp.getTime();
						for (int i = 0; i < LocalImageGridFragment.mLocalFile.size(); i++) {
							if (LocalImageGridFragment.mLocalFile.get(i).getTime() < tmp_time) {
								LocalImageGridFragment.mLocalFile.add(i, tmp);
								array_fragment_image_detail.add(i, ImageDetailFragment.newInstance(tmp.getPath()));
								position_new = i;
								tmp_time = -1;
								break;

							}
						}
						if (tmp_time != -1) {
							LocalImageGridFragment.mLocalFile.add(LocalImageGridFragment.mLocalFile.size(), tmp);
							array_fragment_image_detail.add(LocalImageGridFragment.mLocalFile.size() - 1, ImageDetailFragment.newInstance(tmp.getPath()));
							position_new = LocalImageGridFragment.mLocalFile.size();

						}

					}

					// The new file is saved to the database. notifyDataSetChanged then rebuilds
					// all pages, because getItemPosition returns POSITION_NONE. setCurrentItem
					// with false jumps without animation.
					datasource.open();
					datasource.addScanpleFile(tmp, "Local_Image");
					datasource.close();
					mAdapter.notifyDataSetChanged();
					mPager.setCurrentItem(position_new, false);

				}

			// The gallery case has no break of its own and falls through to this break.
			case REQUEST_CODE_TAKE_PICTURE:
			case REQUEST_CROP_PHOTO:

				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the caller owns
	 * both.
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException
	{

		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * This copies in 1 KB chunks until read returns zero or less, then closes both streams, also
	 * when opening or copying fails.
	 */
	public void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Reports RESULT_OK to the caller whenever Back is pressed, whether or not anything
		// changed.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mImageFetcher.closeCache();
		// In category 2 the static list is set back to star_list, the list object captured in
		// checkCategory.
		if (CATEGORY == 2) {
			LocalImageGridFragment.mLocalFile = star_list;
		}
		if (conn != null) {
			unbindService(conn);
		}
		datasource.close();
	}

	/**
	 * Returns the ImageFetcher shared by the pager's fragments.
	 */
	public ImageFetcher getImageFetcher()
	{
		return mImageFetcher;
	}

	/**
	 * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there could be a large number of items in the ViewPager and we don't want to retain them all in
	 * memory at once but create/destroy them on the fly.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter
	{

		public ImagePagerAdapter(FragmentManager fm)
		{
			super(fm);

		}

		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged recreate all pages, so inserts
		 * and removals in array_fragment_image_detail are shown.
		 */
		@Override
		public int getItemPosition(Object object)
		{

			return POSITION_NONE;
		}

		@Override
		public int getCount()
		{
			// Categories 3 and 4 always report exactly one page, even when several images were
			// sent.
			return (CATEGORY == 3 || CATEGORY == 4 ? 1 : array_fragment_image_detail.size());
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the fragment instance built earlier for that index rather than creating a
			// new one.
			return array_fragment_image_detail.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			final ImageDetailFragment fragment = (ImageDetailFragment) object;
			// Stops this page's pending image load before the state adapter removes the fragment.
			fragment.cancelWork();
			super.destroyItem(container, position, object);

		}

		@Override
		public void notifyDataSetChanged()
		{
			// An empty list shows a toast and finishes the activity, and super is still called
			// afterwards.
			if (array_fragment_image_detail.size() == 0) {
				Toast.makeText(ImageDetailActivity.this, getString(R.string.no_file), Toast.LENGTH_SHORT).show();
				finish();
			}
			super.notifyDataSetChanged();

		}
	}

	public static Bitmap rotate(Bitmap b, int degrees)
	{
		// Rotates around the bitmap's centre. When a new bitmap is produced, the input is
		// recycled, so callers must use only the returned one. A null input or 0 degrees returns
		// the input unchanged.
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			if (b != b2) {
				b.recycle();
				b = b2;
			}
		}
		return b;
	}

	/*
	 * lock orientation
	 */

	public void lockScreenOrientation()
	{

		// Fixes the orientation the screen has right now, so turning the device no longer changes
		// it for this activity.
		setRequestedOrientation(getScreenOrientation());

	}

	public static Bitmap rotateImage(Bitmap src, float degree)
	{
		// create a matrix object
		Bitmap bitmap = null;
		// Unlike rotate, this leaves the source bitmap alone and returns null for a null source.
		if (src != null) {
			Matrix matrix = new Matrix();

			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}

		return bitmap;
	}

	@Override
	public void onPhotoTap(View view, float x, float y)
	{
		// Only flips the low-profile flag. The visibility listener registered in onCreate then
		// shows or hides the action bar.
		int vis = mPager.getSystemUiVisibility();
		if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		else {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}

	}

	private int getScreenOrientation()
	{
		// The natural orientation is worked out from the current rotation and the screen shape.
		// Rotation 0 or 180 on a tall screen, or 90 or 270 on a wide one, means natural portrait.
		// For example, such a phone at ROTATION_90 maps to LANDSCAPE. A square screen falls into
		// the else branch.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// For natural-landscape devices, ROTATION_90 maps to REVERSE_PORTRAIT and ROTATION_270
			// maps to PORTRAIT.
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	public void showDeleteDialog()
	{
		// Both dialogs use the tag "delete_dialog" and differ only in the second argument passed
		// to newInstance.
		DialogFragment newFragment = DeleteDialogFragment.newInstance(1, 4);
		newFragment.show(getSupportFragmentManager(), "delete_dialog");
	}

	public void showDeleteFavoriteDialog()
	{

		DialogFragment newFragment = DeleteDialogFragment.newInstance(1, 5);
		newFragment.show(getSupportFragmentManager(), "delete_dialog");

	}

	public void deleteFavoriteFile()
	{
		// Clears the favorite flag on the current local file and removes its favorite record. It
		// also swaps the star items, which must already be set by onPrepareOptionsMenu.
		ScanpleFile tmp = LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem());
		datasource.open();
		tmp.setStared(0);
		ArrayList<ScanpleFile> tmps = new ArrayList<ScanpleFile>();
		tmps.add(tmp);
		datasource.removeFavoriteFile(tmps, 0);
		unstared_item.setVisible(true);
		stared_item.setVisible(false);
		datasource.close();
		LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).setStared(0);
		// In category 2 the page is also removed from both the fragment list and star_list at the
		// current index. For example, removing page 2 of 4 shows "   2 of 3".
		if (CATEGORY == 2) {
			int position = mPager.getCurrentItem();
			array_fragment_image_detail.remove(position);
			star_list.remove(position);
			actionbar_position.setText("   " + (position + 1) + " of " + array_fragment_image_detail.size());
			// The title names the image that moves up into this page. Past the last page the pager
			// steps back and onPageSelected sets it.
			if (CATEGORY > 0) {
				if (position < LocalImageGridFragment.mLocalFile.size())
					actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getName());
			}
			else {
				actionbar_title.setText(AirImageGridFragment.mAirFile.get(mPager.getCurrentItem()).getName());
			}
		}
		// Rebuilds the pages; if nothing is left, the adapter's notifyDataSetChanged finishes the
		// activity.
		mAdapter.notifyDataSetChanged();

	}

	public void deleteFile()
	{
		// Deletes the file at url, which the menu handler set before the dialog. Only when the
		// delete succeeds are the database record removed by file name and both lists shortened at
		// the same index.
		datasource.open();
		int position = mPager.getCurrentItem();
		File tmp = new File(url);
		if (tmp.delete()) {
			datasource.removeScanpleFiles(tmp.getName(), "Local_Image");
			array_fragment_image_detail.remove(position);
			LocalImageGridFragment.mLocalFile.remove(position);
			// After removal, the same index shows the following image. For example, deleting page
			// 3 of 5 shows "3 of 4". Past the last page the pager steps back and onPageSelected
			// sets the title.
			actionbar_position.setText("   " + (position + 1) + " of " + array_fragment_image_detail.size());
			if (CATEGORY > 0) {
				if (position < LocalImageGridFragment.mLocalFile.size())
					actionbar_title.setText(LocalImageGridFragment.mLocalFile.get(mPager.getCurrentItem()).getName());
			}
			else {
				actionbar_title.setText(AirImageGridFragment.mAirFile.get(mPager.getCurrentItem()).getName());
			}
			mAdapter.notifyDataSetChanged();
		}
		// Runs whether or not the file was deleted, balancing the open above.
		datasource.close();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void checkCategory()
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// A VIEW intent with an image type gives one page from the data URI. CATEGORY becomes 3
		// even for a non-image type, in which case no page is added.
		if (Intent.ACTION_VIEW.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendImage(intent); // Handle single image being sent
				intentImage = new ScanpleFile(getIntent().getData());
				array_fragment_image_detail.add(ImageDetailFragment.newInstance(intent.getData()));
				star_list = new ArrayList<ScanpleFile>();
				star_list.add(intentImage);
			}
			CATEGORY = 3;
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent); // Handle multiple images being sent
			}
			CATEGORY = 4;
		}
		else {
			// EDITED is checked before LOCAL, and LOCAL before AIR. Each takes the first N entries
			// of the static list, with N from its extra (default 0), so the list must hold at
			// least N entries.
			if (intent.getBooleanExtra("EDITED", false)) {
				size = intent.getIntExtra("EDITED_LIST_SIZE", 0);
				for (int i = 0; i < size; i++) {
					if (LocalImageGridFragment.mLocalFile != null) {
						array_fragment_image_detail.add(ImageDetailFragment.newInstance(LocalImageGridFragment.mLocalFile.get(i).getPath()));
					}
					star_list = LocalImageGridFragment.mLocalFile;
				}
				CATEGORY = 2;

			}
			else if (intent.getBooleanExtra("LOCAL", false)) {
				size = intent.getIntExtra("LOCAL_LIST_SIZE", 0);
				for (int i = 0; i < size; i++) {
					if (LocalImageGridFragment.mLocalFile != null) {
						array_fragment_image_detail.add(ImageDetailFragment.newInstance(LocalImageGridFragment.mLocalFile.get(i).getPath()));
					}
					star_list = LocalImageGridFragment.mLocalFile;
				}
				CATEGORY = 1;

			}

			else if (intent.getBooleanExtra("AIR", false)) {
				size = intent.getIntExtra("AIR_LIST_SIZE", 0);
				for (int i = 0; i < size; i++) {
					if (AirImageGridFragment.mAirFile != null) {
						array_fragment_image_detail.add(ImageDetailFragment.newInstance(AirImageGridFragment.mAirFile.get(i).getPath()));
					}
				}
				CATEGORY = 0;
			}
		}

	}

	public void showPropertiesDialog(String filename, int time, long size)
	{
		DialogFragment newFragment = PropertiesDialogFragment.newInstance(filename, time, size);
		newFragment.show(getSupportFragmentManager(), "properties_dialog");
	}

	@Override
	public void onClick(View v)
	{

		// The action bar title is the only view given this listener, so tapping the title closes
		// the activity.
		finish();
	}

	void handleSendImage(Intent intent)
	{
		Uri imageUri = intent.getData();
		if (imageUri != null) {
			// Shows the received image's path in a long toast, and only when the intent carries a
			// data URI.
			Toast.makeText(this, imageUri.getPath(), Toast.LENGTH_LONG).show();
		}
	}

	void handleSendMultipleImages(Intent intent)
	{
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Adds one page per URI in the SEND_MULTIPLE stream list, in the order received.
		for (Uri imageUri : imageUris) {
			array_fragment_image_detail.add(ImageDetailFragment.newInstance(imageUri));
		}
	}
}
