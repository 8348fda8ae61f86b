/*
 * Lists the files on a scanner reached over Wi-Fi and shows them in a sticky-header grid, with one
 * tab for images and one for documents, a multi-select action mode, downloading, sharing and PDF
 * opening. start() posts a STATUS_START message, and the handler runs each network step on a new
 * thread. Every STATUS_SUCCESS queues the next step: server check, account check, image list,
 * document list. The last step builds the adapter and shows the grid, and any STATUS_ERROR shows a
 * crouton instead. The steps share the static mAirFile list and the CONNECTED_TO_SCANNER and
 * Utils.AUTHORIZED flags, and the database tables they refill are read back by setViewMode.
 */
package edu.ralvenor.scanple.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.iris.scanapp.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScannerCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageFetcher;
import edu.ralvenor.scanple.util.MultiDownloadService;
import edu.ralvenor.scanple.util.Utils;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AirImageGridFragment extends SherlockFragment implements
		StickyGridHeadersGridView.OnHeaderClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener,
		SaveFileDialog.EditTimeDialogListener {

	/**
	 * Log tag, set to the simple class name.
	 */
	private static String TAG = AirImageGridFragment.class.getSimpleName();

	/**
	 * Owned by DownloadImageTask, which creates it in onPreExecute, updates it on each progress
	 * report and dismisses it in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Status codes carried in Message.arg1. The WHAT_ codes below go in arg2 and name the step, in
	 * the order the handler chains them: check server, verify account, fetch images, fetch
	 * documents.
	 */
	public static final int STATUS_START = 100;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ERROR = 400;
	public static final int WHAT_CHECK_SERVER = 101;
	public static final int WHAT_VERIFY_ACCOUNT = 102;
	public static final int WHAT_GET_AIR_IMAGE = 103;
	public static final int WHAT_GET_AIR_DOCUMENT = 104;

	/**
	 * Crouton modes passed to showCrouton and showInfoCrouton. The same values in
	 * crouton_intent_flag decide what a tap on the crouton opens.
	 */
	public final static int CROUTON_INFINITE = 0;
	public final static int CROUTON_NORMAL = 1;
	/**
	 * In onClick, CROUTON_INFINITE opens the Wi-Fi picker and CROUTON_NORMAL opens the settings
	 * screen. setViewMode stores CROUTON_NORMAL + 1 (2), so a tap opens neither.
	 */
	private int crouton_intent_flag;
	/**
	 * The crouton shown most recently. onClick hides it and sets the field back to null, so a
	 * second tap does nothing.
	 */
	private Crouton crouton;
	/**
	 * Application context, set in setUpMemoryCache. It is used for inflating, intents and the
	 * service start, while the activity field below is used for private preferences and croutons.
	 */
	private Context context;
	private Activity activity;
	/**
	 * Taken from StartUpActivity. Its "Image" and "Document" tables are dropped and refilled on
	 * each successful connection chain, and setViewMode reads the grid's list back from them.
	 */
	private FileDataSource datasource;

	public final static float SHOWCASE_OVERFLOW_ITEM_SCALE = 0.5f;
	public final static float SHOWCASE_SPINNER_SCALE = 1.0f;

	private ImageFetcher mImageFetcher;
	private GridView mGridView;
	/**
	 * Static, so every instance of this class shares it. It backs the grid, so a grid position
	 * indexes it directly, and the check state of its entries is the current selection. start()
	 * sets it to null, and the image fetch and setViewMode replace it.
	 */
	public static ArrayList<ScanpleFile> mAirFile;
	private LinearLayout button_mode;
	private Menu mMenu;
	private ScanpleGridAdapter mAdapter;
	/**
	 * Pixel sizes from resources. The layout listener uses them to derive how many columns fit and
	 * how tall each thumbnail is.
	 */
	private int mHeaderCount, mImageThumbSize, mImageThumbSpacing;
	private Button mImage, mDocument;
	/**
	 * isActionMode is true between onCreateActionMode and onDestroyActionMode; in that mode taps
	 * toggle selection instead of opening files. isFileEmpty stops the scroll gesture from moving
	 * the bottom bar.
	 */
	private boolean isActionMode, isFileEmpty;
	private ActionMode mMode;
	private ImageView loading;

	/**
	 * Request codes for startActivityForResult. The Wi-Fi picker uses the literal code 1, which
	 * onActivityResult also handles.
	 */
	public static final int REQUEST_SCANPLE_SETTINGS = 88;
	public static final int REQUEST_DETAIL = 89;

	private boolean crouton_active_flag = true;
	/**
	 * Toggled by the select-all action and reset when the action mode ends, so the next select-all
	 * always checks everything.
	 */
	private boolean isAllSelected = false;

	/**
	 * 0 shows the Image table and 1 the Document table. TAB_MODE is passed unchanged to the
	 * adapter constructor.
	 */
	private int VIEW_MODE = 0;
	private int TAB_MODE = 0;

	private boolean animFlag = true;
	/**
	 * Guards start() so that a second chain is not begun while one is running.
	 * stopLoadingAnimation, any handled error and onDetach clear it.
	 */
	private boolean handler_running = false;
	private GestureDetector gesture;

	/**
	 * Static. Set true only after the account check passes, and cleared on account failure, by an
	 * infinite error crouton and by refresh. Selecting and sharing require it.
	 */
	public static boolean CONNECTED_TO_SCANNER = false;

	/**
	 * One flag per sticky header. updateAdapter recreates it, all false, sized to the adapter's
	 * header count; header clicks in action mode toggle single entries and select-all fills it.
	 */
	private boolean[] isSectionSelected;

	private Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int id) {
		}
	};

	public interface Callbacks {
		public void onItemSelected(int id);
	}

	/**
	 * Clears leftover croutons and loads sizes, context and the shared image fetcher before the
	 * first chain starts. The chain runs on threads and only touches views once results come back
	 * through the handler, after onCreateView has run. The host must be a StartUpActivity, or the
	 * casts fail.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Crouton.cancelAllCroutons();
		isActionMode = false;
		setUpMemoryCache();
		datasource = ((StartUpActivity) getSherlockActivity())
				.getDataSource();
		start();
	}

	/**
	 * GridView.getNumColumns exists from API 11, hence the annotation.
	 */
	@TargetApi(11)
	private int getNumColumnsCompat11() {
		return mGridView.getNumColumns();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	/**
	 * id is the section index. The adapter's range is half-open, start inclusive and end
	 * exclusive, as both loops use i < range[1]; for example [4, 9) covers items 4 to 8. Outside
	 * action mode a dialog offers share or download for the whole section. Inside action mode the
	 * click checks or unchecks the whole section.
	 */
	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		final int[] range = mAdapter.getSectionItemPositionRange((int) id);
		if (!isActionMode) {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
					getActivity());
			builderSingle.setTitle(getString(R.string.header_click_title));
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.select_dialog_item);
			arrayAdapter.add(getString(R.string.header_click_item_share));
			arrayAdapter.add(getString(R.string.header_click_item_download));
			builderSingle.setNegativeButton(
					getString(R.string.header_click_item_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builderSingle.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checks every item of the section so that the selection helpers
							// return exactly these paths. clearSelected below resets the checks
							// once the chosen action has started.
							for (int i = range[0]; i < range[1]; i++)
								mAirFile.get(i).setCheckState(true);
							// Item indexes follow the order of the adds: 0 is share, which
							// downloads the files and then offers them to other apps, and 1 is
							// download through the service.
							switch (which) {
							case 0:
								// The array is sized by a second getSelectedArray call, and
								// toArray fills it with the selected paths.
								String[] download_list = ScanpleHelper
										.getSelectedArray(mAirFile)
										.toArray(
												new String[ScanpleHelper
														.getSelectedArray(
																mAirFile)
														.size()]);
								DownloadImageTask task = new DownloadImageTask();
								task.execute(download_list);
								break;
							case 1:
								downloadFiles();
								break;
							}
							ScanpleHelper.clearSelected(mAirFile);
						}
					});
			builderSingle.show();
		} else {
			// The section's flag decides the direction. A false flag checks all items in the range
			// and a true flag unchecks them, and the flag is then flipped to match.
			if (!isSectionSelected[(int) id]) {
				for (int i = range[0]; i < range[1]; i++)
					mAirFile.get(i).setCheckState(true);
			} else {
				for (int i = range[0]; i < range[1]; i++)
					mAirFile.get(i).setCheckState(false);
			}
			isSectionSelected[(int) id] = !isSectionSelected[(int) id];
			mAdapter.notifyDataSetChanged();
			// The title is the number of checked items followed by the chosen-items string, for
			// example 5 and that string.
			mMode.setTitle(ScanpleHelper.getSelectedArray(mAirFile).size()
					+ getString(R.string.action_mode_item_chosen));
		}
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// The bottom bar's visibility when the mode began. If it was visible, it is hidden on
		// create and shown again on destroy, because toggleBottomBar flips the current state.
		int visibility;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			visibility = button_mode.getVisibility();
			inflater.inflate(R.menu.air_action_mode_menu, menu);
			isActionMode = true;
			mMode = mode;
			if (visibility == View.VISIBLE)
				toggleBottomBar();
			return true;

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (visibility == View.VISIBLE)
				toggleBottomBar();
			isActionMode = false;
			isAllSelected = false;
			mAdapter.notifyDataSetChanged();
			// The null check is needed because start() may have reset the list while the mode was
			// open.
			if (mAirFile != null)
				ScanpleHelper.clearSelected(mAirFile);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Switches between every item checked and none checked. isSectionSelected is filled to
			// match, so a header click afterwards toggles from a consistent state.
			case R.id.air_select_all:
				int list_size = 0;
				if (mAirFile != null)
					list_size = mAirFile.size();
				if (!isAllSelected) {
					for (int i = 0; i < list_size; i++)
						mAirFile.get(i).setCheckState(true);
					Arrays.fill(isSectionSelected, true);
				} else {
					for (int i = 0; i < list_size; i++)
						mAirFile.get(i).setCheckState(false);
					Arrays.fill(isSectionSelected, false);
				}
				isAllSelected = !isAllSelected;
				mAdapter.notifyDataSetChanged();
				mMode.setTitle(ScanpleHelper.getSelectedArray(mAirFile).size()
						+ getString(R.string.action_mode_item_chosen));
				return true;
			case R.id.air_download:
				// The mode ends only when downloadFiles handed paths to the service. If nothing
				// was selected it shows a toast and the mode stays open.
				if (downloadFiles())
					mode.finish();
				return true;
			case R.id.air_share:
				// Sharing needs a loaded list and a verified connection. An empty selection and a
				// missing connection both get the same no-file toast.
				if (mAirFile != null && CONNECTED_TO_SCANNER) {
					String[] download_list = ScanpleHelper.getSelectedArray(
							mAirFile).toArray(
							new String[ScanpleHelper.getSelectedArray(mAirFile)
									.size()]);
					if (download_list.length > 0) {
						DownloadImageTask task = new DownloadImageTask();
						task.execute(download_list);
					} else
						Toast.makeText(getActivity(),
								getString(R.string.no_file), Toast.LENGTH_SHORT)
								.show();
				} else
					Toast.makeText(getActivity(), getString(R.string.no_file),
							Toast.LENGTH_SHORT).show();
				return true;
			// Unknown items end the mode and report the click as not handled.
			default:
				mode.finish();
				break;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Hides the bar again in case it reappeared. Returning false reports that the menu was
			// not changed.
			if (button_mode.getVisibility() == View.VISIBLE)
				toggleBottomBar();
			mode.setTitle(getString(R.string.select_image));
			return false;
		}

	};

	/**
	 * Bound to the looper of the thread that creates the fragment. Network steps post their
	 * results here, so the adapter, views and croutons are changed on that thread.
	 */
	private Handler handler = new Handler() {
		MenuItem item = null;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 selects start, success or error, and arg2 selects the step.
			switch (msg.arg1) {
			case STATUS_START:
				if (msg.arg2 == WHAT_CHECK_SERVER) {
					new Thread(runnable_get_server_state).start();
				} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
					new Thread(runnable_get_verify_account).start();
				} else if (msg.arg2 == WHAT_GET_AIR_IMAGE) {
					new Thread(runnable_get_air_image).start();
				} else if (msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
					new Thread(runnable_get_air_document).start();
				}
				break;
			case STATUS_SUCCESS:
				if (msg.arg2 == WHAT_CHECK_SERVER) {
					// A successful server check queues the account check. Each success queues the
					// next step the same way.
					Message m = obtainMessage();
					m.arg1 = STATUS_START;
					m.arg2 = WHAT_VERIFY_ACCOUNT;
					sendMessage(m);
				} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
					Message m = obtainMessage();
					m.arg1 = STATUS_START;
					m.arg2 = WHAT_GET_AIR_IMAGE;
					sendMessage(m);
					// sendMessage only queues the image step, so both tables are dropped before
					// the image thread starts and refills them.
					datasource.dropTable("Image");
					datasource.dropTable("Document");
				} else if (msg.arg2 == WHAT_GET_AIR_IMAGE) {
					Message m = obtainMessage();
					m.arg1 = STATUS_START;
					m.arg2 = WHAT_GET_AIR_DOCUMENT;
					sendMessage(m);
				} else if (msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
					// Last step: both lists are stored. The adapter is built first, so that
					// setViewMode, which reloads mAirFile for the current tab and sort order and
					// calls updateAdapter, finds it.
					crouton_active_flag = false;
					if (item != null)
						item.setVisible(true);
					mAdapter = new ScanpleGridAdapter(context, R.layout.header,
							mAirFile, mImageFetcher, TAB_MODE);
					if (isAdded())
						setViewMode(VIEW_MODE);
					if (mAdapter != null && mGridView != null)
						mGridView.setAdapter(mAdapter);
					if (getMenu() != null) {
						MenuItem item = getMenu().findItem(R.id.air_select);
						if (item != null)
							item.setVisible(true);
					}
					// The listener stays registered and recomputes on each layout. For example,
					// width 1080, thumbnail 200 and spacing 10 give 1080 / 210 = 5 columns and a
					// 1080 / 5 - 10 = 206 pixel item height. A zero width skips the update.
					mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									final int numColumns = mGridView.getWidth()
											/ (mImageThumbSize + mImageThumbSpacing);
									if (numColumns > 0) {
										final int columnWidth = (mGridView
												.getWidth() / numColumns)
												- mImageThumbSpacing;
										mAdapter.setItemHeight(columnWidth);
									}
								}
							});
					// Shows the grid, hides the spinner and clears handler_running.
					stopLoadingAnimation();
				}
				break;
			case STATUS_ERROR:
				// Errors are shown only while the fragment is attached, since croutons and
				// resources need the activity.
				if (isAdded()) {
					// A list that cannot be fetched leaves the scanner as unreachable as a failed
					// server check.
					if (msg.arg2 == WHAT_CHECK_SERVER || msg.arg2 == WHAT_GET_AIR_IMAGE
							|| msg.arg2 == WHAT_GET_AIR_DOCUMENT) {
						crouton_intent_flag = CROUTON_INFINITE;
						showCrouton(
								getString(R.string.error_no_scanner),
								getString(R.string.error_open_wifi_settings),
								CROUTON_INFINITE);
						// The grid is hidden after the crouton, because showCrouton made it
						// visible through stopLoadingAnimation.
						mGridView.setVisibility(View.GONE);
					} else if (msg.arg2 == WHAT_VERIFY_ACCOUNT) {
						Log.e(TAG, "WHAT_VERIFY_ACCOUNT");
						if (item != null)
							item.setVisible(false);
						crouton_intent_flag = CROUTON_NORMAL;
						// The account crouton appears only when checkAccount did not authorize. A
						// failure reported by the helper still leaves the grid hidden without a
						// message.
						if (!Utils.AUTHORIZED)
							showCrouton(getString(R.string.error_account),
									getString(R.string.error_open_settings),
									CROUTON_INFINITE);
					}
					// Cleared so that the next start() can run the chain again.
					handler_running = false;
				}
				break;
			}
		}
	};

	/**
	 * Runs on its own thread. It requires an active Wi-Fi link, then opens the scanner URL with a
	 * 600 ms connect timeout. Only HTTP 200 counts as success; every other outcome posts a
	 * WHAT_CHECK_SERVER error.
	 */
	private Runnable runnable_get_server_state = new Runnable() {
		Message m;

		@Override
		public void run() {
			final ConnectivityManager connMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo mWifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWifi.isConnected()) {
				try {
					URL url = new URL(Utils.getScannerUrl());
					HttpURLConnection urlcon = (HttpURLConnection) url
							.openConnection();
					urlcon.setConnectTimeout(600);
					urlcon.connect();
					int code = urlcon.getResponseCode();
					urlcon.disconnect();
					// A non-200 response is reported like a failed connection.
					if (code == 200) {
						Log.i(TAG, "runnable_get_server_state isConnected");
						m = handler.obtainMessage();
						m.arg1 = STATUS_SUCCESS;
						m.arg2 = WHAT_CHECK_SERVER;
						handler.sendMessage(m);
					} else
						throw new IOException("HTTP " + code);
				} catch (IOException e) {
					e.printStackTrace();
					m = handler.obtainMessage();
					m.arg1 = STATUS_ERROR;
					m.arg2 = WHAT_CHECK_SERVER;
					m.obj = e;
					handler.sendMessage(m);
				}
			} else {
				m = handler.obtainMessage();
				m.arg1 = STATUS_ERROR;
				m.arg2 = WHAT_CHECK_SERVER;
				handler.sendMessage(m);
			}
		}
	};

	private Runnable runnable_get_verify_account = new Runnable() {
		Message m;

		@Override
		public void run() {
			// Asks the scanner for verification through ScanpleHelper. A successful reply still
			// fails unless the stored credentials pass checkAccount, and only then is the scanner
			// marked connected.
			ScanpleHelper
					.getVerifyPassword(new ScannerCallback() {
						@Override
						public void onSuccess(String checkString) {
							super.onSuccess(checkString);
							Log.i(TAG,
									"runnable_get_verify_account onSuccess");
							if (checkAccount()) {
								CONNECTED_TO_SCANNER = true;
								m = handler.obtainMessage();
								m.arg1 = STATUS_SUCCESS;
								m.arg2 = WHAT_VERIFY_ACCOUNT;
								handler.sendMessage(m);
							} else {
								m = handler.obtainMessage();
								m.arg1 = STATUS_ERROR;
								m.arg2 = WHAT_VERIFY_ACCOUNT;
								handler.sendMessage(m);
							}
						}

						@Override
						public void onFailure(String sErrorMessage) {
							CONNECTED_TO_SCANNER = false;
							m = handler.obtainMessage();
							super.onFailure(sErrorMessage);
							m.arg1 = STATUS_ERROR;
							m.arg2 = WHAT_VERIFY_ACCOUNT;
							m.obj = sErrorMessage;
							handler.sendMessage(m);
							Log.i(TAG,
									"runnable_get_verify_account onFailure");
						}
					});
		}
	};

	private Runnable runnable_get_air_document = new Runnable() {
		Message m;

		@Override
		public void run() {
			// Fetches the document list and stores it in the Document table. Success posts the
			// final step, which builds and shows the grid.
			ScanpleHelper.getAirScanpleDocument(
					Utils.getScannerUrl() + ":sda1:.xml:Document:Sub",
					new GetScanpleFileListCallback() {
						@Override
						public void onSuccess(
								ArrayList<ScanpleFile> documentList) {
							datasource.addScanpleFiles(documentList, "Document");
							m = handler.obtainMessage();
							m.arg1 = STATUS_SUCCESS;
							m.arg2 = WHAT_GET_AIR_DOCUMENT;
							handler.sendMessage(m);
							Log.i(TAG, "getAirScanpleDocument onSuccess");
						}

						@Override
						public void onFailure(String sErrorMessage) {
							super.onFailure(sErrorMessage);
							m = handler.obtainMessage();
							m.arg1 = STATUS_ERROR;
							m.arg2 = WHAT_GET_AIR_DOCUMENT;
							m.obj = sErrorMessage;
							handler.sendMessage(m);
							Log.i(TAG, "getAirScanpleDocument onFailure");
						}
					});
		}
	};

	private Runnable runnable_get_air_image = new Runnable() {
		Message m;

		@Override
		public void run() {
			// Fetches the image list, stores it in the Image table, reads it back time-sorted into
			// mAirFile, and checks whether this is the same scanner as before.
			ScanpleHelper.getAirScanpleImage(
					Utils.getScannerUrl() + ":sda1:.xml:Picture:Sub",
					new GetScanpleFileListCallback() {
						@Override
						public void onSuccess(ArrayList<ScanpleFile> ImageList) {
							datasource.addScanpleFiles(ImageList, "Image");
							mAirFile = datasource.getAllFiles(0, "Image");
							String current_ssid = Utils.getCurrentSSID(context);
							String scanner_ssid = PreferenceManager
									.getDefaultSharedPreferences(getActivity())
									.getString("ssid", "");
							String scanner_mac_address = PreferenceManager
									.getDefaultSharedPreferences(getActivity())
									.getString("ScannerMacAddress", "");
							// A scanner counts as the same only when both the SSID and the access
							// point BSSID equal the ssid and ScannerMacAddress entries of the
							// default preferences. Otherwise the current values are recorded and
							// the image cache is cleared, so thumbnails cached from another
							// scanner are not reused.
							if (current_ssid.equals(scanner_ssid)
									&& getMacAddress().equals(
											scanner_mac_address)) {
								Log.i(TAG, scanner_ssid
										+ " same scanner,do NOTHING");
							} else {
								updateSSID(current_ssid);
								updateMacAddress();
								mImageFetcher.clearCache();
								Log.i(TAG,
										"his is a different scanner, KILL ALL THE Cache");
							}
							// The scanner record is added for every successful image fetch, same
							// scanner or not.
							datasource.addScannerRecord(current_ssid);
							m = handler.obtainMessage();
							m.arg1 = STATUS_SUCCESS;
							m.arg2 = WHAT_GET_AIR_IMAGE;
							handler.sendMessage(m);
						}

						@Override
						public void onFailure(String sErrorMessage) {
							super.onFailure(sErrorMessage);
							m = handler.obtainMessage();
							m.arg1 = STATUS_ERROR;
							m.arg2 = WHAT_GET_AIR_IMAGE;
							m.obj = sErrorMessage;
							handler.sendMessage(m);
							Log.i(TAG, "getAirScanpleDocument onFailure");
						}
					});
		}
	};

	// =========================== Checker =================================================================================
	public boolean checkAccount() {
		// Compares the username and password in the activity's private preferences with the Utils
		// constants. Both must match; the result is stored in Utils.AUTHORIZED and returned.
		if (activity.getPreferences(Context.MODE_PRIVATE)
				.getString("username", "")
				.equals(Utils.VERIFY_USERNAME)
				&& activity.getPreferences(Context.MODE_PRIVATE)
						.getString("password", "")
						.equals(Utils.VERIFY_USERPWD)) {
			Utils.AUTHORIZED = true;
		} else {
			Utils.AUTHORIZED = false;
		}
		return Utils.AUTHORIZED;
	}

	/**
	 * Writes to the activity's private preferences. commit() writes synchronously.
	 */
	public void updateSSID(String ssid) {
		SharedPreferences.Editor editor = activity.getPreferences(
				Context.MODE_PRIVATE).edit();
		editor.putString("ssid", ssid);
		editor.commit();
	}

	/**
	 * Resets the list and the authorization, then queues the first step. When a chain is already
	 * running, only the resets take effect.
	 */
	private void start() {
		mAirFile = null;
		Utils.AUTHORIZED = false;
		if (crouton != null) {
			Crouton.cancelAllCroutons();
		}
		if (!handler_running) {
			Message m = handler.obtainMessage();
			m.arg1 = STATUS_START;
			m.arg2 = WHAT_CHECK_SERVER;
			handler.sendMessage(m);
			handler_running = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_grid_fragment, container,
				false);
		findViews(v);
		setUpListeners();
		// The grid stays hidden behind the spinner until the chain finishes or fails.
		mGridView.setVisibility(View.GONE);

		// Receives the grid's touch events through onTouch and moves the bottom bar as the user
		// scrolls.
		gesture = new GestureDetector(getSherlockActivity(),
				new GestureDetector.OnGestureListener() {
					// Records which way this detector last moved the bar, so each scroll direction
					// toggles it only once.
					boolean flag = true;

					@Override
					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Acts only when the list is not empty, the grid can still scroll
						// downward, the adapter is not in merge mode and no action mode is open.
						if ((!isFileEmpty && ViewCompat.canScrollVertically(
								mGridView, 1))
								&& !mAdapter.getMergeMode() && !isActionMode) {
							// distanceY is the previous Y minus the current Y, so a positive value
							// means the finger moved up. Moving up by at least 0.9 px hides the
							// bar, and moving down by more than 1 px shows it.
							if (distanceY >= 0.9) {
								if (button_mode.isShown() && flag) {
									flag = false;
									toggleBottomBar();
								}
							} else if (distanceY < -1f) {
								if (!button_mode.isShown() && !flag) {
									flag = true;
									toggleBottomBar();
								}
							}
						}
						return false;
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent arg0) {
						return false;
					}
				});
		gesture.setIsLongpressEnabled(false);
		return v;
	}

	/**
	 * Hiding slides the bar 100 px down over 152 ms, and AnimListener sets it GONE at the end.
	 * Showing sets it VISIBLE first, because an invisible view would not show the slide back up
	 * from 100 px.
	 */
	private void toggleBottomBar() {
		if (button_mode.isShown()) {
			AnimListener listener = new AnimListener();
			TranslateAnimation myAnimation_Trans = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 100);
			myAnimation_Trans.setAnimationListener(listener);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(myAnimation_Trans);
			animationSet.setDuration(152);
			button_mode.startAnimation(animationSet);
			animFlag = false;
		} else {
			button_mode.setVisibility(View.VISIBLE);
			TranslateAnimation myAnimation_Trans = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0);
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(myAnimation_Trans);
			animationSet.setDuration(152);
			button_mode.startAnimation(animationSet);
			animFlag = true;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a new attachment can start the chain again.
		handler_running = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		inflater.inflate(R.menu.air_grid_menu, menu);
		// The merge item is always hidden in this fragment.
		menu.findItem(R.id.air_merge).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.air_refresh:
			// A refresh is ignored while the spinner is showing, that is, while a chain is still
			// loading.
			if (!loading.isShown())
				refresh();
			break;
		case R.id.air_select:
			if (mAirFile != null && CONNECTED_TO_SCANNER) {
				// Action mode needs a verified connection and at least one file.
				if (mAirFile.size() > 0)
					getSherlockActivity().startActionMode(mActionModeCallback);
				else
					Toast.makeText(getActivity(), getString(R.string.no_file),
							Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getActivity(), getString(R.string.no_file),
						Toast.LENGTH_SHORT).show();
			break;
		case R.id.air_sort:
			showSortDialog();
			break;
		case R.id.air_settings:
			Intent intent = new Intent();
			intent.setClass(context, SettingActivity.class);
			startActivityForResult(intent, REQUEST_SCANPLE_SETTINGS);
			break;
		case R.id.air_wifi:
			// Request code 1 makes onActivityResult restart the chain once the user returns from
			// the picker.
			startActivityForResult(new Intent(
					WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
			break;
		case R.id.air_help:
			final HelpInfoFragment alert = HelpInfoFragment.newInstance(
					getString(R.string.air_help_title),
					getString(R.string.air_help_info) + "\nVersion : "
							+ getString(R.string.version));
			alert.show(getFragmentManager(), "dialog");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(16)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long arg3) {
		// Files with a JPG extension, compared without case, open in the detail viewer with their
		// position and the list size. Other files are downloaded and opened as PDF. In action mode
		// either kind only toggles its check.
		if (position >= 0) {
			if (mAirFile.get(position).getExt().equalsIgnoreCase("JPG")) {
				Intent i = new Intent(context, ImageDetailActivity.class);
				if (mAirFile != null) {
					if (!isActionMode) {
						i.putExtra("extra_image", position);
						i.putExtra("AIR", true);
						i.putExtra("AIR_LIST_SIZE", mAirFile.size());
						startActivityForResult(i, REQUEST_DETAIL);
					} else {
						if (!mAirFile.get(position).getCheckState())
							mAirFile.get(position).setCheckState(true);
						else
							mAirFile.get(position).setCheckState(false);
						// With nothing left checked the title falls back to the plain select
						// prompt rather than "0" chosen.
						int selected_items = ScanpleHelper.getSelectedArray(
								mAirFile).size();
						if (selected_items > 0)
							mMode.setTitle(selected_items
									+ getString(R.string.action_mode_item_chosen));
						else
							mMode.setTitle(getString(R.string.select_image));
						mAdapter.notifyDataSetChanged();

					}
				}
			} else {
				if (!isActionMode) {
					DownloadPDFTask task = new DownloadPDFTask();
					String download_item = mAirFile.get(position).getPath();
					task.execute(download_item);
				} else {
					if (!mAirFile.get(position).getCheckState())
						mAirFile.get(position).setCheckState(true);
					else
						mAirFile.get(position).setCheckState(false);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View arg1,
			int position, long arg3) {
		// A long press outside action mode checks the pressed item and opens the mode. Inside the
		// mode it toggles the item. The title uses the mMode stored by onCreateActionMode.
		if (!isActionMode) {
			mAirFile.get(position).setCheckState(true);
			getSherlockActivity().startActionMode(mActionModeCallback);
		} else {
			if (!mAirFile.get(position).getCheckState())
				mAirFile.get(position).setCheckState(true);
			else
				mAirFile.get(position).setCheckState(false);
		}
		mMode.setTitle(ScanpleHelper.getSelectedArray(mAirFile).size()
				+ getString(R.string.action_mode_item_chosen));
		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Stops the spinner, which shows the grid, and inflates the error layout. A tap on the crouton
	 * goes to onClick. An infinite error crouton also marks the scanner as disconnected.
	 */
	private void showCrouton(String title, String message, int mode) {
		if (isAdded()) {
			stopLoadingAnimation();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.crouton_error, null);
			TextView crouton_title = (TextView) view
					.findViewById(R.id.crouton_title);
			TextView crouton_message = (TextView) view
					.findViewById(R.id.crouton_message);
			view.setOnClickListener(this);
			crouton_title.setText(title);
			crouton_message.setText(message);
			crouton = Crouton.make(activity, view);
			switch (mode) {
			case CROUTON_INFINITE:
				// DURATION_INFINITE keeps the crouton until it is tapped. An endless error also
				// marks the scanner as disconnected.
				crouton.setConfiguration(
						new Configuration.Builder()
								.setDuration(Configuration.DURATION_INFINITE)
								.build()).show();
				CONNECTED_TO_SCANNER = false;
				break;
			case CROUTON_NORMAL:
				crouton.show();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only crouton views use this listener. A tap acts on crouton_intent_flag as set by
		// whichever code showed the crouton last.
		if (crouton != null) {
			Crouton.hide(crouton);
			if (crouton_intent_flag == CROUTON_INFINITE) {
				startActivityForResult(new Intent(
						WifiManager.ACTION_PICK_WIFI_NETWORK), 1);
			} else if (crouton_intent_flag == CROUTON_NORMAL) {
				Intent intent = new Intent();
				intent.setClass(context, SettingActivity.class);
				startActivityForResult(intent, REQUEST_SCANPLE_SETTINGS);
			}
			crouton = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 is the Wi-Fi picker, which always restarts the chain. Returning from settings
		// restarts it only when no scanner is connected.
		switch (requestCode) {
		case 1:
			start();
			break;
		case REQUEST_SCANPLE_SETTINGS:
			if (!CONNECTED_TO_SCANNER) {
				mGridView.setVisibility(View.GONE);
				crouton_active_flag = true;
				start();
			}
			break;
		case REQUEST_DETAIL:
			// After the detail screen, an empty list shows an info crouton and hides the grid. In
			// either case the adapter is refreshed.
			if (mAirFile.size() > 0)
				isFileEmpty = false;
			else {
				showInfoCrouton(getString(R.string.no_file),
						getString(R.string.add_from_scanner),
						CROUTON_INFINITE);
				isFileEmpty = true;
				mGridView.setVisibility(View.GONE);
			}
			updateAdapter();
			break;
		}
	}

	/**
	 * An existing file counts as already downloaded and is never fetched again. The method returns
	 * false on any I/O error, and removes what a broken transfer wrote.
	 */
	public boolean downloadUrlToStream(String urlString, File file) {
		if (file.exists())
			return true;
		else {
			ImageFetcher.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			BufferedInputStream in = null;
			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream(),
						8192);
				out = new BufferedOutputStream(new FileOutputStream(file),
						8192);
				// Copies one byte per call. The 8192-byte buffers keep the reads and writes
				// underneath in blocks.
				int data = in.read();
				while (data != -1) {
					out.write(data);
					data = in.read();
				}
				return true;
			} catch (final IOException e) {
				// A partial file has to go, since the exists() check above would otherwise treat
				// it as complete on the next call.
				file.delete();
				return false;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
				// Close errors are ignored. The result was already decided in try or catch.
				try {
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels all croutons and drops every pending handler message and callback.
		// removeCallbacksAndMessages(null) clears the whole queue.
		Crouton.cancelAllCroutons();
		handler.removeCallbacks(runnable_get_air_document);
		handler.removeCallbacks(runnable_get_air_image);
		handler.removeCallbacks(runnable_get_server_state);
		handler.removeCallbacks(runnable_get_verify_account);
		handler.removeMessages(WHAT_CHECK_SERVER);
		handler.removeMessages(WHAT_GET_AIR_DOCUMENT);
		handler.removeMessages(WHAT_GET_AIR_IMAGE);
		handler.removeMessages(WHAT_VERIFY_ACCOUNT);
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// For the two tab buttons, ACTION_DOWN paints one button with the pressed colour, and
		// ACTION_UP calls setViewMode for the button's tab, which repaints both buttons. Other
		// views, the grid here, pass events to the gesture detector.
		switch (v.getId()) {
		case R.id.image_view:
			if (VIEW_MODE == 0) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDocument.setBackgroundColor(getResources().getColor(
							R.color.bottom_press));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(0);
					return true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mImage.setBackgroundColor(getResources().getColor(
							R.color.bottom_press));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(0);
					return true;
				}
			}
			break;
		case R.id.document_view:
			if (VIEW_MODE == 1) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mImage.setBackgroundColor(getResources().getColor(
							R.color.bottom_press));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(1);
					return true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDocument.setBackgroundColor(getResources().getColor(
							R.color.bottom_press));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setViewMode(1);
					return true;
				}
			}
			break;
		default:
			return gesture.onTouchEvent(event);
		}
		return false;
	}

	/**
	 * Reloads the list for the chosen tab, sorted with order 0 when the gridview_sort preference
	 * equals the sort-by-time string and with order 1 otherwise. Any open action mode is ended
	 * first.
	 */
	private void setViewMode(int viewMode) {
		switch (viewMode) {
		case 0:
			if (activity.getPreferences(Context.MODE_PRIVATE)
					.getString("gridview_sort", "")
					.equals(getString(R.string.sort_by_time)))
				mAirFile = datasource.getAllFiles(0, "Image");
			else
				mAirFile = datasource.getAllFiles(1, "Image");
			if (mMode != null)
				mMode.finish();
			mImage.setBackgroundColor(getResources().getColor(
					R.color.bottom_selected));
			mImage.setTextColor(getResources().getColor(
					R.color.bottom_deselected));
			mDocument.setBackgroundColor(getResources().getColor(
					R.color.bottom_deselected));
			mDocument.setTextColor(getResources().getColor(
					R.color.bottom_selected));
			VIEW_MODE = 0;
			break;
		case 1:
			if (activity.getPreferences(Context.MODE_PRIVATE)
					.getString("gridview_sort", "")
					.equals(getString(R.string.sort_by_time)))
				mAirFile = datasource.getAllFiles(0, "Document");
			else
				mAirFile = datasource.getAllFiles(1, "Document");
			if (mMode != null)
				mMode.finish();
			mDocument.setBackgroundColor(getResources().getColor(
					R.color.bottom_selected));
			mDocument.setTextColor(getResources().getColor(
					R.color.bottom_deselected));
			mImage.setBackgroundColor(getResources().getColor(
					R.color.bottom_deselected));
			mImage.setTextColor(getResources().getColor(
					R.color.bottom_selected));
			VIEW_MODE = 1;
			break;
		}
		// An empty tab shows an info crouton only when the account is authorized, and stores flag
		// 2, so a tap opens nothing. A later non-empty tab then cancels croutons only when the
		// flag is above CROUTON_NORMAL, which leaves error croutons alone.
		if (mAirFile.size() == 0) {
			if (Utils.AUTHORIZED) {
				crouton_intent_flag = CROUTON_NORMAL + 1;
				showInfoCrouton(getString(R.string.no_file),
						getString(R.string.scanner_empty),
						CROUTON_INFINITE);
			}
			isFileEmpty = true;
		} else {
			isFileEmpty = false;
			Log.e(TAG, "crouton_intent_flag = " + crouton_intent_flag);
			if (crouton_intent_flag > CROUTON_NORMAL)
				Crouton.cancelAllCroutons();
		}
		updateAdapter();
		// animFlag is reset after each switch.
		animFlag = true;
	}

	@Override
	public void onFinishEditDialog(String inputText) {

	}

	/**
	 * Attached only to the hide animation. It sets the bar GONE at the end, so isShown() is false
	 * afterwards and the next toggle shows it.
	 */
	public class AnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation arg0) {
			button_mode.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}

	/**
	 * Must run before findViews, which loads the spinner animation with the activity set here.
	 * onCreate guarantees that order.
	 */
	private void setUpMemoryCache() {
		activity = getSherlockActivity();
		context = getSherlockActivity().getApplicationContext();
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		mImageFetcher = ((StartUpActivity) getSherlockActivity())
				.getImageFetcher();
	}

	private void setUpListeners() {
		mImage.setOnTouchListener(this);
		mDocument.setOnTouchListener(this);
		((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnTouchListener(this);
		// Image loading pauses during a fling and resumes in any other scroll state.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					mImageFetcher.setPauseWork(true);
				else
					mImageFetcher.setPauseWork(false);
			}

			@Override
			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	private void findViews(View v) {
		mGridView = (GridView) v.findViewById(R.id.gridView);
		mImage = (Button) v.findViewById(R.id.image_view);
		loading = (ImageView) v.findViewById(R.id.loading);
		// The spinner starts turning as soon as the view is created.
		loading.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.rotate));
		mDocument = (Button) v.findViewById(R.id.document_view);
		button_mode = (LinearLayout) v.findViewById(R.id.button_mode);
	}

	/**
	 * Gives the adapter the current list and mode, recounts the headers and resizes
	 * isSectionSelected to match, all false. A null adapter, before the first chain completes,
	 * skips everything.
	 */
	private void updateAdapter() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetInvalidated();
			mAdapter.setViewMode(VIEW_MODE);
			mAdapter.setDataSource(mAirFile);
			mAdapter.countHeaders();
			isSectionSelected = new boolean[mAdapter.getNumHeaders()];
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Like showCrouton but with the info layout and without touching CONNECTED_TO_SCANNER. The
	 * view's id is set to the layout's id.
	 */
	private void showInfoCrouton(String title, String message, int mode) {
		if (isAdded()) {
			stopLoadingAnimation();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.crouton_info, null);
			view.setId(R.layout.crouton_info);
			TextView crouton_title = (TextView) view
					.findViewById(R.id.crouton_title);
			TextView crouton_message = (TextView) view
					.findViewById(R.id.crouton_message);
			view.setOnClickListener(this);
			crouton_title.setText(title);
			crouton_message.setText(message);
			crouton = Crouton.make(activity, view);
			switch (mode) {
			case CROUTON_INFINITE:
				crouton.setConfiguration(
						new Configuration.Builder()
								.setDuration(Configuration.DURATION_INFINITE)
								.build()).show();
				break;
			case CROUTON_NORMAL:
				crouton.show();
				break;
			}
		}
	}

	/**
	 * Hands the selected paths to MultiDownloadService under the downloadFiles extra. It returns
	 * true only when at least one path was sent. A null list returns false without a toast.
	 */
	private boolean downloadFiles() {
		boolean result = false;
		if (mAirFile != null) {
			String[] download_list = ScanpleHelper.getSelectedArray(mAirFile)
					.toArray(
							new String[ScanpleHelper.getSelectedArray(mAirFile)
									.size()]);
			if (download_list.length > 0) {
				Intent intent = new Intent(context, MultiDownloadService.class);
				intent.putExtra("downloadFiles", download_list);
				context.startService(intent);
				result = true;
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_file),
						Toast.LENGTH_SHORT).show();
				ScanpleHelper.clearSelected(mAirFile);
			}
		}
		return result;
	}

	public void showSortDialog() {
		// Shows the sort dialog. The grid reflects a changed order when setViewMode next reloads
		// the list.
		DialogFragment newFragment = SortDialogFragment.newInstance(0);
		newFragment.show(getFragmentManager(), "sort_dialog");
	}

	/**
	 * Clears the connection and authorization flags and shows the spinner before starting a new
	 * chain.
	 */
	public void refresh() {
		mGridView.invalidate();
		startLoadingAnimation();
		crouton_active_flag = true;
		CONNECTED_TO_SCANNER = false;
		Utils.AUTHORIZED = false;
		start();
	}

	private void startLoadingAnimation() {
		if (mGridView != null)
			mGridView.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.rotate));
	}

	private void stopLoadingAnimation() {
		mGridView.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		loading.clearAnimation();
		// Clears handler_running, so every path that stops the spinner also allows a new start().
		handler_running = false;
	}

	/**
	 * Downloads each URL into the Scanple folder of external storage, collects file URIs and then
	 * offers them all through a share chooser of type image/jpeg.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Integer> {
		int mProgress = 1;
		int noOfURLs;
		File file;
		ArrayList<Uri> files = new ArrayList<Uri>();

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getString(R.string.downloading));
			progressDialog.setMessage(getString(R.string.downloading_info));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(1);
			progressDialog.setIcon(android.R.drawable.ic_menu_save);
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// mProgress starts at 1, is published before each download and rises to at most the
			// URL count. For 3 URLs it publishes 1, 2 and 3 and returns 3.
			noOfURLs = urls.length;
			for (String url : urls) {
				// The file name is the last '/'-separated segment, so "dir/scan01.jpg" becomes
				// "scan01.jpg". Two URLs with the same last segment share one file, and the second
				// counts as already downloaded.
				file = new File(Environment.getExternalStorageDirectory()
						+ "/Scanple", url.split("/")[url.split("/").length - 1]);
				files.add(Uri.fromFile(file));
				publishProgress(mProgress);
				downloadUrlToStream(url, file);
				if (mProgress < noOfURLs)
					mProgress++;
			}
			return mProgress;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setMax(noOfURLs);
			progressDialog.setProgress(progress[0]);
			// The message reads the field mProgress at update time, which may already be ahead of
			// the published value.
			progressDialog.setMessage(getString(R.string.downloading) + " "
					+ mProgress + "/" + noOfURLs);
		}

		@Override
		protected void onPostExecute(Integer rowItems) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(getActivity(),
					getString(R.string.download_finish), Toast.LENGTH_SHORT)
					.show();
			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, files);
			startActivity(Intent.createChooser(share,
					getString(R.string.header_click_item_share)));
		}
	}

	/**
	 * Downloads to the same folder as the image task, then opens the file in a PDF viewer. When no
	 * app handles PDFs or the file is missing, it shows a toast and opens a store listing instead.
	 */
	private class DownloadPDFTask extends AsyncTask<String, Integer, Integer> {
		int mProgress = 1;
		File file;

		public DownloadPDFTask() {
		}

		@Override
		protected Integer doInBackground(String... urls) {
			Log.e("Download", "doInBackground");
			for (String url : urls) {
				file = new File(Environment.getExternalStorageDirectory()
						+ "/Scanple", url.split("/")[url.split("/").length - 1]);
				publishProgress(mProgress);
				downloadUrlToStream(url, file);
			}
			return mProgress;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer rowItems) {
			// Skips opening if an action mode started while the download ran.
			if (!isActionMode) {
				PackageManager packageManager = getSherlockActivity()
						.getPackageManager();
				Intent testIntent = new Intent(Intent.ACTION_VIEW);
				testIntent.setType("application/pdf");
				List<?> list = packageManager.queryIntentActivities(testIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// file is the last one downloaded, which is the only one, since onItemClick passes
				// a single path.
				if (list.size() > 0 && file.isFile()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "application/pdf");
					startActivity(intent);
				} else {
					Uri uri = Uri.parse("market://details?id="
							+ "com.adobe.reader");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					Toast.makeText(getActivity(),
							getString(R.string.no_pdf_app), Toast.LENGTH_SHORT)
							.show();
					startActivity(it);
				}
			}
		}
	}

	/**
	 * Returns the BSSID of the current Wi-Fi connection, the value compared with
	 * ScannerMacAddress.
	 */
	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getBSSID();
	}

	public void updateMacAddress() {
		SharedPreferences.Editor editor = activity.getPreferences(
				Context.MODE_PRIVATE).edit();
		// Stored in the activity's private preferences and committed synchronously.
		editor.putString("ScannerMacAddress", getMacAddress());
		editor.commit();
	}
}
