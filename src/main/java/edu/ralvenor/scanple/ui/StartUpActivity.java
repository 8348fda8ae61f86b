/*
 * Runs the app's main screen: three action-bar tabs, each showing an image-grid fragment (Air,
 * local scans, edited images). onCreate builds the shared thumbnail ImageFetcher, the
 * FileDataSource, the Dropbox account manager and the tabs, and fragments reach the fetcher and
 * database through getImageFetcher and getDataSource. Each onResume starts a background upload of
 * the scan and edit folders to a linked Dropbox account, opens the database and unpauses the
 * fetcher. onPause reverses this by stopping fetch work, flushing the cache and closing the
 * database. The selected tab index is saved under the "tab" key and restored when the tabs are
 * rebuilt.
 */
package edu.ralvenor.scanple.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.flurry.android.FlurryAgent;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.AsyncTask;
import edu.ralvenor.scanple.util.ImageCache;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.PathFileObserver;
import edu.ralvenor.scanple.util.Utils;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StartUpActivity extends SherlockFragmentActivity implements SaveFileDialog.EditTimeDialogListener {
	private static final String TAG = "StartUpActivity";
	/**
	 * Fragment most recently picked by NavigationListener, looked up by tag or taken from one of
	 * the three grid fields.
	 */
	public Fragment mFragment;
	private FileDataSource datasource;
	private PathFileObserver mObserver;
	/**
	 * Created fresh in setListNavigation on every onCreate, so after recreation these are new
	 * instances, not the ones the fragment manager may still hold.
	 */
	public Fragment localImageGridFragment, airImageGridFragment,
			editedImageGridFragment;
	private DbxAccountManager mDbxAcctMgr;
	/**
	 * True from the first back press until the 1888 ms timer in onBackPressed clears it.
	 */
	private boolean doubleBackToExitPressedOnce;
	private ImageFetcher mImageFetcher;
	private SharedPreferences prefs;

	/**
	 * Index order must match navigation positions and the tab order in setListNavigation: 0 Air, 1
	 * Local, 2 Edited.
	 */
	private String[] mTag = { "Air", "Local", "Edited" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() only schedules the close, so the rest of onCreate still runs after this branch.
		if (!isActivate()) {
			finish();
			Toast.makeText(StartUpActivity.this, "Trial expired.",
					Toast.LENGTH_SHORT).show();
		}

		// Must run before onResume, which dereferences mImageFetcher without a null check.
		setUpMemoryCache();

		Utils.makeScanpleFolder();
		datasource = new FileDataSource(this);
		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
				"YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The action bar is styled first, then the tabs are built; savedInstanceState is passed on
		// so the saved tab can be reselected.
		setUpActionBar();
		setListNavigation(getSupportActionBar(), savedInstanceState);

		// With readAgain false, defaults from R.xml.settings are written only if they have never
		// been applied before, so user changes are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}

	/**
	 * The returned source is open only between onResume and onPause.
	 */
	public FileDataSource getDataSource() {
		return datasource;
	}

	@Override
	protected void onStart() {
		// Each onStart opens an analytics session that the matching onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("debug");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public void doPositiveClick() {
	}

	public void doNegativeClick() {
	}

	@Override
	public void onFinishEditDialog(String inputText) {
	}

	/**
	 * Chooses a fragment for a list-navigation position: it reuses one already registered under
	 * that position's tag, otherwise it takes the matching grid field and marks it retained across
	 * configuration changes.
	 */
	public class NavigationListener implements ActionBar.OnNavigationListener {
		/**
		 * 0 until the first selection, then 1; decides between add and replace.
		 */
		private int firstTime;

		public NavigationListener() {
			super();
			firstTime = 0;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPos, long itemId) {

			boolean result = true;
			mFragment = getSupportFragmentManager()
					.findFragmentByTag(mTag[itemPos]);
			// Example: itemPos 1 with no fragment tagged "Local" yields localImageGridFragment,
			// which is then retained.
			if (mFragment == null) {
				switch (itemPos) {
				case 0:
					mFragment = airImageGridFragment;
					break;
				case 1:
					mFragment = localImageGridFragment;
					break;
				case 2:
					mFragment = editedImageGridFragment;
					break;
				default:
					return false;
				}
				mFragment.setRetainInstance(true);
			}
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// The first selection adds the fragment with no back-stack entry; later ones replace
			// it and push an entry, so Back returns to the previous fragment.
			if (firstTime == 0) {
				firstTime++;
				ft.add(android.R.id.content, mFragment, mTag[itemPos]);
			} else {
				ft.replace(android.R.id.content, mFragment, mTag[itemPos]);
				ft.addToBackStack(null);
			}
			ft.commit();
			return result;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in setListNavigation.
		outState.putInt(SHARED_PREG_TAB,
				 getSupportActionBar().getSelectedNavigationIndex());
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
	}
	

	private static final String SHARED_PREG_TAB = "tab";

	@Override
	protected void onResume() {
		// The upload runs off the main thread and is started before the database opens; it does
		// not use the database.
		new PushToDropboxTask().execute();
		datasource.open();
		super.onResume();
		// Lets the fetcher resume loading after onPause set it to exit early.
		mImageFetcher.setExitTasksEarly(false);
		mImageFetcher.setPauseWork(false);

	}

	/**
	 * Hack to enable embedded tabs even on non-multi-pane layouts.
	 */
	private void enableEmbeddedTabs(Object actionBar) {
		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones; if none is found or the call fails, the error is logged and the tabs stay as they
		// were.
		try {
			Method setHasEmbeddedTabsMethod = actionBar.getClass()
					.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, true);
		} catch (Exception e) {
			Log.e(TAG, "Error marking actionbar embedded", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops in-flight loads early and flushes the cache before the database is closed.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		datasource.close();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is closed only on destroy, not on pause, so a paused activity can resume with
		// it intact.
		mImageFetcher.closeCache();
		Crouton.cancelAllCroutons();
	}

	@Override
	public void onBackPressed() {
		// A second press inside the window hands off to the default back behaviour.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.back_again_to_quit),
				Toast.LENGTH_SHORT).show();

		// Example: a press at 0 s shows the toast, a press at 1 s exits, but a press at 2 s finds
		// the flag already cleared and only shows the toast again.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 1888);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Embedded tabs are re-applied only on a change to portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setEmbeddedTabs();
		}
	}

	public void setUpActionBar() {
		// Hides icon, home and title so the action bar shows only the tabs and any custom view.
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setEmbeddedTabs();
	}

	public void setEmbeddedTabs() {
		// ActionBarImpl is reflected on directly; for ActionBarWrapper the private mActionBar
		// field is read and the same reflection is applied to the object it holds; any other type
		// is left unchanged.
		if (getSupportActionBar() instanceof ActionBarImpl) {
			enableEmbeddedTabs(getSupportActionBar());
		} else if (getSupportActionBar() instanceof ActionBarWrapper) {
			// The action bar may be wrapped by an ActionBarWrapper;
			// reach the action bar held inside it
			try {
				Field actionBarField = getSupportActionBar().getClass()
						.getDeclaredField("mActionBar");
				actionBarField.setAccessible(true);
				enableEmbeddedTabs(actionBarField.get(getSupportActionBar()));
			} catch (Exception e) {
				Log.e(TAG, "Error enabling embedded tabs", e);
			}
		}
	}


	/**
	 * Binds one fragment to one tab: selecting the tab puts the fragment in the content view,
	 * unselecting removes it, and reselecting only sets a transition.
	 */
	class TabsListener implements ActionBar.TabListener {
		public Fragment fragment;

		public TabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Replaced without a tag or back-stack entry, unlike the transactions built in
			// NavigationListener.
			ft.replace(android.R.id.content, fragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.remove(fragment);
		}
	}

	private void setListNavigation(ActionBar actionbar, Bundle savedInstanceState) {
		// Clears any earlier tabs so a rebuild does not add duplicates.
		actionbar.removeAllTabs();

		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		ActionBar.Tab Air = actionbar.newTab().setIcon(R.drawable.ic_menu_cloud);
		ActionBar.Tab Local = actionbar.newTab().setIcon(R.drawable.ic_menu_local_folder);
		ActionBar.Tab Edited = actionbar.newTab().setIcon(R.drawable.ic_menu_edited);

		// Category 1: original scans, category 2: edited images
		localImageGridFragment = LocalImageGridFragment
				.newInstance(1);
		editedImageGridFragment = LocalImageGridFragment
				.newInstance(2);
		airImageGridFragment = new AirImageGridFragment();

		Air.setTabListener(new TabsListener(airImageGridFragment));
		Local.setTabListener(new TabsListener(localImageGridFragment));
		Edited.setTabListener(new TabsListener(editedImageGridFragment));

		// Adding order fixes the positions 0 Air, 1 Local, 2 Edited that the saved index and mTag
		// rely on.
		actionbar.addTab(Air);
		actionbar.addTab(Local);
		actionbar.addTab(Edited);

		// On a fresh start no index is set; after recreation the saved index (default 0) is
		// selected, which triggers that tab's onTabSelected.
		if (savedInstanceState != null)
			actionbar.setSelectedNavigationItem(savedInstanceState
					.getInt(SHARED_PREG_TAB, 0));
	}

	/**
	 * Ignores mode and returns the default shared preferences, the same store setDefaultValues
	 * fills in onCreate.
	 */
	@Override
	public SharedPreferences getPreferences(int mode) {
		return prefs;
	}

	// Uploads the local images to the linked Dropbox account in the background
	public class PushToDropboxTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Skips the upload entirely when no Dropbox account is linked.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (mDbxAcctMgr.hasLinkedAccount())
				syncImage();
			return null;
		}

	}

	/**
	 * Lists images in SCANPLE_FOLDER and EDIT_FOLDER through ScanpleHelper and uploads each one.
	 * The remote path is the file name alone, so equal names from both folders map to the same
	 * path. An Unauthorized thrown by forAccount while the callback is constructed is caught
	 * below.
	 */
	private void syncImage() {
		try {
			ScanpleHelper.getLocalScanpleImage(new String[] {
					Utils.SCANPLE_FOLDER, Utils.EDIT_FOLDER },
					new GetScanpleFileListCallback() {
						DbxFileSystem dbxFs = DbxFileSystem
								.forAccount(mDbxAcctMgr.getLinkedAccount());

						@Override
						public void onSuccess(ArrayList<ScanpleFile> obj) {
							for (int i = 0; i < obj.size(); i++) {
								try {
									// A failure on one file is printed and the loop moves on to
									// the next file.
									DbxFile testFile = dbxFs
											.create(new DbxPath(obj.get(i)
													.getName()));
									try {
										// Passing false copies the local file rather than moving
										// it, so the local image stays in place.
										testFile.writeFromExistingFile(new File(obj
												.get(i).getPath()), false);
									} finally {
										// Closed in finally so the remote file handle is released
										// even when the write throws.
										testFile.close();
									}
								} catch (DbxPath.InvalidPathException e) {
									e.printStackTrace();
								} catch (DbxException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							super.onSuccess(obj);
						}

					});
		} catch (DbxException.Unauthorized e) {
			e.printStackTrace();
		}
	}

	public void setUpMemoryCache() {
		// Thumbnails are cached under the name "thumbs", with the memory cache sized at 45% of app
		// memory.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");

		cacheParams.setMemCacheSizePercent(0.45f); // Set memory cache to 45% of
													// app memory
		mImageFetcher = new ImageFetcher(this,
				getResources().getDimensionPixelSize(
						R.dimen.image_thumbnail_size));
		// Thumbnails are decoded to the image_thumbnail_size dimension, and empty_photo is shown
		// while each one loads.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	/**
	 * Returns true, so the trial-expired branch in onCreate is not taken.
	 */
	private boolean isActivate() {
		return true;
	}
}
