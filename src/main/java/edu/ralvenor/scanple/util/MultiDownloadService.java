/*
 * Started service that downloads a list of URLs into the scan folder, shows progress in a
 * notification, then uploads local scans and edits to a linked Dropbox account. A Handler created
 * on the service's thread drives each step: arg1 holds the status and what names the job. A
 * STATUS_START message spawns a worker thread; the download worker posts STATUS_SUCCESS after each
 * URL and STATUS_FINISH at the end, and that finish starts the upload. mProgress and downloadFiles
 * are shared between worker threads and the handler, and downloadFiles must be set from the intent
 * before start().
 */
package edu.ralvenor.scanple.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.ui.StartUpActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MultiDownloadService extends Service {
	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	/**
	 * One notification ID is reused, so each update replaces the previous progress notification.
	 */
	public static final int NOTIFICATION_ID = 404;
	public static final int WHAT_DOWNLOAD = 101, WHAT_PUSH_DROPBOX = 102;
	public static final int STATUS_START = 100, STATUS_SUCCESS = 200,
			STATUS_ERROR = 400, STATUS_FINISH = 500;
	private String[] downloadFiles;
	/**
	 * Count of URLs that downloaded or already existed; incremented by the worker and read by the
	 * handler.
	 */
	int mProgress;
	private DbxAccountManager mDbxAcctMgr;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dispatches on the status in arg1 first, then on the job in what.
			switch (msg.arg1) {
			case STATUS_START:
				if (msg.what == WHAT_DOWNLOAD) {
					new Thread(runnable_download).start();
				} else if (msg.what == WHAT_PUSH_DROPBOX) {
					new Thread(runnable_push_dropbox).start();
				}

				break;
			case STATUS_FINISH:
				if (msg.what == WHAT_DOWNLOAD) {
					// Example: 5 URLs with 4 successes leaves mProgress at 4, not 5, so
					// download_failed is shown.
					int result = mProgress == downloadFiles.length ? R.string.download_finish
							: R.string.download_failed;
					builder.setContentText(getString(result))
							.setContentInfo("")
							.setSmallIcon(R.drawable.ic_menu_ok)
							.setOngoing(false);
					manager.notify(NOTIFICATION_ID, builder.build());
					// The upload step starts only after the download result has been reported.
					Message m = handler.obtainMessage();
					m.arg1 = STATUS_START;
					m.what = WHAT_PUSH_DROPBOX;
					handler.sendMessage(m);
					Toast.makeText(getApplicationContext(),
							getString(result),
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == WHAT_PUSH_DROPBOX) { /* Finish upload */
				
				}
				break;
			case STATUS_SUCCESS:
				// The bar max is the URL count and the fill is the success count, e.g. "3/5"; this
				// runs after every URL, including failed ones.
				builder.setProgress(downloadFiles.length, mProgress, false)
						.setContentInfo(mProgress + "/" + downloadFiles.length)
						.setContentText(getString(R.string.downloading));
				manager.notify(NOTIFICATION_ID, builder.build());
				break;
			case STATUS_ERROR:
				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Any exception here, such as a null intent on a sticky restart, stops the service.
			mDbxAcctMgr = DbxAccountManager.getInstance(
					getApplicationContext(), "YOUR_DROPBOX_APP_KEY",
					"YOUR_DROPBOX_APP_SECRET");
			downloadFiles = intent.getStringArrayExtra("downloadFiles");
			start();
		} catch (Exception e) {
			stopSelf();
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	private void start() {
		// addNotification resets mProgress and creates builder, which the handler uses, so it must
		// run before the start message.
		addNotification();

		Message m = handler.obtainMessage();
		m.arg1 = STATUS_START;
		m.what = WHAT_DOWNLOAD;
		handler.sendMessage(m);
	}

	private Runnable runnable_download = new Runnable() {

		@Override
		public void run() {
			Message m;
			for (String url : downloadFiles) {
				// The local name is the last "/" segment of the URL, e.g. ".../scans/page1.jpg"
				// becomes "page1.jpg".
				File file = new File(Utils.SCANPLE_FOLDER, url.split("/")[url
						.split("/").length - 1]);
				// Only files that arrived advance the progress count.
				if (downloadUrlToStream(url, file))
					mProgress++;
				m = handler.obtainMessage();
				m.arg1 = STATUS_SUCCESS;
				handler.sendMessage(m);
			}
			// Posted once after all URLs, whether or not any succeeded.
			m = handler.obtainMessage();
			m.arg1 = STATUS_FINISH;
			m.what = WHAT_DOWNLOAD;
			handler.sendMessage(m);
		}

	};

	private Runnable runnable_push_dropbox = new Runnable() {
		@Override
		public void run() {
			// The finish message is posted even when no account is linked.
			if (mDbxAcctMgr.hasLinkedAccount())
				syncImage();
			Message m = handler.obtainMessage();

			m.arg1 = STATUS_FINISH;
			m.what = WHAT_PUSH_DROPBOX;

			handler.sendMessage(m);
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean downloadUrlToStream(String urlString, File file) {

		// A file that already exists counts as downloaded and is not fetched again; a broken
		// transfer removes what it wrote, so the next run fetches it again.
		if (file.exists())
			return true;
		// Called before any connection is opened.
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

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			return true;
		} catch (final IOException e) {
			file.delete();
			return false;
		} finally {
			// The connection is always disconnected; errors while closing the streams are ignored.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
	}

	private void addNotification() {
		// Progress starts from zero for each new batch; ongoing keeps the notification from being
		// dismissed until the finish step clears it.
		mProgress = 0;
		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.ic_popup_sync)
				.setContentTitle("IRIS")
				.setProgress(downloadFiles.length, 0, false)
				.setTicker("Downloding").setOngoing(true);

		// Tapping the notification opens StartUpActivity.
		Intent notificationIntent = new Intent(MultiDownloadService.this,
				StartUpActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				MultiDownloadService.this, 0, notificationIntent, 0);
		builder.setContentIntent(contentIntent);
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Uploads every image in the scan and edit folders under its bare file name; failures are
	 * printed per file and the loop continues.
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
									DbxFile testFile = dbxFs
											.create(new DbxPath(obj.get(i)
													.getName()));
									try {
										testFile.writeFromExistingFile(new File(obj
												.get(i).getPath()), false);
									} finally {
										// Released in finally even when the write throws.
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
}
