/*
 * A paging gallery of butterfly templates with a personal picture slot. Page changes and clicks
 * reach an OnFlySelecotrActionEventListener as integer codes; setPicture and removePicture keep
 * picPath and the camera and preview images in step; getDIYFly combines the chosen picture with
 * the current page's template through Utils.productDiyFly. setSelectorAdapter has to be called
 * before paging, since page handling reads the adapter's count.
 */
package com.cyrarex.kaka.catchme.flyButterflys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.Utils;

public class FlyStyleSelector extends KakaGrallery implements View.OnClickListener {

	FlyStyleAdapter adpater;
	OnFlySelecotrActionEventListener listener;
	ImageView imageCamera;

	ImageView imageDiy;
	View personalClick;
	String picPath;

	/**
	 * Index of the last selected page; it stays 0 until onPageSelected fires, so getDIYFly uses
	 * the first position by default.
	 */
	int currentSelect;
	Context context;

	public FlyStyleSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FlyStyleSelector(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Moves one page forward or back and does nothing at either end.
	 */
	public void nextPage() {
		int c = getCurrentItem();
		if (++c < adpater.getCount()) {
			setCurrentItem(c);
		}
	}

	public void prePage() {
		int c = getCurrentItem();
		if (--c >= 0) {
			setCurrentItem(c);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.v("example", "onPageSelected:" + position);
				currentSelect = position;
				// Codes: 2 for the first page, 3 for the last, 4 for any other. With a single
				// page, position 0 is both first and last and gets 2 because the first test wins.
				if (currentSelect == 0) {
					if (listener != null) {
						listener.onActionEvent(2, null);
					}
				} else if (currentSelect == adpater.getCount() - 1) {
					if (listener != null) {
						listener.onActionEvent(3, null);
					}
				} else {
					if (listener != null) {
						listener.onActionEvent(4, null);
					}
				}

			}

			@Override
			public void onPageScrolled(int positionOffset0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int status) {

			}
		});
	}

	/**
	 * Finds the camera and preview images and the click area in the given view; the click area
	 * must exist there. Until this is called, notifyChange changes nothing on screen.
	 */
	public void setActionView(View view) {
		if (view != null) {
			imageCamera = (ImageView) view.findViewById(R.id.img_camera);
			imageDiy = (ImageView) view.findViewById(R.id.img_diy);
			personalClick = view.findViewById(R.id.personal_click);
			personalClick.setOnClickListener(this);
		}

	}

	public void setSelectorAdapter(FlyStyleAdapter adapter) {
		this.adpater = adapter;
		setAdapter(adapter);
	}

	public void setFlySelectorActionEventListener(
			OnFlySelecotrActionEventListener listener) {
		this.listener = listener;
	}

	public void setPicture(String picPath) {
		this.picPath = picPath;
		notifyChange();

	}

	/**
	 * With no picture the camera icon shows and the preview background is cleared; with one, the
	 * camera hides and the preview shows the picture rounded by Utils.getRoundNoEadgeImage. The
	 * background is cleared before decoding so a file that fails to decode leaves it empty instead
	 * of showing an older picture.
	 */
	private void notifyChange() {
		if (TextUtils.isEmpty(picPath)) {
			if (imageCamera != null) {
				imageCamera.setVisibility(View.VISIBLE);
			}
			if (imageDiy != null) {
				imageDiy.setVisibility(View.VISIBLE);
				imageDiy.setBackgroundDrawable(null);
			}
		} else {
			if (imageCamera != null) {
				imageCamera.setVisibility(View.INVISIBLE);

			}
			if (imageDiy != null) {
				imageDiy.setVisibility(View.VISIBLE);
				imageDiy.setBackgroundDrawable(null);
				Bitmap bitmap = BitmapFactory.decodeFile(picPath);
				if (bitmap != null) {
					bitmap = Utils.getRoundNoEadgeImage(bitmap);
					imageDiy.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
		}
	}

	public void removePicture() {
		picPath = null;
		notifyChange();
	}

	public String getOriginPicture() {
		return picPath;
	}

	public String getDIYFly() {
		return productDiyImp();
	}

	public boolean isSelectPicture() {
		return picPath != null;
	}

	/**
	 * Returns null when no picture is set, the file fails to decode or no template is found for
	 * the current page.
	 */
	private String productDiyImp() {
		String path = null;
		if (picPath != null) {
			Bitmap origin = BitmapFactory.decodeFile(picPath);
			if (origin != null) {
				Bitmap template = getTemplateBitmap(currentSelect);
				if (template != null) {
					path = Utils.productDiyFly(template, origin);
				}
			}
		}
		return path;
	}

	private Bitmap getTemplateBitmap(int currentSelect) {
		return FlysConstants.getTemplateBitmapByPosition(currentSelect);
	}

	/**
	 * Clicking the picture area sends 1 when a picture is set and 0 when not.
	 */
	@Override
	public void onClick(View v) {
		if (picPath != null) {
			if (listener != null) {
				listener.onActionEvent(1, null);
			}
		} else {
			if (listener != null) {
				listener.onActionEvent(0, null);
			}
		}
	}

}
