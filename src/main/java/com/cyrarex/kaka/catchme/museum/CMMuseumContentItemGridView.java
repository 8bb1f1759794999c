package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The butterfly grid inside a museum list row. It measures to the height of all its rows, since
 * the list around it does the scrolling.
 */
public class CMMuseumContentItemGridView extends GridView {

	public CMMuseumContentItemGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The GridView gets an AT_MOST height with the largest size a MeasureSpec can carry, so it
	 * measures every row and never scrolls. The mode takes the top two bits, so the size is
	 * shifted right by two.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
