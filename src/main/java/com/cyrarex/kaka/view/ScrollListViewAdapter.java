/*
 * Supplies ScrollListView with one image tile per OrderItem. getView inflates a new
 * scroll_listitem frame on every call and hands the item's snap1 value to ImageBinder to load into
 * the frame's image. It then sets the frame's width after layout.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.taobao.imagebinder.ImageBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.mtop.model.OrderItem;

import java.util.List;

public class ScrollListViewAdapter extends BaseAdapter {
	List<OrderItem> list;
	Context context;
	ImageBinder binder;
	public ScrollListViewAdapter(List<OrderItem> list,Context context,ImageBinder binder){
		this.list = list;
		this.context = context;
		this.binder = binder;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so ScrollListView.setAdapter adds no views.
		return list !=null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for a null list; a position out of range throws from List.get.
		return list !=null?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// convertView is ignored, so each call inflates a new frame.
		FrameLayout frame = (FrameLayout)View.inflate(context, R.layout.scroll_listitem, null);
		final FrameLayout frame_fin = frame;
		ImageView image = (ImageView)frame.findViewById(R.id.image);
		OrderItem item = (OrderItem)getItem(position);
		binder.setImageDrawable(item.getSnap1(), image);
		ViewTreeObserver oberver = frame.getViewTreeObserver();
		if (oberver.isAlive()) {
			// Each item takes a quarter of the parent's width once laid out
			oberver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// The listener is never removed, so it applies the width again on every global
					// layout of the frame's tree.
					int width = parent.getMeasuredWidth()/4;
					frame_fin.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.MATCH_PARENT));
				}
				
			});
		}
		return frame;
	}

}
