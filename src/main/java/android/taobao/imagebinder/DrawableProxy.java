/*
 * A Drawable that stands in for an image loaded from a URL. It forwards drawing, bounds and state
 * calls to a wrapped real drawable when one is held, and falls back to Drawable defaults when not.
 * Instances are reused through a static linked-list pool: obtain pops one and resets its fields,
 * and recycle releases the image and pushes the instance back. flushImg2Cache hands the real
 * drawable to the owning ImageBinder and drops it. The next draw then asks the owner for it from
 * memory or, failing that, has the owner bind the URL to the bound view again.
 */
package android.taobao.imagebinder;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrawableProxy extends Drawable {
	/**
	 * Cap on pooled instances; once reached, recycle leaves the instance out of the pool.
	 */
	private static final int MAX_POOL_SIZE = 50;
	private static Object sPoolSync = new Object();
	/**
	 * Head of the pool list, chained through mNext and guarded by sPoolSync; sPoolSize counts its
	 * entries.
	 */
	private static DrawableProxy sPool;
	private static int sPoolSize = 0;	
	private String mUrl;
	protected DrawableProxy mNext;
	protected Drawable mRealDrawable;
	private ImageBinder mOwner;
	private View mBindedView;
	
	/**
	 * Once set, draw no longer tries to reload the image, so reloading or rebinding happens at
	 * most once per use.
	 */
	private boolean mIsRecycled;
	
	/**
	 * Hands any still-held real drawable back to the owner before the proxy is collected.
	 */
	protected void finalize() throws Throwable{
		flushImg2Cache();
		super.finalize();
	}
	
	/**
	 * The pooled branch does not copy d's bounds onto the proxy as the constructor does.
	 * mBindedView was already cleared by recycle, so it must be set again with setBindedView.
	 */
	public static DrawableProxy obtain(Drawable d, String url, ImageBinder owner) {
		synchronized (sPoolSync) { 
			if (sPool != null) { 
				DrawableProxy m = sPool; 
				sPool = m.mNext; 
				m.mNext = null; 
				m.mIsRecycled = false;
				m.mUrl = url;
				m.mOwner = owner;
				m.mRealDrawable = d;
				sPoolSize--; 
				return m;
			}
		}
		return new DrawableProxy(d, url, owner);
	}
	
	private DrawableProxy(Drawable drawable, String url, ImageBinder owner){
		TaoLog.Logd("DrawableProxy", "create DrawableProxy:"+url);
		mRealDrawable = drawable;	
		mUrl = url;
		mIsRecycled = false;
		mOwner = owner;
		// d must be non-null here, because its bounds are read.
		super.setBounds(mRealDrawable.getBounds());
	}
	
	public void draw(Canvas canvas){
		// The real drawable was flushed to the cache: try to get it back from memory,
		// otherwise let the owner bind the image to the view again.
		if(!mIsRecycled && mRealDrawable == null){
			TaoLog.Logd("DrawableProxy", "reload:"+mUrl);
			mRealDrawable = mOwner.getDrawableInMem(mUrl);	
			if(mRealDrawable != null){
				// Only all-zero bounds are replaced, so a drawable from memory that already has
				// bounds keeps them.
				if(mRealDrawable.getBounds().left == 0 && mRealDrawable.getBounds().right == 0 
						&& mRealDrawable.getBounds().top ==0 && mRealDrawable.getBounds().bottom == 0)
					mRealDrawable.setBounds(getBounds());
			}
			else{		
				if(mBindedView != null){
					// Set before asking the owner to rebind, so later draws of this proxy do
					// nothing until it is obtained again.
					mIsRecycled = true;
					// If the proxy is not the view's background, the view is cast to ImageView, so
					// it must be one.
					if(mBindedView.getBackground() == this){
						mOwner.setBackgroundDrawable(mUrl, mBindedView);
					}
					else{
						mOwner.setImageDrawable(mUrl, (ImageView)mBindedView);
					}
				}
			}
			// Layout is requested because intrinsic size and opacity now come from the reloaded
			// drawable.
			if(mBindedView != null && mRealDrawable != null){
				mBindedView.requestLayout();
				mBindedView.invalidate();
			}
		}
		else if(mRealDrawable != null){
			// The proxy's bounds are reapplied on every draw, so the real drawable follows bounds
			// set while it was absent.
			mRealDrawable.setBounds(getBounds());
			mRealDrawable.draw(canvas);
		}
	}
	
	protected String getUrl(){
		return mUrl;
	}
	
	protected boolean isRecycled(){
		return mIsRecycled;
	}
	
	protected void flushImg2Cache(){
		TaoLog.Logd("DrawableProxy", "cache img:"+mUrl);
		if(mRealDrawable != null){
			Drawable tmpDrawable = mRealDrawable;
			// The field is cleared before releaseDrawable runs, so the proxy stops referencing the
			// drawable and later draws take the reload path.
			mRealDrawable = null;
			mOwner.releaseDrawable(tmpDrawable);
		}
	}
	
	protected View getBindedView(){
		return mBindedView;
	}
	
	protected void recycle(){
		TaoLog.Logd("DrawableProxy", "recycle:"+mUrl);
		flushImg2Cache();
		// The recycled flag keeps draw from reloading while mOwner is null.
		mIsRecycled = true;
		mUrl = null;
		mBindedView = null;
		mOwner = null;
		synchronized (sPoolSync) {
			 // With the pool full, the instance is not linked in and is simply left for
			 // collection.
			 if (sPoolSize < MAX_POOL_SIZE) {
	            mNext = sPool; 
	            sPool = this; 
	            sPoolSize++;
	        }
		}
	}
	
	protected void setBindedView(View view){
		mBindedView = view;
	}
	
	public void setFilterBitmap(boolean filter) {
		if(mRealDrawable != null)
			mRealDrawable.setFilterBitmap(filter);
	}
	
	public void setDither(boolean dither) {
		if(mRealDrawable != null)
			mRealDrawable.setDither(dither);
	}
	
	public int getChangingConfigurations() {
		return mRealDrawable != null ? mRealDrawable.getChangingConfigurations():super.getChangingConfigurations();
	}
	
	public void setAlpha(int alpha) {
		if(mRealDrawable != null)
			mRealDrawable.setAlpha(alpha);
	}
	
	public void setColorFilter(ColorFilter cf) {
		if(mRealDrawable != null)
			mRealDrawable.setColorFilter(cf);
	}
	
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
		throws XmlPullParserException, IOException {
		if(mRealDrawable != null)
			mRealDrawable.inflate(r, parser, attrs);
	}
	
	public int getIntrinsicWidth() {
		return mRealDrawable != null ? mRealDrawable.getIntrinsicWidth():super.getIntrinsicWidth();
	}
	
	public int getIntrinsicHeight() {
		return mRealDrawable != null ? mRealDrawable.getIntrinsicHeight():super.getIntrinsicHeight();
	}
	
	public int getOpacity() {
		// With no real drawable, opacity is reported as unknown rather than taken from Drawable.
		return mRealDrawable != null ? mRealDrawable.getOpacity():PixelFormat.UNKNOWN;
	}
	
	/**
	 * Both setBounds overloads store the bounds on the proxy as well, so draw can reapply them
	 * after a reload.
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if(mRealDrawable != null){
			mRealDrawable.setBounds(left, top, right, bottom);
		}
	}
	
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		if(mRealDrawable != null)
			mRealDrawable.setBounds(bounds);
	}
	
	public void setChangingConfigurations(int configs) {
		if(mRealDrawable != null)
			mRealDrawable.setChangingConfigurations(configs);
	}
	
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		if(mRealDrawable != null)
			mRealDrawable.setColorFilter(color, mode);
	}
	
	public void clearColorFilter() {
		if(mRealDrawable != null)
			mRealDrawable.clearColorFilter();
	}
	
	public boolean isStateful() {
		return mRealDrawable != null ? mRealDrawable.isStateful():super.isStateful();
	}
	
	public boolean setState(int[] stateSet) {
		return mRealDrawable != null ? mRealDrawable.setState(stateSet):super.setState(stateSet);
	}
	
	public int[] getState() {
		return mRealDrawable != null ? mRealDrawable.getState():super.getState();
	}
	
	public boolean setVisible(boolean visible, boolean restart) {
		return mRealDrawable != null ? mRealDrawable.setVisible(visible, restart):super.setVisible(visible, restart);
	}
	
	public Region getTransparentRegion() {
		return mRealDrawable != null ? mRealDrawable.getTransparentRegion():super.getTransparentRegion();
	}
	
	public int getMinimumWidth() {
		return mRealDrawable != null ? mRealDrawable.getMinimumWidth():super.getMinimumWidth();
	}
	
	public int getMinimumHeight(){
		return mRealDrawable != null ? mRealDrawable.getMinimumHeight():super.getMinimumHeight();
	}
	
	public boolean getPadding(Rect padding) {
		return mRealDrawable != null ? mRealDrawable.getPadding(padding):super.getPadding(padding);
	}

	public Drawable getRealDrawable() {
		return mRealDrawable;
	}
}
