package com.cyrarex.kaka.view;

import android.widget.BaseAdapter;

/**
 * Adapter of a BannerLayout: getCount() pages, getView(index, convertView, page) fills the view
 * given as convertView, or returns a new one for an empty page; notifyDataSetChanged() refills
 * the pages.
 */
public abstract class AbsBannerAdapter extends BaseAdapter {
}
