/*
 * Draws a dimmed overlay with a round cutout over a scanning area and moves it through three
 * modes. switchViewMode changes which child views are visible and starts a RadiusZoomAnimation.
 * onDraw reads that animation's radius on each frame and invalidates the view until the animation
 * ends. MODE_FIRST shows one logo and, after one second, switches to MODE_SCAN. MODE_SCAN opens
 * the circle with zoomOut and then shows the scan frame. MODE_STOP shrinks it with zoomIn, then
 * shows the no-result text and makes the view clickable so it can notify OnStopViewTouchListener.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.widget.RadiusZoomAnimation;

public class RoundScanView extends RelativeLayout implements View.OnClickListener{
	public enum VIEW_MODE {MODE_FIRST,MODE_STOP,MODE_SCAN}
	/**
	 * Starts in MODE_FIRST, so onDraw skips the overlay until switchViewMode moves to another
	 * mode.
	 */
	private VIEW_MODE currentMode = VIEW_MODE.MODE_FIRST;
	 private ImageView mScanBar;
	 private View scanView,noResult;
	 private View logo_des_m,logo_des_b;
    private Animation scanAnimationBegin;
    private LinearLayout linear;
    private RadiusZoomAnimation animation;
    private boolean needRound = true;
    
	public RoundScanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RoundScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundScanView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * When the layout is inflated from XML, the constructors run before the children are added, so
	 * this second init() call is the one that finds them.
	 */
	@Override
	protected void onFinishInflate() {
		// 自动执行
		super.onFinishInflate();
		init();
	}

	/**
	 * Looks up the children by id; a lookup that finds nothing leaves its field null.
	 */
	private void init() {
	    scanView = (FrameLayout)findViewById(R.id.layout_round);
	    mScanBar = (ImageView) findViewById(R.id.bar_scan_net);
	    noResult = findViewById(R.id.noresult_des);
	    linear = (LinearLayout)findViewById(R.id.linear);
	    logo_des_m = findViewById(R.id.logo_des_m);
	    logo_des_b = findViewById(R.id.logo_des_b);
	}
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	// Runs on every layout pass, but startScanAnimation builds and starts the scan bar
    	// animation only once.
    	startScanAnimation();
    }
	/**
	 * zoomIn and zoomOut are only created here, so this must run before switchViewMode reaches
	 * MODE_SCAN or MODE_STOP; both use half the side as their radius value.
	 */
	public void setScanBarSidLen(int length) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(length,length);
		mScanBar.setLayoutParams(layoutParams);
		zoomIn = new RadiusZoomAnimation(length/2,false,false);
		zoomIn.setDuration(300);
		zoomOut = new RadiusZoomAnimation(length/2,true,false);
		zoomOut.setDuration(300);
	}
	public void startScanAnimation(){
		Log.d("_ray", "scanning anim view : start scan ");
	   	if(scanAnimationBegin == null){
	     	// Moves the bar vertically from its top minus its height down to its height, and
	     	// repeats forever with fill-after; the null check keeps later layouts from restarting
	     	// it.
	     	scanAnimationBegin = new TranslateAnimation(0.0f, 0.0f, mScanBar.getTop() - mScanBar.getMeasuredHeight() ,mScanBar.getMeasuredHeight());
	     	scanAnimationBegin.setDuration(1500);
	    	scanAnimationBegin.setFillAfter(true);
	    	scanAnimationBegin.setRepeatCount(Animation.INFINITE);
	    	scanAnimationBegin.setInterpolator(new AccelerateDecelerateInterpolator());
	    	mScanBar.startAnimation(scanAnimationBegin);
	    }
	}
	/**
	 * Stores the animation even when it is null, which leaves onDraw with the plain half-size
	 * circle, then redraws so onDraw picks it up.
	 */
	private void startAnimation(RadiusZoomAnimation anim){
		if(anim != null){
			anim.start();
		}
		setZoonAnimation(anim);
		invalidate();
	}

	private void setZoonAnimation(RadiusZoomAnimation anim){
		animation = anim;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Outside MODE_FIRST, and while needRound holds, it fills the whole canvas with the
		// half-transparent colour and then punches a circle through it.
		if(currentMode != VIEW_MODE.MODE_FIRST && needRound){
			boolean needInvalidate =false;
			// The circle centre is scanView's centre in this view's coordinates: for a
			// 400-pixel-wide scanView at left 40 inside linear at left 0, x = 240 and r = 200.
			int half = scanView.getMeasuredWidth()/2;
			int left = linear.getLeft()+scanView.getLeft();
			int top = linear.getTop()+scanView.getTop();
			float x = left+half;
			float y = top+half;
			float r = half;
			if(animation != null){
				// Seeded with the current radius, so r still has a value after getTransformation
				// reports that the animation has finished.
				RadiusZoomAnimation.Transformation outTransformation = new RadiusZoomAnimation.Transformation();
				outTransformation.radius = animation.getRadius();
				if(animation.getTransformation(System.currentTimeMillis(), outTransformation)){
					needInvalidate = true;
					r = outTransformation.radius;
				} else {
					// A finished animation with fill-after set makes this pass draw nothing at
					// all, not even the default content.
					if(animation.isFillAfter()){
						return;
					}
					r = outTransformation.radius;
				}
			}
			
			// A zero or negative radius gives no cutout, only normal drawing, but an animation
			// that is still running keeps requesting frames.
			if(r <= 0) {
				super.onDraw(canvas);
				if(needInvalidate){
					invalidate();
				}
				return;
			}
			canvas.drawColor(this.getResources().getColor(R.color.half_transparent));
			Paint p = new Paint();
			p.setAntiAlias(true); 
			// CLEAR mode erases the pixels under the circle, so the area inside the circle shows
			// what is behind the overlay.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			Path path = new Path();
			path.addCircle(x, y, r, Path.Direction.CW);
			canvas.drawPath(path, p);
			if(needInvalidate){
				invalidate();
			}
		} else {
			super.onDraw(canvas);
		}
	}
	RadiusZoomAnimation zoomIn,zoomOut;
	public void switchViewMode(VIEW_MODE mode){
		final VIEW_MODE current = mode;
		needRound = true;
		// Each mode change removes the click handler first; only the end of zoomIn in MODE_STOP
		// sets it again.
		setOnClickListener(null);
		if(current == VIEW_MODE.MODE_FIRST){
			needRound = false;
			noResult.setVisibility(View.INVISIBLE);
			currentMode = VIEW_MODE.MODE_FIRST;
			scanView.setVisibility(View.INVISIBLE);
			logo_des_m.setVisibility(View.VISIBLE);
			logo_des_b.setVisibility(View.INVISIBLE);
			// Posted on the main looper so the automatic step from MODE_FIRST to MODE_SCAN happens
			// on the UI thread one second later.
			Handler ha = new Handler(Looper.getMainLooper());
			ha.postDelayed(new Runnable(){

				@Override
				public void run() {
					switchViewMode(VIEW_MODE.MODE_SCAN);
				}
				
			}, 1000);
		}
		if(current == VIEW_MODE.MODE_SCAN){
			needRound = true;
			noResult.setVisibility(View.INVISIBLE);
			scanView.setVisibility(View.INVISIBLE);
			logo_des_m.setVisibility(View.INVISIBLE);
			logo_des_b.setVisibility(View.VISIBLE);
			// Compares against the previous mode, which is only overwritten below; logo_des_b
			// slides in only when the view is coming from MODE_FIRST.
			if(currentMode == VIEW_MODE.MODE_FIRST){
				Animation translate = getTranslateAnim();
				logo_des_b.startAnimation(translate);
			}
			currentMode = current;
			// Reset before reuse, because the same zoomOut instance serves every visit to
			// MODE_SCAN.
			zoomOut.reset();
			zoomOut.setAnimationListener(new RadiusZoomAnimation.AnimatonListener() {
				
				@Override
				public void onAnimationStart() {
				}
				
				@Override
				public void onAnimationRepeat() {
					
				}
				@Override
				public void onAnimationEnd() {
					KakaLog.logDebug("zoomOut End");
					scanView.setVisibility(VISIBLE);
				}
			});
			startAnimation(zoomOut);
		}
		if(current == VIEW_MODE.MODE_STOP){
			needRound = true;
			if(currentMode == VIEW_MODE.MODE_FIRST){
				noResult.setVisibility(View.INVISIBLE);
				scanView.setVisibility(View.INVISIBLE);
				logo_des_m.setVisibility(View.INVISIBLE);
				logo_des_b.setVisibility(View.VISIBLE);
				}
			if(currentMode == VIEW_MODE.MODE_SCAN){
				scanView.setVisibility(View.INVISIBLE);
				logo_des_m.setVisibility(View.INVISIBLE);
				logo_des_b.setVisibility(View.VISIBLE);
			}
			currentMode = current;
			zoomIn.reset();
			// Fill-after makes onDraw draw nothing once zoomIn finishes, until its end listener
			// turns off needRound and requests a redraw.
			zoomIn.setfillAfter(true);
			zoomIn.setAnimationListener(new RadiusZoomAnimation.AnimatonListener() {
				
				@Override
				public void onAnimationStart() {
				}
				
				@Override
				public void onAnimationRepeat() {
					
				}
				@Override
				public void onAnimationEnd() {
					noResult.setVisibility(View.VISIBLE);
					needRound = false;
					KakaLog.logDebug("zoomIn End");
					RoundScanView.this.setOnClickListener( RoundScanView.this);
					RoundScanView.this.invalidate();
				}
			});
			startAnimation(zoomIn);

		}
	}
	private Animation getTranslateAnim(){
		// Starts logo_des_b at logo_des_m's vertical position and slides it back to its own place
		// over 500 ms.
		TranslateAnimation translate = new TranslateAnimation(0, 0,logo_des_m.getTop()-logo_des_b.getTop(), 0);
		translate.setDuration(500);
		return translate;
	}
	public int getRoundDiameter(){
		// Returns 0 when scanView was never found; getRoundTop and getRoundLeft have no such
		// check.
		return scanView!=null?scanView.getMeasuredWidth():0;
	}
	public int getRoundTop(){
		return linear.getTop()+scanView.getTop();
	}
	public int getRoundLeft(){
		return linear.getLeft()+scanView.getLeft();
	}
	/**
	 * Gives, as a fraction of this view's height, the top of a square of side mapSide centred in
	 * the circle: top 100, diameter 400, mapSide 300, height 1000 gives (100 + 50) / 1000 = 0.15;
	 * (diameter - mapSide) / 2 is integer division.
	 */
	public float getMarginTopRate(int mapSide){
		float rate = 0;
		if(scanView!=null){
			int top = getRoundTop();
			int diamater = scanView.getMeasuredWidth();
			rate = (top+(diamater - mapSide)/2)/(float)getMeasuredHeight();
		}
		return rate;
	}
	/**
	 * Reached only after zoomIn ends in MODE_STOP, because that is the only place where this view
	 * is set as its own click listener.
	 */
	@Override
	public void onClick(View v) {
		if(stopTouchListener != null){
			stopTouchListener.onTouch();
		}
		
	}
	public interface OnStopViewTouchListener{
		public void onTouch();
	}
	OnStopViewTouchListener stopTouchListener;
	public void setOnStopViewTouchListener(OnStopViewTouchListener listener){
		stopTouchListener = listener;
	}
}
