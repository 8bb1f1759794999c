/*
 * Pager adapter in which each page shows one template bitmap from FlysConstants, and the page
 * count follows FlysConstants' size.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kaka.R;

/**
 * Pages of the butterfly style selector: one shareflys_item per template, in FlysConstants'
 * shuffled order.
 */
public class FlyStyleAdapter extends PagerAdapter {

	private Context context;

	public FlyStyleAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return FlysConstants.getFlysSize();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated unattached and added by hand. The view itself is returned as the page key,
		// which isViewFromObject compares by identity and destroyItem removes.
		FlyItemsView item = (FlyItemsView) LayoutInflater.from(context).inflate(R.layout.shareflys_item, container, false);
		item.setBitmap(FlysConstants.getBitmapByPosition(position));
		container.addView(item);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
