/*
 * Subclasses FileObserver for the one path given to the constructor; watching starts and stops
 * through the base class.
 */
package edu.ralvenor.scanple.util;

import android.os.FileObserver;

/**
 * Watches one folder for changes.
 */
public class PathFileObserver extends FileObserver {
	public PathFileObserver(String path) {
		super(path);
	}

	@Override
	public void onEvent(int event, String path) {
	}
}
