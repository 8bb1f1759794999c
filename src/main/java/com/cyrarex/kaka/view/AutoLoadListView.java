package com.cyrarex.kaka.view;

import android.content.Context;
import android.util.AttributeSet;

import com.cyrarex.kaka.catchme.activity.CMActivityListView;

/**
 * List that asks its ListLoadListener for the next page when its last row comes into view; the
 * paging, the load_more footer and the loading and has-more flags are CMActivityListView's.
 */
public class AutoLoadListView extends CMActivityListView {

	/**
	 * Adds nothing to CMActivityListView. The three constructors match View's so the list can be
	 * inflated from XML.
	 */
	public AutoLoadListView(Context context) {
		super(context);
	}

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
