/*
 * Lists one local folder, chosen by TAB_MODE, sorts the images, merges in their stars from
 * Local_Image and hands them to a ScanpleGridAdapter. refresh() does all of this and runs on view
 * creation, on the refresh menu item and when the detail screen returns. The list lives in the
 * static mLocalFile, which the detail screen indexes by the clicked grid position, so the grid and
 * that list must stay in the same order.
 */
package edu.ralvenor.scanple.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.iris.scanapp.R;

import edu.ralvenor.scanple.database.FileDataSource;
import edu.ralvenor.scanple.libs.GetScanpleFileListCallback;
import edu.ralvenor.scanple.libs.ScanpleHelper;
import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Local (category 1, the scan folder) and Edited (category 2, the edited folder) tabs: the
 * folder's images in the sticky-header grid, ordered by the sort setting, with their stars kept in
 * Local_Image.
 */
public class LocalImageGridFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {
	public static final int REQUEST_DETAIL = 89;

	/**
	 * The list shown by the tab refreshed last; ImageDetailActivity and ScanpleServerService read
	 * it.
	 */
	public static ArrayList<ScanpleFile> mLocalFile = new ArrayList<ScanpleFile>();

	/**
	 * 1 shows the scan folder; any other value shows the edited folder.
	 */
	private int TAB_MODE;
	private GridView mGridView;

	public static LocalImageGridFragment newInstance(int category) {
		LocalImageGridFragment frag = new LocalImageGridFragment();
		Bundle args = new Bundle();
		args.putInt("TAB_MODE", category);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		TAB_MODE = getArguments().getInt("TAB_MODE");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_grid_fragment, container,
				false);
		v.findViewById(R.id.loading).setVisibility(View.GONE);
		v.findViewById(R.id.button_mode).setVisibility(View.GONE);
		mGridView = (GridView) v.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(this);
		refresh();
		return v;
	}

	/**
	 * Lists the folder again, in the order of the sort setting, and shows it.
	 */
	public void refresh() {
		// There is no grid before onCreateView; onCreateView sets it and then calls refresh
		// itself.
		if (mGridView == null)
			return;
		// Sorts by size only when the setting equals the sort_by_size string; a missing setting
		// reads as empty and sorts by day.
		final boolean bySize = PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.getString(SettingActivity.KEY_GRIDVIEW_SORT, "")
				.equals(getString(R.string.sort_by_size));
		ScanpleHelper.getLocalScanpleImage(
				new String[] { TAB_MODE == 1 ? Utils.SCANPLE_FOLDER
						: Utils.EDIT_FOLDER },
				new GetScanpleFileListCallback() {
					@Override
					public void onSuccess(ArrayList<ScanpleFile> files) {
						super.onSuccess(files);
						Collections.sort(files, new Comparator<ScanpleFile>() {
							@Override
							public int compare(ScanpleFile a, ScanpleFile b) {
								// Compares b before a, so the larger size or later day comes
								// first: sizes 10 and 20 give 20, then 10. A tie falls back to
								// name, A to Z.
								int order = bySize ? Long.valueOf(b.getSize())
										.compareTo(a.getSize()) : Integer
										.valueOf(b.getTime()).compareTo(
												a.getTime());
								return order != 0 ? order : a.getName()
										.compareTo(b.getName());
							}
						});
						// The listing answers synchronously, so mLocalFile already holds the new
						// sorted list when readStared runs next.
						mLocalFile = files;
					}
				});
		FileDataSource datasource = ((StartUpActivity) getActivity())
				.getDataSource();
		// Copies each stored star onto the files and adds rows for images not yet in Local_Image.
		datasource.readStared(mLocalFile, "Local_Image");
		ScanpleGridAdapter adapter = new ScanpleGridAdapter(getActivity(),
				R.layout.header, mLocalFile,
				((StartUpActivity) getActivity()).getImageFetcher(), TAB_MODE);
		// Headers are counted before the grid gets the adapter.
		adapter.countHeaders();
		mGridView.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.local_grid_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.local_refresh:
			refresh();
			return true;
		case R.id.local_sort:
			SortDialogFragment.newInstance(TAB_MODE).show(getFragmentManager(),
					"sort_dialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent i = new Intent(getActivity(), ImageDetailActivity.class);
		// position indexes mLocalFile; the extras name the tab and give the list size to the
		// detail screen.
		i.putExtra(ImageDetailActivity.EXTRA_IMAGE, position);
		i.putExtra(TAB_MODE == 1 ? "LOCAL" : "EDITED", true);
		i.putExtra(TAB_MODE == 1 ? "LOCAL_LIST_SIZE" : "EDITED_LIST_SIZE",
				mLocalFile.size());
		startActivityForResult(i, REQUEST_DETAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the detail screen, whatever its result code, lists the folder again and
		// rereads the stars.
		if (requestCode == REQUEST_DETAIL)
			refresh();
	}
}
