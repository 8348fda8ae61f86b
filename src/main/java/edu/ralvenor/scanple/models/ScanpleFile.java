/*
 * Holds one scan's fields for lists, the grid and the database. setName keeps ext in step with
 * name, and checkState is selection state that FileDataSource does not store.
 */
package edu.ralvenor.scanple.models;

import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One scan: a file on the scanner (path is its download URL) or on this device (path is the
 * file's path). time is the day as an int in yyyyMMdd form, size is in bytes.
 */
public class ScanpleFile {
	private String name, path, thumbnail, ext;
	private long size, download_time;
	private int time, stared;
	private boolean checkState;

	public ScanpleFile() {
	}

	/**
	 * A file given by Uri, such as an image another app asks to view.
	 */
	public ScanpleFile(Uri uri) {
		// Only the Uri's path is used, so it must name a local file; a missing file gets size 0
		// from File.length.
		File file = new File(uri.getPath());
		setName(file.getName());
		path = file.getPath();
		thumbnail = path;
		size = file.length();
		time = toDay(file.lastModified());
	}

	/**
	 * Turns a time in milliseconds into the yyyyMMdd day used for time.
	 */
	public static int toDay(long millis) {
		// A new formatter each call, in the default time zone. The digits run year, month, day, so
		// a later day is always a larger int and days sort as numbers.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd")
				.format(new Date(millis)));
	}

	public String getName() {
		return name;
	}

	/**
	 * Sets the name and the extension after its last dot.
	 */
	public void setName(String name) {
		this.name = name;
		// The extension is whatever follows the last dot: scan.2.jpg gives jpg. For a name with no
		// dot, lastIndexOf gives -1, so ext is the whole name.
		ext = name.substring(name.lastIndexOf('.') + 1);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getExt() {
		return ext;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getStared() {
		return stared;
	}

	public void setStared(int stared) {
		this.stared = stared;
	}

	public long getDownload_time() {
		return download_time;
	}

	public void setDownload_time(long download_time) {
		this.download_time = download_time;
	}

	public boolean getCheckState() {
		return checkState;
	}

	public void setCheckState(boolean checkState) {
		this.checkState = checkState;
	}
}
