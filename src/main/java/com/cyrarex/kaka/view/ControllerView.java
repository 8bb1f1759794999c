/*
 * Coordinates the scanner overlay: a barcode scan view, a torch button and a search bar that takes
 * the camera's place while the user types a query. setCameraManager must be called before the
 * torch or search-bar paths run, because mCm is used directly; setCameraHandler supplies the
 * DecodeImpl whose presence gates restoring the scan view. showTextSearchBar enters text-search
 * mode by stopping the preview and showing a touch-catching mask. Cancel, focus loss, a mask touch
 * or back all leave through hideTextSearchBar, whose exit animation restarts the preview when it
 * ends. A submitted query is URL-encoded and opened in WebviewActivity.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.ISearch;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.camera.CameraManager;
import com.cyrarex.kaka.camera.decoding.DecodeImpl;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ControllerView extends RelativeLayout implements View.OnTouchListener {

	/**
	 * When null, stopScan, restartScan, requestRestartAfterDecodeSuccess and the end of
	 * hideTextSearchBar leave the scan view's visibility untouched.
	 */
	DecodeImpl mCameraImpl;
	Context ctx;
	private View mContainer;
	private BarCodeScanView mBarScanView;
	private ImageButton mScanTorch;
	private SearchBar mSearchBar;
	/**
	 * Local record of the last value passed to mCm.setLight; it is not read back from the camera.
	 */
	private boolean bFlashOn;
	/**
	 * True between showTextSearchBar and the next hideTextSearchBar or onPause; the listeners
	 * below use it to ignore events outside search mode.
	 */
	private boolean bTextSearchMode;
	private FrameLayout mask;
	private CameraManager mCm;

	public ControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}

	public ControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;

	}

	public ControllerView(Context context) {
		super(context);
		ctx = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Done here rather than in the constructors because the children looked up by id exist
		// only once inflation has finished.
		init();
	}

	private void init() {
		bFlashOn = false;
		bTextSearchMode = false;

		mBarScanView = (BarCodeScanView) findViewById(R.id.barCodeScan);
		// On devices without a flash the torch is hidden, but mScanTorch is still fetched below,
		// so setFlashlightMode keeps working if called.
		if (!ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			findViewById(R.id.scan_torch).setVisibility(View.GONE);
		}
		mContainer = findViewById(R.id.container);
		mSearchBar = (SearchBar) findViewById(R.id.search_bar);
		mScanTorch = (ImageButton) findViewById(R.id.scan_torch);
		mask = (FrameLayout) findViewById(R.id.mask);
		// Touches on the mask reach onTouch, which closes the search bar.
		mask.setOnTouchListener(this);

		mSearchBar.setCancelButtonOnClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TBS.Page.buttonClicked("Hand_Cancel_Search_Button");
				if (bTextSearchMode) {
					hideTextSearchBar();
				}
			}
		});

		mSearchBar.setOnSearch(new ISearch() {
			@Override
			public void onSearch(String keyWord) {
				try {
					// Encoding lets the keyword sit in the URL, for example "a b" becomes "a+b".
					// UTF-8 is always supported by Java, so the empty catch only matters in
					// theory, and the raw keyword would then be used.
					keyWord = URLEncoder.encode(keyWord, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				startTextSearchActivity(keyWord);
			}

		});

		mSearchBar.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (bTextSearchMode)
						hideTextSearchBar();
				}
			}
		});
	}

	public void setFlashlightMode() {
		// Toggle: the first call turns the light on; the icon below follows the new state.
		bFlashOn = !bFlashOn;
		if (bFlashOn) {
			mScanTorch.setImageResource(R.drawable.scan_flashlight_effect);
		} else {
			mScanTorch.setImageResource(R.drawable.scan_flashlight);
		}
		mCm.setLight(bFlashOn);
		TBS.Page.buttonClicked("Torch_Button");
	}

	private void hideTextSearchBar() {
		// Cleared before anything else, so the guarded cancel and focus-loss listeners see false
		// if they fire while the bar is being hidden.
		bTextSearchMode = false;
		Animation anim = AnimationUtils.loadAnimation(ctx,
				R.anim.searchbar_exit);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// If the preview cannot restart, a toast is shown and the method returns early,
				// leaving the scan view hidden and the mask up.
				try {
					mCm.startPreview();
				} catch (Exception e) {
					TaoLog.Loge("TAG",
							"startpreview error" + e.getLocalizedMessage());
					Utils.makeToast(R.string.camera_start_failed);
					return;
				}
				if (mCameraImpl != null) {
					mCameraImpl.requestAutoFocus();
					mContainer.setVisibility(View.VISIBLE);
					mBarScanView.setVisibility(View.VISIBLE);
					mask.setVisibility(View.GONE);
				}

			}
		});
		mSearchBar.disapearInput();
		mSearchBar.startAnimation(anim);
		mSearchBar.setVisibility(View.GONE);
	}

	/**
	 * Reverses hideTextSearchBar. If the torch is on, it is switched off through
	 * setFlashlightMode, which also records a Torch_Button click.
	 */
	public void showTextSearchBar() {
		TBS.Page.buttonClicked("Hand_Search_Button onPage");
		mContainer.setVisibility(View.GONE);
		mBarScanView.setVisibility(View.GONE);
		mCm.stopPreview();
		Animation anim = AnimationUtils.loadAnimation(ctx,
				R.anim.searchbar_enter);
		mSearchBar.startAnimation(anim);
		mSearchBar.setVisibility(View.VISIBLE);
		mSearchBar.requestInput();
		mask.setVisibility(View.VISIBLE);
		bTextSearchMode = true;
		if (bFlashOn)
			setFlashlightMode();
	}

	/**
	 * The keyword arrives already encoded and is put into the "url" extra. bTextSearchMode stays
	 * true here, so a later onPause or back press still treats search mode as active.
	 */
	private void startTextSearchActivity(String keyWord) {
		TBS.Page.buttonClicked("Search_Web_Button");
		Intent intent = new Intent(ctx, WebviewActivity.class);
		intent.putExtra("url", String.format(
				"http://mobile.search.example/#search/%s", keyWord));
		ctx.startActivity(intent);
		mSearchBar.setVisibility(View.GONE);
		mContainer.setVisibility(View.VISIBLE);
		mask.setVisibility(View.GONE);
	}

	public void setCameraHandler(DecodeImpl cameraStop) {
		mCameraImpl = cameraStop;
	}

	public void setCameraManager(CameraManager cm) {
		mCm = cm;
	}

	/**
	 * Only hides the overlay; the camera preview and decoding are not touched.
	 */
	public void stopScan() {
		if (mCameraImpl != null) {
			mBarScanView.setVisibility(INVISIBLE);
		}
	}

	public void restartScan() {
		if (mCameraImpl != null) {
			mBarScanView.setVisibility(View.VISIBLE);
			mCameraImpl.requestAutoFocus();
		}
	}

	/**
	 * Leaves search mode without animation or a preview restart. bFlashOn is reset without calling
	 * setLight, and onResume resets the icon to match.
	 */
	public void onPause() {
		if (bTextSearchMode) {
			bTextSearchMode = false;
			mSearchBar.disapearInput();
			mSearchBar.setVisibility(GONE);
			mContainer.setVisibility(VISIBLE);
			mBarScanView.setVisibility(VISIBLE);
		}
		bFlashOn = false;
	}

	public void onResume() {
		mScanTorch.setImageResource(R.drawable.scan_flashlight);
		mBarScanView.setVisibility(VISIBLE);
	}

	/**
	 * Returns true when the press was used to close the search bar, so the caller should not
	 * handle it further.
	 */
	public boolean onBackPressed() {
		if (bTextSearchMode) {
			hideTextSearchBar();
			return true;
		}
		return false;
	}

	public void switchScanView(int i) {
		// Values 1 and 2 hide the scan view, 0 shows it, and any other value changes nothing.
		switch (i) {
		case 1:
			mBarScanView.setVisibility(View.GONE);
			break;
		case 2:
			mBarScanView.setVisibility(View.GONE);
			break;
		case 0:
			mBarScanView.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the mask is handled, and its touches are consumed so they do not reach views
		// beneath it.
		if (v.getId() == R.id.mask) {
			hideTextSearchBar();
			return true;
		}
		return false;
	}

	/**
	 * The reason argument is not used; the scan view is shown again only when a decode handler is
	 * set.
	 */
	public void requestRestartAfterDecodeSuccess(int reason){
		if (mCameraImpl != null) {
			mBarScanView.setVisibility(View.VISIBLE);
		}
	}
}
