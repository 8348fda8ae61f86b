/*
 * Backs a sticky-header image grid in which each cell shows a file's thumbnail and cells are
 * grouped under headers by capture time or by size bucket. The choice between time and size is
 * read once from the default shared preferences when the adapter is built. The grid asks
 * getNumHeaders and getCountForHeader for the grouping, so countHeaders must run after the file
 * list is set or replaced and before the grid redraws. Headers find their items by summing the
 * counts of earlier headers, so each group's files must already sit together in the list. A merge
 * list records the order in which checked cells were picked, and getView prints that order on the
 * cell's mask.
 */
package edu.ralvenor.scanple.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.iris.scanapp.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import edu.ralvenor.scanple.models.ScanpleFile;
import edu.ralvenor.scanple.util.ImageFetcher;

import java.util.ArrayList;

/**
 * Adapter that backs the sticky-header grid. Items are grouped under headers
 * either by date or by file size, depending on the saved sort preference.
 */
public class ScanpleGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

	private ImageFetcher mImageFetcher;

	private LayoutInflater mInflater;

	/**
	 * Positions of cells chosen for merging, in selection order; a cell's displayed merge number
	 * is its index here plus one.
	 */
	private ArrayList<Integer> mergeList;

	/**
	 * Item count per header, in header order; countHeaders or setmHeaderItemCount fills it, and
	 * every header lookup reads it.
	 */
	private ArrayList<Integer> mHeaderItemCount;

	private ArrayList<ScanpleFile> files;

	private AbsListView.LayoutParams mImageViewLayoutParams;

	private FrameLayout.LayoutParams imageLayoutParams;

	private Context context;
	/**
	 * Reused across getView calls; at any moment it holds the holder of the cell most recently
	 * bound.
	 */
	private ViewHolder holder;

	/**
	 * KILOBYTE*KILOBYTE is one megabyte, 1,048,576 bytes, so the size thresholds are
	 * 1,048,576, 2,097,152 and 3,145,728.
	 */
	private final static long KILOBYTE = 1024L;

	/**
	 * 0 groups by time and 1 by size; it is set only in init, so a changed preference takes effect
	 * only in a new adapter.
	 */
	private int SORT_MODE;
	private boolean ACTIVE_MERGE;
	private int VIEW_MODE;
	private int TAB_MODE;
	private int mHeaderResId;

	private int mItemHeight;

	private String[] months = { "January","February","March","April","May","June","July","August","September","October","November","December"} ;

	public ScanpleGridAdapter(Context context, int headerResId,
			ArrayList<ScanpleFile> files, ImageFetcher imageFetcher, int TAB_MODE) {
		init(context, headerResId, files, imageFetcher, TAB_MODE);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Return false here to make the ListView ignore headers when clicking
		// List items
		return false;
	}

	@Override
	public int getCount() {
		return files != null && files.size() != 0 ? files.size() : 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mHeaderResId, parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.header_text);
			holder.section_items = (TextView) convertView
					.findViewById(R.id.section_items);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		Object item;
		int tempPosition = 0;
		// Sum the counts of earlier headers to get the index of this header's first item; for
		// example, counts [3, 2] with position 1 give index 3.
		for (int i = 0; i < position; i++) {
			tempPosition += mHeaderItemCount.get(i);
		}
		item = getItem(tempPosition);

		switch (SORT_MODE) {
		case 0: // sort by time, value formatted as yyyyMMdd
			CharSequence time_string = "";
			if(item instanceof CharSequence)
				time_string = (CharSequence) item;
			else
				time_string = item.toString();
			
			// Characters 0-3 are the year, 4-5 the month used as a one-based index into months,
			// and 6-7 the day; parsing the day as an int drops any leading zero.
			String year = (String)time_string.subSequence(0, 4);

			String month = months[Integer.parseInt((String)time_string.subSequence(4, 6))-1];
			
			int day = Integer.parseInt((String)time_string.subSequence(6, 8));

			holder.textView.setText(month + " " + day + ", " + year);
			
			break;
		case 1: // sort by size
			long cur_file_size = 0;
			// An item that is not a Long falls to zero and so gets the "< 1 MB" label.
			if(item instanceof Long)
				cur_file_size = (Long) item;
			else
				cur_file_size = 0;
			// Comparisons are strict, so a file of exactly 2,097,152 bytes is labelled "> 1 MB"
			// and one of exactly 1,048,576 bytes is labelled "< 1 MB".
			if(cur_file_size > 3*KILOBYTE*KILOBYTE)
				holder.textView.setText("> 3 MB");
			else if(cur_file_size > 2*KILOBYTE*KILOBYTE)
				holder.textView.setText("> 2 MB");
			else if(cur_file_size > KILOBYTE*KILOBYTE)
				holder.textView.setText("> 1 MB");
			else 
				holder.textView.setText("< 1 MB");
			
			break;
		}
		
		// Plural wording is used only when this header holds more than one item and the whole grid
		// holds more than one, and a single-item header gets the singular; VIEW_MODE 1 picks
		// document wording and any other value picks image wording.
		if (mHeaderItemCount.get(position) > 1) {
			if (VIEW_MODE == 1) {
				if (getCount() > 1)
					holder.section_items.setText(mHeaderItemCount.get(position)
							.toString() + context.getResources().getString(R.string.grid_adapter_documents));
				else
					holder.section_items.setText(mHeaderItemCount.get(position)
							.toString() + context.getResources().getString(R.string.grid_adapter_document));
			} else {
				if (getCount() > 1)
					holder.section_items.setText(mHeaderItemCount.get(position)
							.toString() + context.getResources().getString(R.string.grid_adapter_images));
				else
					holder.section_items.setText(mHeaderItemCount.get(position)
							.toString() + context.getResources().getString(R.string.grid_adapter_image));
			}
		} else {
			if (VIEW_MODE == 1) {
				holder.section_items.setText(mHeaderItemCount.get(position)
						.toString() + context.getResources().getString(R.string.grid_adapter_document));
			} else {
				holder.section_items.setText(mHeaderItemCount.get(position)
						.toString() + context.getResources().getString(R.string.grid_adapter_image));
			}
		}
		return convertView;
	}

	protected class HeaderViewHolder {
		public TextView textView;
		public TextView section_items;
	}

	@Override
	public Object getItem(int position) {
		// Returns the file's grouping key, boxed, which is the same value countHeaders compares; a
		// SORT_MODE other than 0 or 1 leaves it null.
		Number item = null;

		switch (SORT_MODE) {
		case 0:
			item = files.get(position).getTime();
			break;
		case 1:
			item = files.get(position).getSize();
			break;
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which hasStableIds declares stable.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_grid_item, null);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView
					.findViewById(R.id.gridImage);
			holder.mMask = (FrameLayout) convertView
					.findViewById(R.id.imageMask);
			holder.mText = (TextView) convertView
					.findViewById(R.id.image_position);
			convertView.setTag(holder);
			// The holder stays the default tag for reuse, and each sub-view is also stored under
			// its own id as a key.
			convertView.setTag(R.id.imageMask, holder.mMask);
			convertView.setTag(R.id.gridImage, holder.mImage);
			convertView.setTag(R.id.image_position, holder.mText);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each sub-view carries the current position, so code holding any of them can tell which
		// file it shows; this is redone on every bind because recycled views keep old tags.
		holder.mMask.setTag(position);
		holder.mImage.setTag(position);
		holder.mText.setTag(position);

		convertView.setLayoutParams(mImageViewLayoutParams);

		holder.mImage.setLayoutParams(imageLayoutParams);
		holder.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image's tag is then overwritten with the thumbnail, so only the mask and the text
		// keep the position.
		holder.mImage.setTag(files.get(position).getThumbnail());

		// Show the mask on checked items, with the merge order when merging
		if (files.get(position).getCheckState()) {
			holder.mMask.setVisibility(View.VISIBLE);
			if(ACTIVE_MERGE ){
				// Finds this position's index in mergeList; for example, mergeList [5, 2] shows
				// "2" on position 2.
				for(int i = 0; i < mergeList.size(); ++i)
				{
					if(mergeList.get(i) == position)
						holder.mText.setText("" + (i+1));
				}
			}else{
				holder.mText.setText("");
			}
			
		} else
			holder.mMask.setVisibility(View.INVISIBLE);
		
		// The last argument is 1 for any tab above zero and 0 for tab 0.
		if(TAB_MODE > 0)
			mImageFetcher.loadImage(files.get(position).getThumbnail(),
					holder.mImage,1);
		else
			mImageFetcher.loadImage(files.get(position).getThumbnail(),
					holder.mImage,0);

		return convertView;
	}

	private class ViewHolder {
		private ImageView mImage;
		private FrameLayout mMask;
		private TextView mText;
	}

	private void init(Context context, int headerResId,
			ArrayList<ScanpleFile> files, ImageFetcher imageFetcher, int TAB_MODE) {
		this.files = files;
		mImageFetcher = imageFetcher;
		this.TAB_MODE = TAB_MODE;
		mHeaderResId = headerResId;
		mHeaderItemCount = new ArrayList<Integer>();
		this.context = context;
		final Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		final int mImageThumbSize = resources
				.getDimensionPixelSize(R.dimen.image_thumbnail_size);
		final int mImageThumbSpacing = resources
				.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

		int screenWidth = metrics.widthPixels;
		// Fits as many thumbnail-plus-spacing slots as the screen width allows, then widens each
		// so they share the leftover width. For example, a 720 px screen with 100 px thumbnails
		// and 8 px spacing gives 6 columns of 720/6 - 8 = 112 px. If the screen is narrower than
		// one slot, the width stays 0.
		int columnNumber = screenWidth / (mImageThumbSize + mImageThumbSpacing);

		int columnWidth = 0;

		if (columnNumber > 0) {
			columnWidth = screenWidth / columnNumber - mImageThumbSpacing;
		}

		// Cells start out square.
		mImageViewLayoutParams = new AbsListView.LayoutParams(columnWidth,
				columnWidth);
		imageLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		mInflater = LayoutInflater.from(this.context);

		mergeList = new ArrayList<Integer>();
		// Sort by time only when the saved preference says so, otherwise by size
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is the label text that SortDialogFragment writes, so it is compared
		// with the time label, and any other value selects size.
		String sort_text = prefs.getString("gridview_sort", "0");
		if(sort_text.equals(context.getString(R.string.sort_by_time)))
			SORT_MODE = 0;
		else
			SORT_MODE = 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Sets the item height. Useful for when we know the column width so the
	 * height can be set to match.
	 * 
	 * @param height
	 */
	public void setItemHeight(int height) {
		// Skipping an unchanged height avoids rebuilding the params and redrawing the whole grid.
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		// The new params fill the column width and replace the square size set in init; the
		// fetcher is given the height so thumbnails are sized to match.
		mImageViewLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
		mImageFetcher.setImageSize(height);
		notifyDataSetChanged();
	}

	@Override
	public int getCountForHeader(int header) {
		return mHeaderItemCount.get(header);
	}

	@Override
	public int getNumHeaders() {
		return mHeaderItemCount.size();
	}

	/**
	 * The adapter keeps and uses the caller's list itself, so the next countHeaders clears that
	 * list.
	 */
	public void setmHeaderItemCount(ArrayList<Integer> mHeaderItemCount) {
		this.mHeaderItemCount = mHeaderItemCount;
	}

	/**
	 * Does not recount headers, so countHeaders has to follow.
	 */
	public void setDataSource(ArrayList<ScanpleFile> files) {
		this.files = files;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void countHeaders() {
		mHeaderItemCount.clear();

		switch (SORT_MODE) {
		case 0:
			if (files.size() > 0) {
				int count = 1;
				int ItemCount = files.size();
				long current_time = files.get(0).getTime();
				long next_time;
				// Counts runs of equal consecutive times; for example, times A, A, B, A give [2,
				// 1, 1], so equal times share a header only when they are adjacent. An empty list
				// yields no headers.
				for (int i = 0; i < ItemCount - 1; i++) {
					next_time = files.get(i + 1).getTime();
					if (current_time == next_time)
						count++;
					else {
						mHeaderItemCount.add(count);
						count = 1;
					}
					current_time = next_time;
				}

				mHeaderItemCount.add(count);
			}
			break;
		case 1:
			if (files.size() > 0) {
				int greater_than_three_count = 0;
				int greater_than_two_count = 0;
				int greater_than_one_count = 0;
				int less_than_one_count = 0;

				long current_file_size = 0;
				int ItemCount = files.size();

				// Buckets use the same strict thresholds as getHeaderView.
				for (int i = 0; i < ItemCount; i++) {
					current_file_size = files.get(i).getSize();
					if (current_file_size > 3*KILOBYTE*KILOBYTE)
						greater_than_three_count++;
					else if (current_file_size > 2*KILOBYTE*KILOBYTE)
						greater_than_two_count++;
					else if (current_file_size > KILOBYTE*KILOBYTE)
						greater_than_one_count++;
					else
						less_than_one_count++;
				}

				// Empty buckets add no header, so headers run from the largest bucket down, and
				// getHeaderView takes each label from the first item's size rather than from a
				// bucket index.
				if (greater_than_three_count != 0)
					mHeaderItemCount.add(greater_than_three_count);
				if (greater_than_two_count != 0)
					mHeaderItemCount.add(greater_than_two_count);
				if (greater_than_one_count != 0)
					mHeaderItemCount.add(greater_than_one_count);
				if (less_than_one_count != 0)
					mHeaderItemCount.add(less_than_one_count);
			}
			break;
		}
	}

	public void activeMergeMode(boolean active_merge) {
		// Leaving merge mode discards the recorded order, so it is not shown again later.
		if (!active_merge)
			clearMergeList();

		this.ACTIVE_MERGE = active_merge;
	}

	public boolean getMergeMode() {
		return ACTIVE_MERGE;
	}
	
	public void addMergeItem(int item_position) {
		mergeList.add(item_position);
	}
	
	public void removeMergeItem(int pos)
	{
		for(int i = 0; i < mergeList.size(); ++i)
		{
			if(pos == mergeList.get(i))
				mergeList.remove(i);
		}
	}

	/**
	 * Returns the live list, so changes made by callers alter what getView shows.
	 */
	public ArrayList<Integer> getMergeList() {
		return mergeList;
	}

	public void clearMergeList() {
		mergeList.clear();
	}

	public void setViewMode(int VIEW_MODE) {
		this.VIEW_MODE = VIEW_MODE;
	}

	public int getViewMode() {
		return VIEW_MODE;
	}

	public int getMergeListSize() {
		return mergeList.size();
	}
	
	/**
	 * Gives a header's item range as {start, end}, with start included and end excluded; for
	 * example, counts [3, 2] with selection_pos 1 give {3, 5}.
	 */
	public int[] getSectionItemPositionRange(int selection_pos)
	{
		int[] range = new int[2];
		
		for (int i = 0; i <= selection_pos; ++i) 
			range[1] += mHeaderItemCount.get(i);
		
		range[0] = range[1] - mHeaderItemCount.get(selection_pos);
		
		return range;
	}

}
