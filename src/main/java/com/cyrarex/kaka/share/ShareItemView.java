/*
 * A LinearLayout cell for one share target. It forwards its clicks to the listener with its item.
 * setShareItem fills the label and icon from the inflated children. setAnchorView registers a
 * global-layout listener that, on the first layout, sets this view's width to a fraction of the
 * anchor's measured width.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;

public class ShareItemView extends LinearLayout implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	ShareItem item;

	OnItemClickListener listener;
	ViewGroup viewGroup;
	boolean onFinishInflater = false;
	private int total;
	Context context;

	public ShareItemView(Context context) {
		super(context);
		this.context=context;
		init();
	}

	public ShareItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		init();
	}

	/**
	 * The listener is registered only when an anchor is given, because onGlobalLayout reads the
	 * anchor's width.
	 */
	public void setAnchorView(ViewGroup viewGroup,int total) {
		this.total=total;
		this.viewGroup = viewGroup;
		if (this.viewGroup != null) {
			ViewTreeObserver vto = this.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(this);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	private void init() {
		setOnClickListener(this);
	}

	private void setAccessTokenVaildState() {
	}

	private void setAccessTokenInVaildState() {
	}

	@Override
	public void onClick(View v) {
		if (listener != null)
			listener.onItemClick(item);
	}

	/**
	 * The text and button children must already be inflated, so this is only valid after
	 * inflation.
	 */
	public void setShareItem(ShareItem item) {
		TextView view = (TextView) findViewById(R.id.text);
		ImageButton btnShareItem = (ImageButton) findViewById(R.id.btn_share_item);
		this.item = item;
		if (item != null) {
			view.setText(item.share_name);
			btnShareItem.setBackgroundResource(item.icon_id);
			if (item.isAccessTokenValid(context)) {
				setAccessTokenVaildState();
			} else {
				setAccessTokenInVaildState();
			}
		}

	}

	public void setOnItemClickListener(OnItemClickListener l) {
		this.listener = l;
	}

	@Override
	public void onGlobalLayout() {
		int w = viewGroup.getMeasuredWidth();
		KakaLog.logDebug("shareItemView:" + w);
		LayoutParams lp = null;
		// The flag limits resizing to the first layout pass. The listener stays registered and
		// runs again after setLayoutParams triggers a new layout.
		if (!onFinishInflater) {
			// at most four items share the anchor's width
			int width = (w / 4);
			// With an anchor 720 pixels wide, four or more items get 180 each. Three items get 240
			// each, so a short list fills the whole width.
			if(total<4){
				width=w/total;
			}
			lp = new LayoutParams(width, getMeasuredHeight());
			setLayoutParams(lp);
		}
		onFinishInflater = true;

	}
}
