/*
 * Puts bitmaps into ImageViews without blocking the main thread. loadImage shows a memory-cache
 * hit at once; otherwise it gives the view a placeholder AsyncDrawable that weakly holds a
 * background LoadTask. The task waits on mPauseWorkLock while work is paused, then tries the disk
 * cache, and only then downloads or reads the file and decodes it at a power-of-two sample size,
 * caching what it gets. Back on the main thread the bitmap is applied only if the view's drawable
 * still points to that same task, so a view reused for another item never shows an old result.
 * mPauseWork and mExitTasksEarly are shared by every caller and every running task.
 */
package edu.ralvenor.scanple.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import edu.ralvenor.scanple.ui.ImageDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images into ImageViews off the main thread, downsampled to the size given: mode 0 reads a
 * URL, mode 1 a file path. Results go through an ImageCache when one is added.
 */
public class ImageFetcher {
	private final Resources mResources;
	private int mImageSize;
	/**
	 * Placeholder drawn by each AsyncDrawable until its load finishes; it stays null until
	 * setLoadingImage is called.
	 */
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	/**
	 * Running tasks read this twice, before decoding and again before display; when it is true
	 * they return or drop their result and leave the view untouched.
	 */
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	/**
	 * Guards mPauseWork and is the monitor that tasks wait on in doInBackground, so setPauseWork
	 * must notify through this same object.
	 */
	private final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	public void setImageSize(int size) {
		mImageSize = size;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager,
			ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Clearing the pause wakes any task blocked in the wait loop, so it can see the exit flag
		// and end rather than stay blocked.
		setPauseWork(false);
	}

	/**
	 * While paused (a fling), loads wait before they decode.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			// notifyAll wakes every waiting task, because each loop rechecks the flag for itself.
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	public void loadImage(String data, ImageView imageView, int mode) {
		if (data == null)
			return;
		// A memory-cache hit is set synchronously, with no task and no placeholder.
		Bitmap bitmap = mImageCache == null ? null : mImageCache
				.getBitmapFromMemCache(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			// Reached only when cancelPotentialWork found no running load of this same data for
			// the view; any load of other data has been cancelled by then.
			LoadTask task = new LoadTask(data, mode, imageView);
			// The placeholder is the only link from the view to its task; getLoadTask and
			// onPostExecute find the task through it later.
			imageView.setImageDrawable(new AsyncDrawable(mResources,
					mLoadingBitmap, task));
			// THREAD_POOL_EXECUTOR lets several loads run in parallel instead of one after
			// another.
			task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void clearCache() {
		if (mImageCache != null)
			mImageCache.clearCache();
	}

	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	public void closeCache() {
		if (mImageCache != null)
			mImageCache.close();
	}

	/**
	 * Cancels the load running for this ImageView, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		LoadTask task = getLoadTask(imageView);
		if (task != null)
			task.cancel(true);
	}

	/**
	 * Returns false when this ImageView already loads the same data; cancels a load of other
	 * data.
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		LoadTask task = getLoadTask(imageView);
		if (task != null) {
			// The running task will deliver the image already asked for, so it is kept and no
			// second task is started.
			if (data.equals(task.data))
				return false;
			task.cancel(true);
		}
		return true;
	}

	private static LoadTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			// The reference is weak, so this can yield null once the task has been collected,
			// which callers treat the same as no task.
			if (drawable instanceof AsyncDrawable)
				return ((AsyncDrawable) drawable).taskReference.get();
		}
		return null;
	}

	/**
	 * Keep-alive connections were unreliable before Froyo.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}

	private Bitmap decode(String data, int mode) throws IOException {
		byte[] bytes = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight; no pixels are
		// allocated.
		options.inJustDecodeBounds = true;
		if (mode == 0) {
			// For mode 0 the bytes are downloaded once and reused by both decode passes.
			bytes = download(data);
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} else {
			BitmapFactory.decodeFile(data, options);
		}
		options.inSampleSize = 1;
		// Doubles the sample size while one more halving still leaves both sides at least
		// mImageSize. Example: a 4000x3000 image with mImageSize 500 passes at 2 (2000, 1500) and
		// at 4 (1000, 750), then fails at 8 (500, 375), so inSampleSize ends at 4 and the bitmap
		// is about 1000x750. A smaller image keeps 1.
		while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
				&& options.outHeight / (options.inSampleSize * 2) >= mImageSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return mode == 0 ? BitmapFactory.decodeByteArray(bytes, 0,
				bytes.length, options) : BitmapFactory.decodeFile(data, options);
	}

	private static byte[] download(String url) throws IOException {
		disableConnectionReuseIfNecessary();
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the whole response body into the in-memory buffer, so the full image is held
			// as bytes before any decoding.
			ImageDetailActivity.copyStream(in, out);
			in.close();
			return out.toByteArray();
		} finally {
			// Runs whether the copy succeeds or throws, and the IOException still reaches decode
			// and then the task.
			connection.disconnect();
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so a drawable left on a view does not keep a finished or abandoned task alive.
		 */
		private final WeakReference<LoadTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, LoadTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<LoadTask>(task);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String data;
		private final int mode;
		/**
		 * Weak, so a pending load does not keep a discarded view alive; onPostExecute checks for
		 * null.
		 */
		private final WeakReference<ImageView> imageViewReference;

		LoadTask(String data, int mode, ImageView imageView) {
			this.data = data;
			this.mode = mode;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts the wait; the empty catch returns here, and the
				// isCancelled test then ends the loop.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// A cancelled task or an early exit skips all work, including the disk lookup below.
			if (isCancelled() || mExitTasksEarly)
				return null;
			// The disk cache is read here, off the main thread, after loadImage has already missed
			// the memory cache.
			Bitmap bitmap = mImageCache == null ? null : mImageCache
					.getBitmapFromDiskCache(data);
			if (bitmap == null) {
				try {
					bitmap = decode(data, mode);
				} catch (IOException e) {
					// A failed download or read gives null, which onPostExecute ignores, so the
					// placeholder stays.
					return null;
				}
				if (bitmap != null && mImageCache != null)
					mImageCache.addBitmapToCache(data, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			// getLoadTask(imageView) != this drops a result whose view has since been handed a
			// different load.
			if (isCancelled() || mExitTasksEarly || bitmap == null
					|| imageView == null || getLoadTask(imageView) != this)
				return;
			if (mFadeInBitmap) {
				// Fades from transparent to the bitmap over 200 ms; the placeholder is not part of
				// the transition.
				TransitionDrawable drawable = new TransitionDrawable(
						new Drawable[] {
								new ColorDrawable(Color.TRANSPARENT),
								new BitmapDrawable(mResources, bitmap) });
				imageView.setImageDrawable(drawable);
				drawable.startTransition(200);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
