/*
 * Plays a locate animation in which four corner markers, each trailed by three fading shadow
 * images, slide from the on-screen position of a box view to a rectangle reported in camera
 * coordinates. setCameraResolution and onMeasure supply the camera size and the scale ratios,
 * setBoxView supplies the start box, and setRects converts the target rectangle, builds one set of
 * animations per corner and starts them. Each corner's shadows start 50, 100 and 400 ms after the
 * corner itself. When all four animations of the top-left group end, every corner is hidden and
 * the view stops drawing its children until the next setRects.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;

/**
 * Listens only for the end of the top-left group's animations, which serves for all four groups
 * since they share the same durations and delays.
 */
public class CameraLocateView extends FrameLayout implements
		AnimationListener {

	Context context;

	CornerImageGroup cornerLT;
	CornerImageGroup cornerLB;
	CornerImageGroup cornerRT;
	CornerImageGroup cornerRB;
	
	/**
	 * Start rectangle in this view's coordinates, computed once from the box view and then reused;
	 * its right and bottom are already reduced by one corner image's size.
	 */
	private Rect mRectBox;
	private Point mCameraResolution;
	private Point[] mPts;
	
	View viewBox;
	/**
	 * Cached measured size of the top-left corner image; zero means not measured yet, so the
	 * getters try again.
	 */
	int cornerHeight = 0;
	int cornerWidth =0;
	/**
	 * Cleared when the locate animation ends so dispatchDraw skips the children, and set again by
	 * setRects.
	 */
	boolean dispatch = true;
	/**
	 * Scale factors from rotated camera pixels to this view's pixels; zero until both the
	 * resolution and a non-zero measured size are known.
	 */
	float ratioh = 0.0F;
	float ratiow = 0.0F;

	public CameraLocateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;;
		init();
	}

	public CameraLocateView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Builds the four corner groups from the inflated layout and hides them; setRects makes each
	 * image visible as its animation starts.
	 */
	private void init() {
		View v = inflate(context, R.layout.layout_left_shadow, this);
		
		cornerLT = new CornerImageGroup(
				(ImageView) v.findViewById(R.id.corner_lt),
				(ImageView) v.findViewById(R.id.corner_lt_shadow0),
				(ImageView) v.findViewById(R.id.corner_lt_shadow1),
				(ImageView) v.findViewById(R.id.corner_lt_shadow2));
		cornerLB = new CornerImageGroup(
				(ImageView) v.findViewById(R.id.corner_lb),
				(ImageView) v.findViewById(R.id.corner_lb_shadow0),
				(ImageView) v.findViewById(R.id.corner_lb_shadow1),
				(ImageView) v.findViewById(R.id.corner_lb_shadow2));
		cornerRT = new CornerImageGroup(
				(ImageView) v.findViewById(R.id.corner_rt),
				(ImageView) v.findViewById(R.id.corner_rt_shadow0),
				(ImageView) v.findViewById(R.id.corner_rt_shadow1),
				(ImageView) v.findViewById(R.id.corner_rt_shadow2));
		cornerRB = new CornerImageGroup(
				(ImageView) v.findViewById(R.id.corner_rb),
				(ImageView) v.findViewById(R.id.corner_rb_shadow0),
				(ImageView) v.findViewById(R.id.corner_rb_shadow1),
				(ImageView) v.findViewById(R.id.corner_rb_shadow2));

		cornerLT.setVisibility(View.INVISIBLE);
		cornerLB.setVisibility(View.INVISIBLE);
		cornerRT.setVisibility(View.INVISIBLE);
		cornerRB.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Reads the measured height lazily because it is zero before layout; a zero result is not
	 * cached, so the next call tries again.
	 */
	private int getCornerHeight(){
		if(cornerHeight==0){
			ImageView image = (ImageView)findViewById(R.id.corner_lt);
			cornerHeight = image.getMeasuredHeight();
		}
		return cornerHeight;
	}
	
	private int getCornerWidth(){
		if(cornerWidth==0){
			ImageView image =(ImageView)findViewById(R.id.corner_lt);
			cornerWidth=image.getMeasuredWidth();
		}
		return cornerWidth;
	}

	/**
	 * 四个角定位动画效果
	 * 
	 * @param rect
	 *            相机坐标系中的box
	 */
	public void setRects(Rect rect) {
		// Requires setCameraResolution to have been called, since changeCoordinateSystem reads
		// mCameraResolution without a null check. Resetting dispatch lets the children draw again
		// after a previous run hid them.
		dispatch = true;
		
		Rect rectTo = changeCoordinateSystem(rect);
		// Pulling right and bottom in by one corner image's size lets the images on those edges,
		// which are placed by their top-left point, end inside the target edge rather than past
		// it.
		rectTo.bottom = rectTo.bottom-getCornerHeight();
		rectTo.right = rectTo.right -getCornerWidth();
		// If the box view is unset or not yet measured, computBoxRect returns null, no animation
		// runs and the next call tries again.
		if (mRectBox == null) {
			mRectBox = computBoxRect();
			if(mRectBox !=null){
				mRectBox.bottom = mRectBox.bottom -getCornerHeight();
				mRectBox.right = mRectBox.right -getCornerWidth();
			}
		}

		KakaLog.logDebug("RectBox:" + mRectBox + "-rectTo:" + rectTo);
		if(mRectBox!=null){
			ImageGroupAnimation[] animationGroup = generateAnimation(mRectBox, rectTo);
			
			cornerLT.startAnimation(animationGroup[0]);
			// Only the top-left group reports back; its end callback hides all four corners.
			animationGroup[0].setAnimationlistener(this);
			cornerLB.startAnimation(animationGroup[1]);
			cornerRT.startAnimation(animationGroup[2]);
			cornerRB.startAnimation(animationGroup[3]);
		}
	
		invalidate();
	}

	public void setBoxView(View view) {
		this.viewBox = view;
	}

	/**
	 * Gives the box view's bounds relative to this view by subtracting the two window positions;
	 * for example a 200x100 box at window (40, 300) inside this view at (0, 100) yields (40, 200,
	 * 240, 300).
	 */
	private Rect computBoxRect() {
		Rect rect = null;
		if (viewBox != null) {
			int mViewBoxW = viewBox.getMeasuredWidth();
			int mViewBoxH = viewBox.getMeasuredHeight();
			
			KakaLog.logDebug("boxw:" + mViewBoxW + "-boxh:" + mViewBoxH);
			if(mViewBoxW ==0 || mViewBoxH == 0){
				return rect;
			}
			int[] viewBoxLoaction = new int[2];
			int[] location = new int[2];
			getLocationInWindow(location);
			KakaLog.logDebug("this locationx:" + location[0] + "-this locationy:"
					+ location[1]);
			viewBox.getLocationInWindow(viewBoxLoaction);
			KakaLog.logDebug("viewBoxLocationx:" + viewBoxLoaction[0]
					+ "-viewBoxLoactiony:" + viewBoxLoaction[1]);

			int left = viewBoxLoaction[0] - location[0];
			int top = viewBoxLoaction[1] - location[1];
			int right = left + mViewBoxW;
			int bottom = top + mViewBoxH;

			rect = new Rect(left, top, right, bottom);
		}

		return rect;
	}

	/**
	 * Pairs each corner with the matching edges of both rectangles, top-left with left and top,
	 * left-bottom with left and bottom and so on, so each corner moves straight from its start
	 * corner to its target corner.
	 */
	private ImageGroupAnimation[] generateAnimation(Rect rectFrom, Rect rectTo) {
		ImageGroupAnimation[] animationArray = new ImageGroupAnimation[4];
		Animation[] anims =null;
		anims = getAnimation(rectFrom.left, rectTo.left, rectFrom.top, rectTo.top);
		animationArray[0] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3],
				cornerLT);
		anims = getAnimation(rectFrom.left, rectTo.left, rectFrom.bottom,
				rectTo.bottom);
		animationArray[1] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3],
				cornerLB);

		anims = getAnimation(rectFrom.right, rectTo.right, rectFrom.top,
				rectTo.top);
		animationArray[2] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3],
				cornerRT);

		anims = getAnimation(rectFrom.right, rectTo.right, rectFrom.bottom,
				rectTo.bottom);
		animationArray[3] = new ImageGroupAnimation(anims[0], anims[1], anims[2], anims[3],
				cornerRB);

		return animationArray;
	}
	/**
	 * Returns the corner's animation at index 0 and its three shadows at 1 to 3. The corner takes
	 * 150 ms; each shadow takes 200 ms and fades to transparent from a lower starting alpha the
	 * further it trails. With the 50, 100 and 400 ms start delays, a group finishes about 600 ms
	 * after it starts.
	 */
	private Animation[] getAnimation(int fromX, int toX, int fromY, int toY){
		KakaLog.logDebug("getAnim:fx:"+fromX+"-tox:"+toX+"-fy:"+fromY +"-toy:"+toY);
		Animation[] animations = new Animation[4];
		
		Animation a = getAnimation0(fromX, toX, fromY, toY);
		a.setDuration(150);
		animations[0] = a;
		
		// shadows fade out while following the corner
		a = getAnimation1(fromX, toX, fromY, toY, .8f,0);
		a.setDuration(200);
		animations[1] =a;
		
		a = getAnimation1(fromX, toX, fromY, toY, .6f,0);
		a.setDuration(200);
		animations[2] =a;
		
		a = getAnimation1(fromX, toX, fromY, toY, .3f,0);
		a.setDuration(200);
		animations[3] =a;
		
		return animations;
	}
	/**
	 * Fill-after keeps the corner at its target once the move ends; the translation is an offset
	 * from where the layout placed the image.
	 */
	private Animation getAnimation0(int fromX, int toX, int fromY, int toY){
		TranslateAnimation a;
		a = new TranslateAnimation(fromX, toX, fromY, toY);
		a.setFillAfter(true);
		return a;
	}
	
	
	/**
	 * Once the animation has ended the children are skipped, so the corners and any shadows held
	 * by fill-after are not drawn.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(dispatch){
		    super.dispatchDraw(canvas);			
		}else{
			canvas.drawColor(Color.TRANSPARENT);
		}
	}
	/**
	 * AnimationSet(false) lets each child keep its own interpolator; the set's fill-after holds
	 * the shadow at its final position and alpha.
	 */
	private Animation getAnimation1(int fromX, int toX, int fromY, int toY, float alphaFrom, float alphaTo){
		AnimationSet set;

		set = new AnimationSet(false);
		TranslateAnimation a = new TranslateAnimation(fromX, toX, fromY, toY);
		AlphaAnimation b = new AlphaAnimation(alphaFrom, alphaTo);
		set.addAnimation(b);
		set.addAnimation(a);
		set.setFillAfter(true);
		return set;
	}
	
	/**
	 * Only the first call has any effect. For example a 1280x720 preview is stored as 720x1280,
	 * and a measured 360x640 view then gives ratiow and ratioh of 0.5.
	 */
	public void setCameraResolution(Point pt){
		if(mCameraResolution==null){
			// camera preview is rotated, so width and height are swapped
			mCameraResolution = new Point();
			mCameraResolution.x=pt.y;
			mCameraResolution.y=pt.x;
			KakaLog.logDebug("width:"+ getMeasuredWidth() +"-height:"+ getMeasuredHeight() +"-r.x:"+pt.y+"-r.y:"+pt.x);
			// Covers the case where the view was measured before the resolution arrived; onMeasure
			// covers the reverse order.
			setParams(getMeasuredWidth(), getMeasuredHeight());
			KakaLog.logDebug("ratiow:"+ratiow+"-ratioh:"+ ratioh);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setParams(getMeasuredWidth(), getMeasuredHeight());
	}
	
	/**
	 * Skipped until both a non-zero size and the resolution are known. Once both ratios are
	 * non-zero they are kept, so later measurements do not change them.
	 */
	private void setParams(int surfaceWidth, int surfaceHeight){
		if((surfaceHeight ==0 || surfaceWidth==0) || (mCameraResolution ==null)){
			return;
		}
		if(ratioh ==0 || ratiow ==0){
			Point pt = mCameraResolution;
			ratiow = surfaceWidth / (float)pt.x;
			ratioh = surfaceHeight / (float)pt.y;
		}
	}
	
	/**
	 * Maps a rectangle from camera coordinates into this view by rotating it a quarter turn and
	 * then scaling. With a stored resolution of 720x1280 and both ratios 0.5, the camera rectangle
	 * (100, 200, 300, 400) becomes (320, 100, 520, 300) before scaling and (160, 50, 260, 150)
	 * after it.
	 */
	private Rect changeCoordinateSystem(Rect rect) {
		
		int current_sys_left = mCameraResolution.x-rect.bottom;
		int current_sys_top = rect.left;
		int current_sys_right = mCameraResolution.x - rect.top;
		int current_sys_bottom = rect.right;
		
		Rect out = new Rect();
		out.left = (int) (current_sys_left * ratiow);
		out.top = (int) (current_sys_top * ratioh);
		out.right = (int) (current_sys_right * ratiow);
		out.bottom = (int) (current_sys_bottom * ratioh);

		return out;

	}

	/**
	 * Holds one corner image and its three shadow images so they can be shown, hidden and animated
	 * as a unit.
	 */
	class CornerImageGroup {

		ImageView img;
		ImageView shadow0;
		ImageView shadow1;
		ImageView shadow2;

		public CornerImageGroup(ImageView img, ImageView shadow0,
				ImageView shadow1, ImageView shadow2) {
			this.img = img;
			this.shadow0 = shadow0;
			this.shadow1 = shadow1;
			this.shadow2 = shadow2;

		}

		public void setVisibility(int visibility) {
			img.setVisibility(visibility);
			shadow0.setVisibility(visibility);
			shadow1.setVisibility(visibility);
			shadow2.setVisibility(visibility);
		}

		/**
		 * Starts the corner at once and each shadow after 50, 100 and 400 ms on the main looper;
		 * each image becomes visible only when its own animation starts, so the shadows appear one
		 * after another behind the corner.
		 */
		public void startAnimation(final ImageGroupAnimation animation) {

			img.startAnimation(animation.img);
			img.setVisibility(View.VISIBLE);
			Handler ha = new Handler(context.getMainLooper());

			ha.postDelayed(new Runnable() {
				public void run() {
					shadow0.startAnimation(animation.shadow0);
					shadow0.setVisibility(View.VISIBLE);
				}
			}, 50);

			ha.postDelayed(new Runnable() {
				public void run() {
					shadow1.startAnimation(animation.shadow1);
					shadow1.setVisibility(View.VISIBLE);
				}
			}, 100);

			ha.postDelayed(new Runnable() {
				public void run() {
					shadow2.startAnimation(animation.shadow2);
					shadow2.setVisibility(View.VISIBLE);
				}
			}, 400);
		}

	}

	/**
	 * Bundles the four animations of one corner group and turns their separate callbacks into a
	 * single end notification for an optional listener.
	 */
	class ImageGroupAnimation  implements AnimationListener{

		CornerImageGroup imageGroup;

		Animation img;
		Animation shadow0;
		Animation shadow1;
		Animation shadow2;
		
		boolean isStart = false;
		
		AnimationListener listener;
		
		/**
		 * Starts at zero for each new object, and setRects builds fresh objects on every call, so
		 * the count never carries over between runs.
		 */
		int endCount = 0;

		public ImageGroupAnimation(Animation img, Animation shadow0,
				Animation shadow1, Animation shadow2, CornerImageGroup imageGroup) {
			this.img = img;
			this.shadow0 = shadow0;
			this.shadow1 = shadow1;
			this.shadow2 = shadow2;
			this.imageGroup = imageGroup;
			init();
		}
		private void init(){
			img.setAnimationListener(this);
			shadow0.setAnimationListener(this);
			shadow1.setAnimationListener(this);
			shadow2.setAnimationListener(this);
		}
		public void setAnimationlistener(AnimationListener listener){
			this.listener = listener;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// notify only once all four animations have ended
			endCount++;
			if(endCount ==4){
				if(listener !=null){
					listener.onAnimationEnd(animation);
				}
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
			if(!isStart && listener !=null){
				listener.onAnimationStart(animation);
			}
		}

	}
	
	/**
	 * Runs after the top-left group's last shadow ends: hides every image and stops child drawing
	 * until setRects is called again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		KakaLog.logDebug("onAnimationEnd");
		this.cornerLT.setVisibility(View.INVISIBLE);
		this.cornerLB.setVisibility(View.INVISIBLE);
		this.cornerRT.setVisibility(View.INVISIBLE);
		this.cornerRB.setVisibility(View.INVISIBLE);
		dispatch =false;
		invalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
