/*
 * Builds a fresh ShareItemView for each position by inflating item_share and binding its item and
 * click listener. convertView is ignored, so views are never reused. ShareDialog calls getView
 * directly for every position. Every item id is 0.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrarex.kaka.R;

import java.util.List;

public class ShareItemAdapter extends BaseAdapter{

	private List<ShareItem> list;
	OnItemClickListener listener;
	private Context context;
	@Override
	public int getCount() {
		
		return list.size();
	}

	@Override
	public Object getItem(int position) {
	
		return list!=null?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareItemView view = getShareItemView(position);
		
		// The parent and the item count let the view size itself to a share of the parent's width
		// once layout happens.
		view.setAnchorView(parent,getCount());
 		view.setShareItem(list!=null?list.get(position):null);
		
		
		return view;
	}
	
	ShareItemView getShareItemView(int position){
		ShareItemView result = null;
		if(context!=null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.item_share, null);
			// The cast requires the root of item_share to be a ShareItemView.
			result = (ShareItemView) view;
			result.setShareItem(list.get(position));
			result.setOnItemClickListener(listener);
		}
		
		return result;
		
	}

	public ShareItemAdapter(Context context,OnItemClickListener listener,List<ShareItem> list) {
		this.context=context;
		this.listener = listener;
		this.list = list;
	}
}
