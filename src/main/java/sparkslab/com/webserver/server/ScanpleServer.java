/*
 * Extends NanoHTTPD to answer every request, whatever its path, with the file at the index last
 * given to setPosition. position is volatile because the viewer moves it while the server's
 * threads read it.
 */
package sparkslab.com.webserver.server;

import android.content.Context;

import edu.ralvenor.scanple.models.ScanpleFile;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves the image shown in the viewer over HTTP on port 8080: any request gets the bytes of the
 * file at the current position.
 */
public class ScanpleServer extends NanoHTTPD {
	public static final int PORT = 8080;
	private final ArrayList<ScanpleFile> files;
	private volatile int position;

	public ScanpleServer(Context context, ArrayList<ScanpleFile> files,
			int position, int category) throws IOException {
		super(PORT);
		this.files = files;
		this.position = position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			// An out-of-range position and a missing or unreadable file both throw and fall into
			// the 404 reply below.
			File file = new File(files.get(position).getPath());
			// The content type is always image/jpeg whatever the file's extension, and
			// file.length() sets the length sent.
			return newFixedLengthResponse(Response.Status.OK, "image/jpeg",
					new FileInputStream(file), file.length());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND,
					MIME_PLAINTEXT, "No image");
		}
	}
}
