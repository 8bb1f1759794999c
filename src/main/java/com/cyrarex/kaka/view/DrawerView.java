/*
 * Builds a slide-up drawer of selectable rows beneath a handle. addDrawerItem inflates each row
 * into mDrawerItemContainer and keeps parallel lists: the row in mDrawerItems and its listener in
 * mOnClicks; the four-argument forms also add two resource ids to selectedResources. Clicking a
 * row marks it current, runs its listener, reports its resource pair to onDrawerItemSelected and
 * closes the drawer. mBClosed tracks the open state. The open and close animations are built once,
 * on first use, so their travel distance is fixed by the item count at that moment.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerView extends FrameLayout implements View.OnClickListener {

	private Animation mOpenAnimtaion;
	private AnimationSet mCloseAnimation;
	private View mHandle;
	private View mDrawer;
	private boolean mBClosed;
	private int mScrollBy;
	private OnDrawerHandleListener mDrawerHandleListener;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mDrawerItemContainer;
	/**
	 * Index of the highlighted row, or -1 until the first item is added.
	 */
	private int mCurrentRadio;
	private List<View> mDrawerItems;
	private List<View.OnClickListener> mOnClicks;
	private View mBgDrawer;
	private ImageView mDrawerIdentify;
	private View mStaticHandle;
	private View mBarButton;
	private OnDrawerItemSelected onDrawerItemSelected;
	/**
	 * Flattened pairs: entries 2i and 2i+1 are the selected and unselected ids passed by the
	 * four-argument addDrawerItem for its i-th call.
	 */
	private List<Integer> selectedResources;
	private Context context;

	public void setDrawerItemSelected(OnDrawerItemSelected onDrawerItemSelected) {
		this.onDrawerItemSelected = onDrawerItemSelected;
	}

	public void setBarButton(View mBarButton) {
		this.mBarButton = mBarButton;
	}

	public DrawerView(Context context) {
		super(context);
		init(context);

	}

	/**
	 * mBClosed flips when an animation starts, not when it ends, so this can report closed while
	 * the close animation is still running.
	 */
	public boolean getIfClose() {
		return mBClosed;
	}

	public void setDrawerListener(OnDrawerHandleListener listener) {
		mDrawerHandleListener = listener;
	}

	private void init(Context context) {
		this.context = context;
		mDrawerItems = new ArrayList<View>();
		mOnClicks = new ArrayList<View.OnClickListener>();
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.drawer, null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(view, lp);
		mStaticHandle = view.findViewById(R.id.drawer_static_handle);
		mStaticHandle.setVisibility(View.VISIBLE);
		mBgDrawer = view.findViewById(R.id.bg_drawer);
		mDrawerIdentify = (ImageView) view.findViewById(R.id.drawer_identify);
		mDrawerItemContainer = (LinearLayout) view
				.findViewById(R.id.drawer_container);
		mDrawer = view.findViewById(R.id.drawer);
		mHandle = view.findViewById(R.id.drawer_handle);
		mStaticHandle.setOnClickListener(this);
		mHandle.setOnClickListener(this);
		mCurrentRadio = -1;
		mBClosed = true;
		selectedResources = new ArrayList<Integer>();
	}

	/**
	 * Changes only the arrow icon, not the drawer state.
	 */
	public void setDrawerSwitch(boolean bOpen) {
		if (bOpen)
			mDrawerIdentify.setImageResource(R.drawable.home_drawer_arrow_up);
		else {
			mDrawerIdentify.setImageResource(R.drawable.home_drawer_arrow_down);
		}

	}

	public void addDrawerItem(int selectedResourceId, int unselectedResoureceId,int textResource,
			View.OnClickListener listener) {
		String content =context.getString(textResource);
		addDrawerItem(selectedResourceId, unselectedResoureceId, content, listener);
	}
	
	public void addDrawerItem(int selectedResourceId, int unselectedResoureceId,String text,
			View.OnClickListener listener) {
		// Separators go only between rows: two 1 px lines before every row after the first. So n
		// rows add 2(n-1) px, which is what openDrawer and closeDrawer add to scrollBy.
		if (mDrawerItems.size() > 0) {
			View dotLine = new View(getContext());
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) 1);
			dotLine.setBackgroundColor(0xffeaeaea);
			mDrawerItemContainer.addView(dotLine, lp1);

			View dotLine1 = new View(getContext());
			LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) 1);
			dotLine1.setBackgroundColor(0xffffffff);
			mDrawerItemContainer.addView(dotLine1, lp11);
		}
		selectedResources.add(selectedResourceId);
		selectedResources.add(unselectedResoureceId);
		View item = mLayoutInflater.inflate(R.layout.drawer_item, null);
		TextView tvTitle = (TextView) item.findViewById(R.id.item_title);
		// The text is parsed as HTML, so markup in it is rendered; null shows as empty.
		Spanned content = Html.fromHtml(text == null ? "":text);
		tvTitle.setText(content);
		ImageView imgItem = (ImageView) item.findViewById(R.id.item_img);
		imgItem.setImageResource(selectedResourceId);
		ImageView imgChoose = (ImageView) item.findViewById(R.id.item_choose);
		// The tag holds the row's check-mark image, which setCurrentRadio swaps.
		item.setTag(imgChoose);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this
				.getResources().getDimensionPixelSize(R.dimen.halfhundred));
		mDrawerItemContainer.addView(item, lp);
		mDrawerItems.add(item);
		mOnClicks.add(listener);
		item.setOnClickListener(this);
		// The first row added becomes current automatically.
		if (mCurrentRadio < 0)
			setCurrentRadio(0);
	}

	/**
	 * Unlike the other forms, this one adds nothing to selectedResources.
	 */
	public void addDrawerItem(int resourceId, int textResource,
			View.OnClickListener listener) {
		if (mDrawerItems.size() > 0) {
			View dotLine = new View(getContext());
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) 1);
			dotLine.setBackgroundColor(0xffeaeaea);
			mDrawerItemContainer.addView(dotLine, lp1);

			View dotLine1 = new View(getContext());
			LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					(int) 1);
			dotLine1.setBackgroundColor(0xffffffff);
			mDrawerItemContainer.addView(dotLine1, lp11);
		}

		View item = mLayoutInflater.inflate(R.layout.drawer_item, null);
		TextView tvTitle = (TextView) item.findViewById(R.id.item_title);
		tvTitle.setText(textResource);
		ImageView imgItem = (ImageView) item.findViewById(R.id.item_img);
		imgItem.setImageResource(resourceId);
		ImageView imgChoose = (ImageView) item.findViewById(R.id.item_choose);
		item.setTag(imgChoose);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this
				.getResources().getDimensionPixelSize(R.dimen.halfhundred));
		mDrawerItemContainer.addView(item, lp);
		mDrawerItems.add(item);
		mOnClicks.add(listener);
		item.setOnClickListener(this);
		if (mCurrentRadio < 0)
			setCurrentRadio(0);
	}

	private int getDrawerItemSize() {
		return mDrawerItems.size();
	}

	/**
	 * current must be a valid index into mDrawerItems. The new row is marked first and the old one
	 * cleared only if it differs, so selecting the current row again keeps it marked.
	 */
	public void setCurrentRadio(int current) {
		((ImageView) mDrawerItems.get(current).getTag())
				.setImageResource(R.drawable.home_choose_on);
		mDrawerItems.get(current).setBackgroundResource(
				R.color.main_tab_selected);
		if (mCurrentRadio >= 0 && current != mCurrentRadio) {
			((ImageView) mDrawerItems.get(mCurrentRadio).getTag())
					.setImageResource(R.drawable.home_choose_off);
			mDrawerItems.get(mCurrentRadio).setBackgroundColor(0);
		}
		mCurrentRadio = current;
	}

	/**
	 * This is the laid-out height, so it is 0 before the container has been measured.
	 */
	public int getMeasureDrawerHeight() {
		return mDrawerItemContainer.getHeight();
	}

	public void switchDrawer(View v) {
		if (mBClosed) {
			openDrawer(v);
		} else {
			closeDrawer(v);
		}
	}

	/**
	 * Replays the current row's listener with a null view, then closes with animation. At least
	 * one item must exist, since mCurrentRadio is -1 before that.
	 */
	public void switchPrevScanType(View v) {
		View.OnClickListener listener = mOnClicks.get(mCurrentRadio);
		if (listener != null) {
			listener.onClick(null);
		}
		closeDrawer(v);
	}

	public void switchPrevScanWithoutAnimaion() {
		View.OnClickListener listener = mOnClicks.get(mCurrentRadio);
		if (listener != null) {
			listener.onClick(null);
		}
		closeDrawerWithOutAnimation();
	}

	@Override
	public void onClick(View v) {
		v.getId();
		// Clicks on the two handles, which also use this listener, are not in mDrawerItems and so
		// return here without effect.
		int index = mDrawerItems.indexOf(v);
		if (index < 0)
			return;

		View.OnClickListener listener = mOnClicks.get(index);
		setCurrentRadio(index);
		if (listener != null)
			listener.onClick(v);
		if (onDrawerItemSelected != null)
			onDrawerItemSelected.onItemSelected(selectedResources.get(index*2), selectedResources.get(index*2+1));
		closeDrawer(null);

	}

	private void openDrawer(final View v) {
		// scrollBy is the row height times the item count plus the separator pixels, for example
		// 3h + 4 for three rows of height h. The drawer slides up from that offset to its place.
		// Because the animation is cached, rows added after the first open do not change the
		// distance.
		if (mOpenAnimtaion == null) {
			int scrollBy = getResources().getDimensionPixelSize(
					R.dimen.halfhundred)
					* getDrawerItemSize();
			if (getDrawerItemSize() > 0)
				scrollBy += (getDrawerItemSize() - 1) * 2;
			mOpenAnimtaion = new TranslateAnimation(0, 0, scrollBy, 0);
			mOpenAnimtaion.setDuration(300);
			mOpenAnimtaion.setFillAfter(true);
			mOpenAnimtaion.setInterpolator(new DecelerateInterpolator());
			mOpenAnimtaion.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDrawerIdentify
							.setImageResource(R.drawable.home_drawer_arrow_down);
					mBgDrawer.setVisibility(View.VISIBLE);
					// The view passed in is only re-enabled here; this class never disables it.
					if (v != null)
						v.setEnabled(true);

				}
			});
		}
		// Guard so a second call while open neither restarts the animation nor reports
		// onDrawerOpened twice.
		if (mBClosed) {
			if (mDrawerHandleListener != null)
				mDrawerHandleListener.onDrawerOpened();
			mBClosed = false;
			mStaticHandle.setVisibility(View.GONE);
			mDrawer.setVisibility(View.VISIBLE);
			mDrawer.startAnimation(mOpenAnimtaion);
		}
	}

	/**
	 * Applies the end state of the close animation at once and reports onDrawerClosed
	 * synchronously. Unlike closeDrawer, it does not re-enable mBarButton.
	 */
	public void closeDrawerWithOutAnimation() {
		if (!mBClosed) {
			mBClosed = true;
			mDrawer.setVisibility(View.GONE);
			mStaticHandle.setVisibility(View.VISIBLE);

			if (mDrawerHandleListener != null)
				mDrawerHandleListener.onDrawerClosed();
			mDrawerIdentify.setImageResource(R.drawable.home_drawer_arrow_up);
			mBgDrawer.setVisibility(View.INVISIBLE);
		}

	}

	private void closeDrawer(final View v) {
		if (mCloseAnimation == null) {
			// Two steps: a 120 ms nudge of 10 px upward, then, after that offset, a 300 ms slide
			// down by scrollBy. The first step's fill-after keeps its offset while the second
			// runs.
			mCloseAnimation = new AnimationSet(true);
			int scrollBy = getResources().getDimensionPixelSize(
					R.dimen.halfhundred)
					* getDrawerItemSize();
			if (getDrawerItemSize() > 0)
				scrollBy += (getDrawerItemSize() - 1) * 2;
			int startoffset = 120;
			TranslateAnimation a = new TranslateAnimation(0, 0, 0, -10);
			a.setDuration(startoffset);
			a.setFillAfter(true);
			a.setInterpolator(new DecelerateInterpolator());
			mCloseAnimation.addAnimation(a);
			a = new TranslateAnimation(0, 0, 0, scrollBy);
			a.setDuration(300);
			a.setFillAfter(true);
			a.setStartOffset(startoffset);
			a.setInterpolator(new AccelerateInterpolator());
			mCloseAnimation.addAnimation(a);
			mCloseAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDrawer.setVisibility(View.GONE);
					mStaticHandle.setVisibility(View.VISIBLE);

					if (mDrawerHandleListener != null)
						mDrawerHandleListener.onDrawerClosed();
					mDrawerIdentify
							.setImageResource(R.drawable.home_drawer_arrow_up);
					mBgDrawer.setVisibility(View.INVISIBLE);
					// setBarButton must have been called before the first animated close ends,
					// since mBarButton is used here directly.
					mBarButton.setEnabled(true);
				}
			});
		}
		if (!mBClosed) {
			// Set before the animation runs, so a switchDrawer call during the slide-out goes to
			// openDrawer.
			mBClosed = true;
			mDrawer.startAnimation(mCloseAnimation);
		}
	}

	public interface OnDrawerHandleListener {
		void onDrawerOpened();

		void onDrawerClosed();
	}
	
	public interface OnDrawerItemSelected {
		void onItemSelected(int selectedResId, int unselectedResId);
	}

}
