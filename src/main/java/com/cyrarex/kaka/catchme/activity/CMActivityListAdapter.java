/*
 * Binds a list of activity models to list rows, one row per model, and reuses recycled rows
 * through a holder kept in each row's tag. Each row shows the model's name and, when both the icon
 * URI and the image pool binder exist, its icon loaded by that binder. Each row also gets a click
 * listener that opens the model's detail URL. The list passed to the constructor is kept by
 * reference, so getCount and getView see later changes to it once the adapter is notified.
 */
package com.cyrarex.kaka.catchme.activity;

import android.content.Context;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.activity.listener.CMActivityListItemOnClickListener;
import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;

import java.util.ArrayList;

public class CMActivityListAdapter extends BaseAdapter {
    private Context context;
	private ArrayList<CMActivityDetailModel> activityList;
	private ArrayList<ViewHolder> holderList;
	private ImagePoolBinder mImgPoolBinder;
	
	/**
	 * Caches a row's child views so a recycled row needs no findViewById lookups; each inflated
	 * row carries one as its tag.
	 */
	public class ViewHolder {
		public ImageView iconImageView;
		public ImageView arrowImageView;
		public TextView titleTextView;
	}
	
	/**
	 * Constructor
	 */
	public CMActivityListAdapter(Context context,
			ArrayList<CMActivityDetailModel> activities, ImagePoolBinder imgPoolBinder) {
		holderList = new ArrayList<ViewHolder>();
		
		this.context = context;
		activityList = activities;
		mImgPoolBinder = imgPoolBinder;
	}
	
	/**
	 * The row count is the model list size, so each position passed to getView indexes
	 * activityList directly.
	 */
	public int getCount() {
		return activityList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder = null;
		// A null view means no recycled row is available, so one is inflated and given a fresh
		// holder; otherwise the holder stored in its tag by this branch is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.cm_frame_activity_list_item, null);
			
			holder = new ViewHolder();
			holder.iconImageView = (ImageView) view.findViewById(R.id.cm_activity_list_item_icon);
			holder.arrowImageView = (ImageView) view.findViewById(R.id.cm_activity_list_item_arrow_icon);
			holder.titleTextView = (TextView) view.findViewById(R.id.cm_activity_list_item_title_label);
			holderList.add(holder);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		if (holder != null) {
			CMActivityDetailModel activity = activityList.get(position);
			if (activity != null) {
				if (activity.iconUri != null && mImgPoolBinder != null) {
					mImgPoolBinder.setImageDrawable(activity.iconUri, holder.iconImageView);
				}
				
				holder.titleTextView.setText(activity.name);
				
				// A new listener is attached on every bind, so a recycled row opens the URL of the
				// item now at this position, not the item it showed before.
				view.setOnClickListener(new CMActivityListItemOnClickListener(context, activity.detailWapUrl));
			}
		}
		
		return view;
	}
}
