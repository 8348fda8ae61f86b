/*
 * Keeps bitmaps in an LRU memory cache measured in kilobytes and in a disk folder of JPEG files
 * named by a digest of the key. addBitmapToCache puts a bitmap in memory at once and queues it in
 * mPending. flush writes the queue to disk, and close flushes a last time and stops further
 * queuing. mPending's lock guards the queue, the closed flag and the clearing of the disk.
 */
package edu.ralvenor.scanple.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory (a share of the app's memory) and on disk (a folder in the app's cache).
 * New bitmaps reach the disk when flush() or close() runs.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;
	private final Map<String, Bitmap> mPending = new HashMap<String, Bitmap>();
	private boolean mClosed;

	public static class ImageCacheParams {
		private final File diskCacheDir;
		private int memCacheSize = 5 * 1024; // KB

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the app's maximum memory.
		 */
		public void setMemCacheSizePercent(float percent) {
			// The result is in KB to match sizeOf: 0.25 of a 64 MB maximum gives 0.25 * 67108864 /
			// 1024 = 16384.
			memCacheSize = Math.round(percent
					* Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in KB, at least 1 so a tiny bitmap still counts: 4000 row bytes times 1000
				// rows is 4000000 bytes, or 3906 KB.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight()
						/ 1024);
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		// Memory always takes the bitmap; after close only the disk queue refuses it.
		synchronized (mPending) {
			if (!mClosed)
				mPending.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = diskFile(key);
		// Decodes on the calling thread; gives null when no file has been flushed for that key.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private File diskFile(String key) {
		try {
			// Hex of the key's MD5, taken as a positive BigInteger so leading zero digits are
			// dropped; if MD5 or UTF-8 is unavailable, the key's hashCode names the file.
			return new File(mDiskCacheDir, new BigInteger(1, MessageDigest
					.getInstance("MD5").digest(key.getBytes("UTF-8")))
					.toString(16));
		} catch (Exception e) {
			return new File(mDiskCacheDir, String.valueOf(key.hashCode()));
		}
	}

	/**
	 * Writes the bitmaps added since the last flush to the disk cache.
	 */
	public void flush() {
		synchronized (mPending) {
			for (Map.Entry<String, Bitmap> entry : mPending.entrySet()) {
				try {
					FileOutputStream out = new FileOutputStream(
							diskFile(entry.getKey()));
					// Every bitmap is written as JPEG at quality 90, whatever it came from; a
					// failed write is skipped, and the clear below drops it from the queue anyway.
					entry.getValue().compress(Bitmap.CompressFormat.JPEG, 90,
							out);
					out.close();
				} catch (IOException e) {
				}
			}
			mPending.clear();
		}
	}

	/**
	 * Flushes, then takes no more bitmaps for the disk.
	 */
	public void close() {
		flush();
		synchronized (mPending) {
			mClosed = true;
		}
	}

	/**
	 * Empties both caches.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		synchronized (mPending) {
			mPending.clear();
			File[] files = mDiskCacheDir.listFiles();
			if (files != null)
				for (File file : files)
					file.delete();
		}
	}
}
