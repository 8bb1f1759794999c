/*
 * Shows one list row per activity, made of its name and a four-column grid. For each row, getView
 * looks up that activity's butterflies in the map by id and hands them to a new
 * CMMuseumContentItemGridAdapter. The slot callback, image pool binder and personal butterfly
 * count are passed unchanged to every grid adapter.
 */
package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;

import java.util.ArrayList;
import java.util.Hashtable;

public class CMMuseumContentListAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * Keyed by activity id. A missing entry yields a null list, which the grid adapter treats as
	 * having no butterflies.
	 */
	private Hashtable<Long, ArrayList<CMButterflyModel>> butterflyActivityMap;
	private ArrayList<CMActivityModel> activityList;
	private CMMuseumButterflySlotView.MuseumButterflySlotButtonListener slotCallback;
	private int personalButterflyCount = 0;
	
	private ImagePoolBinder mImagePoolBinder;
	
	public CMMuseumContentListAdapter(Context ctx,
									  Hashtable<Long, ArrayList<CMButterflyModel>> map,
									  ArrayList<CMActivityModel> al,
									  CMMuseumButterflySlotView.MuseumButterflySlotButtonListener slotCallback,
									  ImagePoolBinder imagePoolBinder,
									  int personalButterflyCount) {
		context = ctx;
		activityList = al;
		butterflyActivityMap = map;
		this.slotCallback = slotCallback;
		this.mImagePoolBinder = imagePoolBinder;
		this.personalButterflyCount = personalButterflyCount;
	}
	
	private static class ViewHolder {
		public CMMuseumContentItemView bg;
		public TextView title;
		public GridView butterflys;
	}
	
	@Override
	public int getCount() {
		// One row per activity; the map's size plays no part.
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
	public View getView(int position, View v, ViewGroup vg) {
		ViewHolder vh;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
    	if(v == null) {
			v = inflater.inflate(R.layout.cm_frame_museum_content_item, null);
            vh = new ViewHolder();
            vh.bg = (CMMuseumContentItemView)v.findViewById(R.id.cm_museum_content_bg);
            vh.title = (TextView)v.findViewById(R.id.cm_listview_museum_content_item_title);
            vh.butterflys = (CMMuseumContentItemGridView)v.findViewById(R.id.cm_listview_museum_content_item_gridview);
            
            v.setTag(vh);
    	} else {
    		vh = (ViewHolder)v.getTag();
    	}
    	
    	CMActivityModel store = activityList.get(position);
    	
    	// Returns null when this activity has no entry in the map.
    	ArrayList<CMButterflyModel> butterflyList = butterflyActivityMap.get(store.id);
    	
    	// A fresh grid adapter is built on every call, including for recycled rows, so the grid
    	// always matches this position's activity. Each new adapter also creates its own handler
    	// on the calling thread.
    	CMMuseumContentItemGridAdapter da = new CMMuseumContentItemGridAdapter(
    			context, butterflyList, store, slotCallback, mImagePoolBinder, personalButterflyCount);
    	
    	vh.title.setText(store.name);
    	vh.title.setBackgroundResource(R.drawable.cm_gradient_museum_content_item_title_bg);
		
    	// With four columns, an activity whose butterflyQuantity is 10 shows 3 grid rows (4 + 4 +
    	// 2).
    	vh.butterflys.setNumColumns(4);
    	
		vh.butterflys.setAdapter(da);
		
		return v;
	}
	
}
