package com.pririlio.onconnect.utils.ui.stickyheadergrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that also shows the group headers of a StickyGridHeadersSimpleArrayAdapter: each group
 * starts on a new row whose first cell holds the group's header, the rest of that row left empty.
 * Needs a fixed android:numColumns.
 */
public class StickyGridHeadersGridView extends GridView {

	/** Columns asked for (GridView only knows its count after a layout); set from XML by the
	 *  super constructor, hence no initializer. */
	private int mRequestedColumns;

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		// Recorded after super. The super constructor also calls this while reading XML, before
		// this class's fields could be initialised.
		mRequestedColumns = numColumns;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only this adapter type gets header rows. Any other adapter is passed on unchanged, and
		// the grid behaves as a plain GridView.
		super.setAdapter(adapter instanceof StickyGridHeadersSimpleArrayAdapter
				? new HeaderRowsAdapter((StickyGridHeadersSimpleArrayAdapter<?>) adapter) : adapter);
	}

	/**
	 * Lays the items out in grid cells with a header row before each group.
	 */
	private class HeaderRowsAdapter extends BaseAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_HEADER = 1;
		private static final int TYPE_EMPTY = 2;

		private final StickyGridHeadersSimpleArrayAdapter<?> mAdapter;
		/** Per cell: its type and the position of its item in mAdapter (for a header, the group's first item). */
		private final List<int[]> mCells = new ArrayList<>();

		HeaderRowsAdapter(StickyGridHeadersSimpleArrayAdapter<?> adapter) {
			mAdapter = adapter;
			build();
			// Rebuild before notifying, so the grid never reads the old cell list against the new
			// data.
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					build();
					notifyDataSetChanged();
				}
			});
		}

		private void build() {
			// At least one column, so fillRow ends (a zero count would divide by zero). The count
			// is read only here, so a column change shows at the next data change.
			int columns = Math.max(1, mRequestedColumns);
			mCells.clear();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Only neighbours are compared. Items with the same header id that are not
				// contiguous get two separate headers.
				if (i == 0 || mAdapter.getHeaderId(i) != mAdapter.getHeaderId(i - 1)) {
					// With 3 columns, a group of 4 and then a group of 2 give: H E E | A A A | A E
					// E | H E E | B B.
					fillRow(columns);
					mCells.add(new int[]{TYPE_HEADER, i});
					fillRow(columns);
				}
				mCells.add(new int[]{TYPE_ITEM, i});
			}
		}

		/** Pads the current row with empty cells. */
		private void fillRow(int columns) {
			while (mCells.size() % columns != 0) {
				mCells.add(new int[]{TYPE_EMPTY, -1});
			}
		}

		@Override
		public int getCount() {
			return mCells.size();
		}

		@Override
		public Object getItem(int position) {
			int[] cell = mCells.get(position);
			return cell[0] == TYPE_ITEM ? mAdapter.getItem(cell[1]) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are cell positions, so they are not stable across a rebuild.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of TYPE_ constants, which serve as view type indexes 0 to 2.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return mCells.get(position)[0];
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Headers and padding cells are not clickable; see isEnabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mCells.get(position)[0] == TYPE_ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] cell = mCells.get(position);
			if (cell[0] == TYPE_ITEM) {
				// Since types are separate, convertView here is always a recycled view of the same
				// kind.
				return mAdapter.getView(cell[1], convertView, parent);
			} else if (cell[0] == TYPE_HEADER) {
				return mAdapter.getHeaderView(cell[1], convertView, parent);
			}
			// Padding cells are plain empty views, and a recycled one is reused as is.
			return convertView != null ? convertView : new View(getContext());
		}
	}
}
