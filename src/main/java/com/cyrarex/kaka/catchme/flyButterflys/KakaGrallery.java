/*
 * A ViewPager with static child transformations turned on, so getChildStaticTransformation is
 * consulted while its pages are drawn.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class KakaGrallery extends ViewPager {

	public KakaGrallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KakaGrallery(Context context) {
		super(context);
		init();
	}

	private void init() {
		setStaticTransformationsEnabled(true);
	}
}
