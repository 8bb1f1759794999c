/*
 * Shows adapter items as a horizontal carousel built from three equal slots, keeping the middle
 * slot on screen by holding scrollX at childWidth. Dragging moves the scroll offset directly. On
 * release or fling a Scroller animates to offset 0 or 2 * childWidth, and 230 ms later a handler
 * message rotates the slots, wraps currentDataIndex, notifies the FlingListener and refills the
 * newly exposed slot from the adapter. A Timer posts AUTO_SCROLL every 3 s so the same forward
 * path runs on the handler, with touch locked until the animation ends. Adapter changes reach
 * update() through the registered observer.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.Timer;
import java.util.TimerTask;

public class BannerLayout extends LinearLayout implements
		GestureDetector.OnGestureListener, Handler.Callback, View.OnClickListener {

	/**
	 * 滑动监听者，用于向应用显示当前的滑动的页
	 */
	private FlingListener listener;

	/**
	 * Fed by dispatchTouchEvent; only onFling, or onScroll with a null event, makes it report the
	 * gesture as consumed.
	 */
	private GestureDetector mGestureDetector;

	/**
	 * Drives every animated move of the scroll offset; computeScroll copies its current X into
	 * scrollTo on each frame.
	 */
	private Scroller mScroller;

	private Handler mHandler;

	/**
	 * Message code for one automatic forward step; codes 2 and 3 in handleMessage rotate the slots
	 * forward and backward.
	 */
	private static final int AUTO_SCROLL = 801;
		
	/**
	 * UI适配器
	 */
	private AbsBannerAdapter mAdapter;

	/**
	 * 数据源变更观察者
	 */
	private AdapterDataSetObserver mDataSetObserver;

	private int pageItemSize = 1; // 单页模位子个数

	private int childWidth; // 子view宽度

	private int screenWidth; // 屏幕宽度

	/**
	 * By the code, 21 is set while the finger moves left and leads onFling to the next item
	 * (message 2), 22 while it moves right and leads to the previous item (message 3), and -1 when
	 * the last scroll step was not a usable horizontal drag.
	 */
	private int direction = -1; // 用于判别前后一页的方向 21表示后 22表示前

	/**
	 * Set by onScroll and onFling; when true at the end of a touch, the child slots get
	 * ACTION_CANCEL instead of the real event so a drag does not turn into a click.
	 */
	private boolean gestureFlag = false; // 判别手指离开屏幕后是否要到下一页,true不到下一页

	private int currentViewIndex = 0; // 当前view

	/**
	 * Zero-based adapter position shown in the middle slot, kept in 0..totalCount-1 by wrapping in
	 * handleMessage and clamping in update().
	 */
	private int currentDataIndex = 0; // 当前数据Index

	/**
	 * Item count as of the last update() that saw a different count; handleMessage wraps indices
	 * with it.
	 */
	private int totalCount = 0; // 数据总数

	/**
	 * Cleared on the first onLayout, so the jump to the middle slot and the index reset happen
	 * only once.
	 */
	private boolean flag = true;// 第一次进来标示，以便滚动到中间。

	/**
	 * onScroll moves this forward after each accepted step, so the diff there is only the movement
	 * since the previous step.
	 */
	private float downPosition; // 记录每次手指按下的横坐标，用于做滑动切换的判断
	
	private float downPositionY; // 记录每次手指按下的纵坐标，用于做垂直方向滑动的判断
	
	private Timer autoTimer; // 自动滚动的时钟
	
	private BannerTouchEventListener touchlistener ; // 传递banner事件的监听者
	
	private TimerTask autoTimerTask ;
	
	private AdapterView.OnItemClickListener mOnItemClickListener ;
	
	/**
	 * Vertical scroll summed from onScroll during one gesture; it is reset on a fling and on a
	 * plain ACTION_UP.
	 */
	private int distanceY = 0 ;
	
	//是否需要按照时钟调用
	private boolean timeron = true ;
	
	/**
	 * True while an automatic step animates; dispatchTouchEvent drops every event until
	 * computeScroll sees the Scroller finished or stopAutoScrollTimer clears it.
	 */
	private boolean forbidtouchscroll = false ;
	
	private float screen_density ;	
	
	private int screenHeight ;
	
	private boolean mCanSlide = true ;
	
	public BannerLayout(Context context) {
		super(context);
		init(context);
	}

	public BannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Builds three RelativeLayout slots tagged 1 to 3, each as wide as the display, side by side;
	 * handleMessage later reorders these same three objects instead of creating new ones.
	 */
	private void init(Context context){
		mGestureDetector = new GestureDetector(this);

		mHandler = new SafeHandler(this);

		mScroller = new Scroller(context);
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screen_density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		LayoutParams p = new LinearLayout.LayoutParams(screenWidth,
				LayoutParams.FILL_PARENT);

		RelativeLayout child1 = new RelativeLayout(context);
		RelativeLayout child2 = new RelativeLayout(context);
		RelativeLayout child3 = new RelativeLayout(context);
		
		child1.setTag(1);
		child2.setTag(2);
		child3.setTag(3);
			
		setOrientation(LinearLayout.HORIZONTAL);

		addView(child1, p);
		addView(child2, p);
		addView(child3, p);
		
		//每个子view设置单独的点击响应
		child1.setOnClickListener(this) ;
		child2.setOnClickListener(this) ;
		child3.setOnClickListener(this) ;		
	}
	//自动滚动定时器构造
	public  void startAutoScrollTimer() {
		// Stopping first cancels and nulls any old timer and task, so each call creates a fresh
		// pair, since a cancelled TimerTask cannot be scheduled again. The first step comes after
		// 3 s, then one every 3 s.
		stopAutoScrollTimer();
		
		mCanSlide = true ;
		
		 if (autoTimer == null) {
			autoTimer = new Timer("TBBannerCycleScrollLayoutTimer");
		 }
		 
         if (autoTimerTask == null) {
        	autoTimerTask = new AutoScrollTask();
         }        
        
      autoTimer.scheduleAtFixedRate(autoTimerTask, 3000, 3000);
      
      timeron = true ;
     }
	//停止autoscroll
	public  void stopAutoScrollTimer() {
		
		// Also clears the touch lock so a cancelled automatic step cannot leave the banner
		// refusing touches; with timeron false, any AUTO_SCROLL already queued only returns true.
		mCanSlide = false ;
		
		//释放点击锁定
		forbidtouchscroll = false;
		if (autoTimerTask != null) {
			autoTimerTask.cancel();
			autoTimerTask = null;
		}
		if (autoTimer != null) {
			autoTimer.cancel();
			autoTimer.purge();
			autoTimer = null;
		}
		timeron = false;
	}

	//手指touch下后的事件监听，我们需要处理按下之后的结果，以比起后报错
	@Override
	public boolean onDown(MotionEvent e) {
		// Records the raw down point used by onScroll's drag steps and by onSingleTapUp.
		downPosition = e.getRawX();
		//记录down事件
		downPositionY = e.getRawY() ;
		
		//上报touch down事件
		if (touchlistener != null){
			touchlistener.OnBannerTouchDown() ;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	//单击响应我们需要处理点击事件，将其上报给上层
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		//根据按下的位置，进行上报
		int index = getClickIndex((int) downPosition, (int) downPositionY, null) ;
		// The position is currentDataIndex * pageItemSize + index. With pageItemSize 1 and the
		// base getClickIndex returning 0 this is just currentDataIndex, e.g. 4, and the click
		// reports the adapter view in the middle slot. mAdapter must be set before any tap reaches
		// here.
		if(index >= 0){
			if(currentDataIndex * pageItemSize + index < mAdapter.getCount())
				performItemClick(getChildAt(1), currentDataIndex
					* pageItemSize + index, -1);
		}
		return false;
	}
	//banner滑动行为监听，进行滑动的计算，决定是向前滑动还是向后滑动
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Drags only when the movement is mostly horizontal (|dy/dx| < 1) and scrollX is still
		// inside 0..2 * childWidth on the side it moves toward. A finger moving right lowers
		// scrollX toward the previous slot, and moving left raises it toward the next.
		if (e1 == null || e2 == null) {
			return true;
		}
		// Example: raw X 500 then 470 gives diff -30, and scrollTo below raises scrollX by 30.
		float diff = e2.getRawX() - downPosition;
		float distY = distanceY;
		// Summed even when the step is rejected, for the vertical-distance test in
		// dispatchTouchEvent.
		this.distanceY += distY;
		
		//滑到后一个
		if (diff > 0 && this.getScrollX() > 0
				&& Math.abs((e2.getY() - e1.getY()) / (e2.getX() - e1.getX())) < 1.0) {
			gestureFlag = true;
			direction = 22;
			downPosition = e2.getRawX();
			
			// 跟随滑动移动
			scrollTo(this.getScrollX() - (int)diff, 0);
			//重绘
			postInvalidate();
			
			TaoLog.Logd("BannerCycleScrollLayout",  "Banner::onScroll length>0");
		}
		//滑到前一个
		else if (diff < 0 && this.getScrollX() < (childWidth *2)
				&& Math.abs((e2.getY() - e1.getY()) / (e2.getX() - e1.getX())) < 1.0) {
			gestureFlag = true;
			direction = 21;
			downPosition = e2.getRawX();
			
			//滚动时移动
			scrollTo(this.getScrollX() - (int)diff, 0);
			//重绘
			postInvalidate();
			
			TaoLog.Logd("BannerCycleScrollLayout",  "Banner::onScroll length<0") ;
		} else {
			// Marks the drag as unusable, so an onFling right after it does nothing.
			direction = -1;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	//滑动事件处理，进行了竖直方向滑动，水平方向滑动的限制，防止混乱
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Needs the direction left by the last onScroll, a mostly horizontal path and more than 50
		// dp of travel from the down point, e.g. more than 100 px at density 2. Returning true
		// makes dispatchTouchEvent send the children a cancel.
		if (e1 == null || e2 == null) {
			return false;
		}
		if (direction == 21
				&& Math.abs((e2.getY() - e1.getY()) / (e2.getX() - e1.getX())) < 1
				&& e2.getX() - e1.getX() < -(screen_density*50)) {
			
			//向前滑动一个
			distanceY = 0 ;
			gestureFlag = true;
			// Animates over 250 ms to the right slot; message 2 after 230 ms rotates the slots
			// while the Scroller is still running.
			mScroller.startScroll(this.getScrollX(), 0, childWidth * 2 - this
					.getScrollX(), 0, 250);
			postInvalidate();
			mHandler.sendEmptyMessageDelayed(2, 230);
			return true;
		} else if (direction == 22
				&& Math.abs((e2.getY() - e1.getY()) / (e2.getX() - e1.getX())) < 1
				&& e2.getX() - e1.getX() > (screen_density*50)) {
			
			//向后滑动一个
			distanceY = 0 ;
			gestureFlag = true;
			// Uses the Scroller's default duration to reach the left slot; message 3 then rotates
			// the slots back.
			mScroller
					.startScroll(this.getScrollX(), 0, 0 - this.getScrollX(), 0);
			postInvalidate();
			mHandler.sendEmptyMessageDelayed(3, 230);
			return true;
		}
		return false;
	}
	//手指移动结束后的处理
	@Override
	public void computeScroll() {
		// Called during drawing; each postInvalidate keeps frames coming until the Scroller
		// finishes, and only then is the touch lock from an automatic step released.
		if (mScroller.computeScrollOffset()) {
			int currX = mScroller.getCurrX();
			scrollTo(currX, 0);
			
			postInvalidate();
		} else {
			//解除锁定
			forbidtouchscroll = false ;
		}
	}
	//手机touch后处理，上报事件处理，事件分发抑制（锁定后触摸屏无法滑动等）
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Always returns true so this view keeps receiving the whole gesture; while
		// forbidtouchscroll is set, events reach neither the detector nor the children.
		if(!forbidtouchscroll){
			
			TaoLog.Logd("BannerCycleScrollLayout", "banner Action "+ev.getAction());
			
			boolean ret = mGestureDetector.onTouchEvent(ev);
			// A consumed gesture (a fling) gives the children an ACTION_CANCEL copy instead of the
			// real event.
			if (ret) {
				gestureFlag = false;
	
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				
				if (touchlistener != null){
					touchlistener.OnBannerTouchUp() ;
				}
				
				super.dispatchTouchEvent(cancelEvent);
				
			} else {
				if (ev.getAction() == MotionEvent.ACTION_UP
						|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
					TaoLog.Logd("BannerCycleScrollLayout",  "Banner::onActionUP") ;
					TaoLog.Logd("BannerCycleScrollLayout", "Banner:: " + this.getScrollX()+" "+childWidth) ;
	
					// Snaps by distance from the middle slot: more than half a slot to either side
					// commits to that neighbour, otherwise it returns to childWidth. E.g.
					// childWidth 720 and scrollX 300: 300 - 720 = -420 < -360, so it goes to the
					// previous item.
					if (this.getScrollX() - childWidth < -(childWidth / 2)) {
						mScroller.startScroll(this.getScrollX(), 0, 0 - this
								.getScrollX(), 0);
						postInvalidate();
						mHandler.sendEmptyMessageDelayed(3, 230);
					} else if (this.getScrollX() - childWidth > (childWidth / 2)) {
						mScroller.startScroll(this.getScrollX(), 0, childWidth * 2
								- this.getScrollX(), 0);
						postInvalidate();
						mHandler.sendEmptyMessageDelayed(2, 230);
					} else {
						mScroller.startScroll(this.getScrollX(), 0, childWidth - this
								.getScrollX(), 0);
						postInvalidate();
					}
					
					//上报ontouchUP事件
					if (touchlistener != null){
						touchlistener.OnBannerTouchUp() ;
					}
					
				}
				// A drag happened, so the children get a cancel rather than the real event.
				if (gestureFlag) {
					gestureFlag = false;
	
					MotionEvent cancelEvent = MotionEvent.obtain(ev);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancelEvent);
					
					//上报OnTouchUP
					if (touchlistener != null){
						touchlistener.OnBannerTouchUp() ;
					}
					
				} else {
					if(MotionEvent.ACTION_UP == ev.getAction()){
						MotionEvent cancelEvent = null ;
						// Lets the ACTION_UP reach the children only when the vertical movement
						// summed by onScroll stays under 20 dp; more vertical movement turns it
						// into a cancel.
						if (Math.abs(distanceY) < (screen_density * 20)){
							super.dispatchTouchEvent(ev);
						}
						else{
							cancelEvent = MotionEvent.obtain(ev);
							cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
							super.dispatchTouchEvent(cancelEvent);
						}
						distanceY = 0 ;
					}
					else{
						super.dispatchTouchEvent(ev);
					}
					
					//上报OnTouchUP
					if (touchlistener != null){
						touchlistener.OnBannerTouchUp() ;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Codes 2 and 3 finish a step near the end of the Scroller's move: the slot now two positions
	 * away is moved to the other end, so the children again stand as previous, current, next.
	 * AUTO_SCROLL starts one forward step. Returns true only for these three codes.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean flag = false ;
		if (msg != null){
			//滑动后的重置位置处理
			if (msg.what == 2){
				// Moving child 0 to the end turns order A,B,C into B,C,A. The shown view C is now
				// at index 1, and setFinalX(childWidth) moves the end of the scroll there.
				RelativeLayout view = (RelativeLayout) getChildAt(0) ;
				removeView(view);
				addView(view);
				mScroller.setFinalX(childWidth);
				currentDataIndex++;
				// Wraps past the last item: with totalCount 5, index 4 becomes 0, listeners get
				// the 1-based index 1, and the moved slot is filled with item 1 as the new next
				// item.
				currentDataIndex = currentDataIndex < totalCount ? currentDataIndex : 0;
				FlingNotify(totalCount, currentDataIndex + 1) ;
				updateView(view, currentDataIndex + 1 < totalCount ? currentDataIndex + 1 : 0) ;
				flag = true ;
			}
			//滑动后前一个的重置处理
			else if(msg.what == 3) {
				RelativeLayout view = (RelativeLayout) getChildAt(2) ;
				removeView(view) ;
				addView(view, 0) ;
				mScroller.setFinalX(childWidth) ;
				currentDataIndex-- ;
				
				// Wraps below zero to the last item: index 0 with totalCount 5 becomes 4, and the
				// slot moved to the front is filled with item 3.
				currentDataIndex = currentDataIndex >= 0 ? currentDataIndex : totalCount - 1  ;
				FlingNotify(totalCount, currentDataIndex + 1) ;
				updateView(view, currentDataIndex - 1 >= 0 ? currentDataIndex - 1 : totalCount - 1)  ;
				flag = true ;
			}
			else if (msg.what == AUTO_SCROLL){
				if (timeron){
					//锁定触摸屏
					forbidtouchscroll = true ;
					
					//向后平滑滑动一个位置
					mScroller.startScroll(this.getScrollX(), 0, childWidth * 2 - this
							.getScrollX(), 0, 250);
					postInvalidate();
					mHandler.sendEmptyMessageDelayed(2, 230);
				}
				flag = true ;
			}
		}
		return flag ;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Taken from this view's laid-out width; it is the unit for every scroll target.
		childWidth = r - l;
		if (flag) {
			flag = false;
			// The first layout jumps to the middle slot in 2 ms and restarts at item 0.
			mScroller.startScroll(this.getScrollX(), 0, childWidth - this
					.getScrollX(), 0, 2);
			postInvalidate();
			
			currentDataIndex = 0 ;
		}
	}


	/**
	 * Passes the slot's first child as the convertView. The returned view is added only when the
	 * slot is empty, so later refreshes show only what the adapter writes into the view it was
	 * given.
	 */
	private void updateView(RelativeLayout child, int index) {
		View view = mAdapter.getView(index, child.getChildAt(0), child);
		if (child.getChildAt(0) == null){
			child.addView(view) ;
		}
	}

	/**
	 * Does nothing for an empty adapter. An unchanged count rebinds the three slots around
	 * currentDataIndex. A changed count is stored first, the index is clamped to the last item
	 * (e.g. index 6 with 4 items becomes 3), and listeners are told the position before rebinding.
	 */
	private void update() {
		if (mAdapter.getCount() > 0) {
			if (totalCount == mAdapter.getCount()) {
				updateView((RelativeLayout) getChildAt(2), currentDataIndex + 1 < totalCount ? currentDataIndex + 1 : 0);
				updateView((RelativeLayout) getChildAt(0), currentDataIndex - 1 >= 0 ? currentDataIndex - 1 : totalCount - 1);
				updateView((RelativeLayout) getChildAt(1), currentDataIndex);
			} else {
				totalCount = mAdapter.getCount();
				if (currentDataIndex >= totalCount) {
					currentDataIndex = totalCount - 1;
				}
				FlingNotify(totalCount, currentDataIndex + 1);
				updateView((RelativeLayout) getChildAt(2), currentDataIndex + 1 < totalCount ? currentDataIndex + 1 : 0);
				updateView((RelativeLayout) getChildAt(0), currentDataIndex - 1 >= 0 ? currentDataIndex - 1 : totalCount - 1);
				updateView((RelativeLayout) getChildAt(1), currentDataIndex);
			}
		}
	}

	/**
	 * The only path by which adapter data reaches the slots: onChanged rebinds them, while
	 * onInvalidated does nothing.
	 */
	public class AdapterDataSetObserver extends DataSetObserver {
		private Parcelable mInstanceState = null;

		@Override
		public void onChanged() {
			BannerLayout.this.update();
		}

		@Override
		public void onInvalidated() {
		}

		public void clearSavedState() {
			mInstanceState = null;
		}
	}

	/**
	 * 设置适配器
	 * 
	 * @param adapter
	 */
	public void setAdapter(AbsBannerAdapter adapter) {
		// Only registers the observer; the slots stay empty until the adapter reports a change.
		mAdapter = adapter;
		mDataSetObserver = new AdapterDataSetObserver();
		mAdapter.registerDataSetObserver(mDataSetObserver);
	}

	public AbsBannerAdapter getAdapter() {
		return mAdapter;
	}


	/**
	 * The base implementation always picks offset 0 within a page.
	 */
	protected int getClickIndex(int pointX, int pointY, View v) {
		return 0;
	}

	/**
	 * index is 1-based and pagesize is the item count; the middle slot is passed as the view.
	 */
	public void FlingNotify(int pagesize, int index) {
		if (listener != null) {
			listener.OnFlingFinished(getChildAt(1), index, pagesize);
		}
	}

	public void setFlingListener(FlingListener listener) {
		this.listener = listener;
	}

	/**
	 * Fling监听者
	 * 
	 */
	public interface FlingListener {

		public void OnFlingFinished(View view, int index, int pageSize);

	}
	
    /**
     * 周期性调用显得定时任务
     *
     */
    private final class AutoScrollTask extends TimerTask {
        /**
         * Runs on the Timer's thread and only posts AUTO_SCROLL, so the scrolling itself happens
         * in handleMessage on the handler's thread.
         */
        @Override
        public void run() {
        	if (timeron){
	            mHandler.sendEmptyMessage(AUTO_SCROLL);
        	}
       }
    }

	@Override
	public void onClick(View v) {
	}
	
	//包含单个子控件的上报
	public boolean performItemClick(View view, int position, long id) {
		// Reports the adapter view inside the given slot, with a null parent and the caller's id;
		// with no item listener set, it returns false and plays no sound.
		boolean handled = false;
		
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			ViewGroup child = (ViewGroup) view ;
			mOnItemClickListener.onItemClick(null, child.getChildAt(0), position, id);
			handled = true;
		}

		return handled;
	}
	
	// banner view 上报trigger
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		this.mOnItemClickListener = listener ;
	}
	//设置banner touch事件监听器
	public void setBannerTouchEventListener(BannerTouchEventListener tlistener){
		this.touchlistener = tlistener ;
	}
	
	//banner touch事件监听通知
	public static interface BannerTouchEventListener{
		public void OnBannerTouchDown() ;
		public void OnBannerTouchUp() ;
	}
	
}
