package com.pririlio.onconnect.utils.ui.stickyheadergrid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Grid adapter whose items fall into groups, each group opened by a header: items with the same
 * getHeaderId(position) that follow one another form one group, and getHeaderView builds the
 * header shown above it. Subclasses supply the items and both kinds of views.
 *
 * A plain GridView only asks for the items (getCount/getView); showing the headers takes a grid
 * that also asks for getHeaderId/getHeaderView.
 */
public abstract class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter {

	/**
	 * @param context context the views are inflated in
	 * @param items the items, already sorted so that each group is contiguous
	 * @param headerResId layout of a header
	 * @param itemResId layout of an item
	 */
	public StickyGridHeadersSimpleArrayAdapter(Context context, List<T> items, int headerResId, int itemResId) {
		super();
	}

	/**
	 * Redeclared with T, so callers get typed items. The grid calls it only for item cells and
	 * uses getHeaderId only to compare neighbours.
	 */
	@Override
	public abstract T getItem(int position);

	/**
	 * @return the id of the group the item at position belongs to
	 */
	public abstract long getHeaderId(int position);

	/**
	 * @return the header view of the group the item at position belongs to
	 */
	public abstract View getHeaderView(int position, View convertView, ViewGroup parent);
}
