/*
 * Fetches text and file listings from the scanner over HTTP and lists image files in local
 * folders. Each scanner call starts a new thread that runs read(), parses the reply and hands the
 * result to its callback through mainHandler, so those callbacks always run on the main thread.
 * Account replies also set the Utils account fields before the callback runs. Local listing and
 * the selection helpers run on the calling thread.
 */
package edu.ralvenor.scanple.libs;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.ui.ImageDetailActivity;
import edu.ralvenor.scanple.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Talks to the scanner over HTTP and lists local scans. Scanner calls run on a thread of their own
 * and answer their callback on the main thread.
 */
public class ScanpleHelper {
	/**
	 * Bound to the main looper, so posts from worker threads land on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(
			Looper.getMainLooper());

	/**
	 * Reads the scanner's account into Utils.VERIFY_USERNAME and Utils.VERIFY_USERPWD.
	 */
	public static void getVerifyPassword(final ScannerCallback callback) {
		request(Utils.getScannerUrl() + "account", callback, true);
	}

	/**
	 * Sets the scanner's account; the answer is the account the scanner then holds.
	 */
	public static void setAccount(String username, String password,
			ScannerCallback callback) {
		try {
			request(Utils.getScannerUrl() + "account?username="
					+ URLEncoder.encode(username, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8"), callback, true);
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException; this failure answers on the calling
			// thread, unlike the threaded answers of request.
			callback.onFailure(e.toString());
		}
	}

	public static void getFirmware(ScannerCallback callback) {
		request(Utils.getScannerUrl() + "firmware", callback, false);
	}

	public static void getAirScanpleImage(String url,
			GetScanpleFileListCallback callback) {
		getFileList(url, callback);
	}

	public static void getAirScanpleDocument(String url,
			GetScanpleFileListCallback callback) {
		getFileList(url, callback);
	}

	private static void request(final String url,
			final ScannerCallback callback, final boolean isAccount) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// trim drops trailing newlines before the text reaches readAccount and the
					// callback.
					final String text = read(url).trim();
					// Utils is written on this worker thread before the post, so the callback
					// already sees the new account values.
					if (isAccount)
						readAccount(text);
					post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(text);
						}
					});
				} catch (final IOException e) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e.toString());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The account page holds one "key=value" line each for username and password.
	 */
	static void readAccount(String text) {
		String username = "", password = "";
		// Lines without either key are skipped and a key met twice keeps its last value. A missing
		// key leaves an empty string: a reply with only a username line clears the stored
		// password.
		for (String line : text.split("\n")) {
			if (line.startsWith("username="))
				username = line.substring("username=".length()).trim();
			else if (line.startsWith("password="))
				password = line.substring("password=".length()).trim();
		}
		Utils.VERIFY_USERNAME = username;
		Utils.VERIFY_USERPWD = password;
	}

	/**
	 * A listing is XML with one file element a scan: its path on the scanner, name, size in bytes
	 * and day (yyyyMMdd). Each becomes a ScanpleFile whose path is its download URL.
	 */
	private static void getFileList(final String url,
			final GetScanpleFileListCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure, whether a bad URL, a reply other than 200 or a malformed file
					// element, lands in onFailure, so one bad element fails the whole list.
					final ArrayList<ScanpleFile> files = parseList(new URL(url),
							read(url));
					post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(files);
						}
					});
				} catch (final Exception e) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e.toString());
						}
					});
				}
			}
		}).start();
	}

	static ArrayList<ScanpleFile> parseList(URL base, String xml)
			throws Exception {
		ArrayList<ScanpleFile> files = new ArrayList<ScanpleFile>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event == XmlPullParser.START_TAG
					&& parser.getName().equals("file")) {
				ScanpleFile file = new ScanpleFile();
				// The path attribute is resolved against the listing's URL: a relative value is
				// taken from the listing's folder, and a value starting with / from the host's
				// root.
				String path = new URL(base, parser.getAttributeValue(null,
						"path")).toString();
				file.setName(parser.getAttributeValue(null, "name"));
				file.setPath(path);
				file.setThumbnail(path);
				file.setSize(Long.parseLong(parser.getAttributeValue(null,
						"size")));
				// A missing size or time attribute throws NumberFormatException, which getFileList
				// reports as a failure.
				file.setTime(Integer.parseInt(parser.getAttributeValue(null,
						"time")));
				files.add(file);
			}
		}
		return files;
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		// 3 s to connect and 10 s between reads; a timeout surfaces as an IOException.
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(10000);
		try {
			// Any code other than 200, including other 2xx codes, becomes an IOException such as
			// "HTTP 404".
			if (connection.getResponseCode() != 200)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageDetailActivity.copyStream(in, out);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Lists the images (JPG, JPEG, PNG) directly inside each folder and answers at once, on the
	 * calling thread. A missing folder adds nothing.
	 */
	public static void getLocalScanpleImage(String[] folders,
			GetScanpleFileListCallback callback) {
		ArrayList<ScanpleFile> files = new ArrayList<ScanpleFile>();
		for (String folder : folders) {
			// listFiles gives null for a missing path, a plain file or a read error, and that
			// folder is then skipped.
			File[] list = new File(folder).listFiles();
			if (list == null)
				continue;
			for (File f : list) {
				// Lowercased only for the test, so SCAN.JPG matches while the stored name keeps
				// its case.
				String name = f.getName().toLowerCase();
				if (f.isFile()
						&& (name.endsWith(".jpg") || name.endsWith(".jpeg") || name
								.endsWith(".png"))) {
					ScanpleFile file = new ScanpleFile();
					file.setName(f.getName());
					file.setPath(f.getPath());
					file.setThumbnail(f.getPath());
					file.setSize(f.length());
					file.setTime(ScanpleFile.toDay(f.lastModified()));
					files.add(file);
				}
			}
		}
		// Runs synchronously, so a caller can use the list as soon as this returns; the order is
		// whatever listFiles gave.
		callback.onSuccess(files);
	}

	/**
	 * The paths of the checked files, in list order.
	 */
	public static ArrayList<String> getSelectedArray(
			ArrayList<ScanpleFile> files) {
		ArrayList<String> selected = new ArrayList<String>();
		for (ScanpleFile file : files)
			if (file.getCheckState())
				selected.add(file.getPath());
		return selected;
	}

	public static void clearSelected(ArrayList<ScanpleFile> files) {
		for (ScanpleFile file : files)
			file.setCheckState(false);
	}
}
