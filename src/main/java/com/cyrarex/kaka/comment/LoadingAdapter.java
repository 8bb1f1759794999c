/*
 * Gives a list exactly one row and no data behind it: getItem returns null, getItemId echoes the
 * position, and getView inflates the loading layout.
 */
package com.cyrarex.kaka.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrarex.kaka.R;

/**
 * Placeholder adapter shown while a list's first page loads: one row, listitem_comment_loading.
 */
public class LoadingAdapter extends BaseAdapter {

	private final Context mContext;

	public LoadingAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is the same layout, so any recycled view is returned as is.
		if (convertView == null) {
			// Passing parent lets the row's layout params apply, while false leaves attaching it
			// to the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_comment_loading,
					parent, false);
		}
		return convertView;
	}
}
