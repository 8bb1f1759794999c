/*
 * Inflates view_searchresultdesc into itself, keeps references to its image and title views, and
 * lets callers change only the title text.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class SearchResultDescView extends RelativeLayout {
	
	/**标示参照物*/
	private ImageView mImgRef;
	
	private TextView mTitle;
	
	public SearchResultDescView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with this as the root attaches the layout's views under this RelativeLayout.
		View container = LayoutInflater.from(getContext()).inflate(R.layout.view_searchresultdesc, this);
		mImgRef = (ImageView) container.findViewById(R.id.search_result_img);
		mTitle = (TextView) container.findViewById(R.id.search_result_title);
	}

	public SearchResultDescView(Context context) {
		super(context);
		
		View container = LayoutInflater.from(getContext()).inflate(R.layout.view_searchresultdesc, this);
		mImgRef = (ImageView) container.findViewById(R.id.search_result_img);
		mTitle = (TextView) container.findViewById(R.id.search_result_title);
	}
	
	public void setTitle(String title){
		mTitle.setText(title);
	}
}
