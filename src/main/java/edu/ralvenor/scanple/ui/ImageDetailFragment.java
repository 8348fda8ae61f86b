/*
 * Each page makes its own PhotoView. Once the hosting ImageDetailActivity exists, the page asks
 * that activity's shared image fetcher to load the image into it and sends taps to the activity.
 * cancelWork lets the activity stop a page's pending load.
 */
package edu.ralvenor.scanple.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.ralvenor.scanple.util.ImageFetcher;

import uk.co.senab.photoview.PhotoView;

/**
 * One page of ImageDetailActivity: the full image of a URL or a local file, zoomable, with the
 * activity hearing taps.
 */
public class ImageDetailFragment extends Fragment {
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
	private String mImageUrl;
	private PhotoView mImageView;

	public static ImageDetailFragment newInstance(String imageUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imageUrl);
		f.setArguments(args);
		return f;
	}

	public static ImageDetailFragment newInstance(Uri uri) {
		// Only the Uri's path is kept, which later counts as a local file.
		return newInstance(uri.getPath());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments().getString(IMAGE_DATA_EXTRA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mImageView = new PhotoView(getActivity());
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageDetailActivity activity = (ImageDetailActivity) getActivity();
		// Done here, not in onCreateView, since it needs the activity's fetcher. A string starting
		// with http loads with mode 0, and anything else, such as a file path, with mode 1.
		activity.getImageFetcher().loadImage(mImageUrl, mImageView,
				mImageUrl.startsWith("http") ? 0 : 1);
		mImageView.setOnPhotoTapListener(activity);
	}

	public void cancelWork() {
		// Null before onCreateView runs, and then there is nothing to cancel.
		if (mImageView != null)
			ImageFetcher.cancelWork(mImageView);
	}
}
