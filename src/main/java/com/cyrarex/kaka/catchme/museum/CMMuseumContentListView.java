/*
 * A ListView subclass that only passes the two standard constructors through and adds no behavior
 * of its own.
 */
package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CMMuseumContentListView extends ListView {

	public CMMuseumContentListView(Context context) {
		super(context);
	}

	public CMMuseumContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
