/*
 * Lays out one view per adapter item in a single horizontal row and reports item clicks and
 * scroll-edge hints. setAdapter asks the adapter for each view once, tags it with its index and
 * adds it to an inner LinearLayout. onClick uses that tag as the position it passes to
 * OnItemClickListener. On each draw, onDraw compares the scroll offset with the content width and
 * passes a TIP_* value to OnTipStateListener through Filiter.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ScrollListView extends HorizontalScrollView implements View.OnClickListener {
	/**
	 * Tip values tell which sides have more content to scroll to; TIP_BOTH is the default inside
	 * onDraw.
	 */
	public static final int
		TIP_NONE	=0,
		TIP_LEFT	=1,
		TIP_RIGHT	=2,
		TIP_BOTH	=3;
	
	BaseAdapter adapter;
	LinearLayout linear;
	Context context;
	OnItemClickListener listener;
	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ScrollListView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Builds every item view at once with no recycling; calling this again appends the new views
	 * after any views already added.
	 */
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
		if(adapter != null){
			View view;
			int count = adapter.getCount();
			for(int i = 0;i<count;i++){
				view = adapter.getView(i, null, this);
				view.setTag(Integer.valueOf(i));
				view.setOnClickListener(this);
				linear.addView(view);
			}
		}
	}
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	/**
	 * A HorizontalScrollView holds a single child, so every item goes into this one horizontal
	 * LinearLayout.
	 */
	private void init(){
		filiter = new Filiter(100);
		linear = new LinearLayout(context);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		linear.setOrientation(LinearLayout.HORIZONTAL);
		addView(linear);
	}
	private Filiter filiter;
	class Filiter{
		long lastTime = System.currentTimeMillis();
		private int delayTime=0;
		public Filiter(long delayTime){

		}
		/**
		 * Runs the task only when the time since lastTime is at least delayTime milliseconds.
		 */
		public void execute(Runnable run){
			long current = System.currentTimeMillis();
			if(current - lastTime>=delayTime){
				run.run();
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// totalW is the full content width and w is the visible width: with totalW 1000 and w 400,
		// scrollX 300 gives TIP_BOTH and scrollX 600 gives TIP_LEFT.
		int totalW = linear.getMeasuredWidth();
		int w = this.getMeasuredWidth();
		int scrollX = getScrollX();
		int tip = TIP_BOTH;
		if(scrollX == 0 || totalW == w){
			tip = TIP_NONE;
		}
		// Overflow wider than the view while near the start sets TIP_RIGHT here; the two
		// checks below then refine it.
		if(scrollX<=5 && totalW > w){
			tip = TIP_RIGHT;
		}
		if(scrollX+w == totalW && scrollX>0){
			tip = TIP_LEFT;
		}
		if(scrollX+w < totalW && scrollX>0){
			tip = TIP_BOTH;
		}
		final int t = tip;
		filiter.execute(new Runnable(){

			@Override
			public void run() {
				if(tipListener!=null){
					tipListener.onTipState(t);
				}
			}
			
		});
	}
	@Override
	public void onClick(View v) {
		if(listener!=null){
			// The tag is the Integer index set in setAdapter, so a view added any other way would
			// fail this cast.
			int index = (Integer) v.getTag();
			listener.onItemClick(index,v);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handle = super.onTouchEvent(ev);
		return handle;
	}
	public interface OnItemClickListener{
		public void onItemClick(int position,View view);
	}
	
	public interface OnTipStateListener{
		public void onTipState(int state);
	}
	OnTipStateListener tipListener;
	public void setOnTipStateListener(OnTipStateListener tipListener){
		this.tipListener = tipListener;
	}
}
