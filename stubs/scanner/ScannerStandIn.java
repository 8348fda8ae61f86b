/*
 * Stand-in for the Wi-Fi scanner (a device, not rebuilt): a small HTTP server on 127.0.0.1 over a
 * folder holding Picture/ and Document/ (subfolders included). It answers what ScanpleHelper and
 * AirImageGridFragment ask: the base page, the listings (/:sda1:.xml:<Folder>[:Sub]) computed from
 * the folder, the files' bytes under /sda1/, the account (/account, held in memory, set from the
 * request's username and password) and the firmware string it was started with.
 *
 * Run: java scanner.ScannerStandIn <folder> <port> <username> <password> <firmware>
 */
package scanner;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScannerStandIn extends NanoHTTPD {
	private final File root;
	private final String firmware;
	private String username, password;

	public ScannerStandIn(File root, int port, String username,
			String password, String firmware) {
		super("127.0.0.1", port);
		this.root = root;
		this.username = username;
		this.password = password;
		this.firmware = firmware;
	}

	public synchronized String getAccount() {
		return "username=" + username + "\npassword=" + password + "\n";
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (uri.equals("/"))
				return newFixedLengthResponse("<html><body>Scanner</body></html>");
			if (uri.equals("/firmware"))
				return newFixedLengthResponse(Response.Status.OK,
						MIME_PLAINTEXT, firmware);
			if (uri.equals("/account")) {
				Map<String, String> parms = session.getParms();
				synchronized (this) {
					if (parms.containsKey("username")) {
						username = parms.get("username");
						password = parms.containsKey("password") ? parms
								.get("password") : "";
					}
				}
				return newFixedLengthResponse(Response.Status.OK,
						MIME_PLAINTEXT, getAccount());
			}
			if (uri.startsWith("/:")) {
				// /:sda1:.xml:Picture:Sub lists Picture/ with its subfolders
				String[] parts = uri.split(":");
				return newFixedLengthResponse(Response.Status.OK, "text/xml",
						listing(parts[3], parts.length > 4
								&& parts[4].equals("Sub")));
			}
			if (uri.startsWith("/sda1/")) {
				File file = new File(root, uri.substring("/sda1/".length()));
				if (file.isFile() && !uri.contains(".."))
					return newFixedLengthResponse(Response.Status.OK,
							getMimeTypeForFile(uri), new FileInputStream(
									file), file.length());
			}
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
					MIME_PLAINTEXT, e.toString());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND,
				MIME_PLAINTEXT, "Not found");
	}

	private String listing(String folder, boolean sub) {
		List<String> paths = new ArrayList<String>();
		collect(new File(root, folder), folder, sub, paths);
		Collections.sort(paths);
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		StringBuilder xml = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
		for (String path : paths) {
			File file = new File(root, path);
			xml.append("<file name=\"").append(escape(file.getName()))
					.append("\" path=\"/sda1/").append(escape(path))
					.append("\" size=\"").append(file.length())
					.append("\" time=\"")
					.append(day.format(new Date(file.lastModified())))
					.append("\"/>\n");
		}
		return xml.append("</list>\n").toString();
	}

	private void collect(File dir, String relative, boolean sub,
			List<String> paths) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile())
				paths.add(relative + "/" + file.getName());
			else if (sub)
				collect(file, relative + "/" + file.getName(), true, paths);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException,
			InterruptedException {
		ScannerStandIn scanner = new ScannerStandIn(new File(args[0]),
				Integer.parseInt(args[1]), args[2], args[3], args[4]);
		scanner.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		System.out.println("Scanner stand-in on http://127.0.0.1:"
				+ args[1] + "/");
		Thread.currentThread().join();
	}
}
