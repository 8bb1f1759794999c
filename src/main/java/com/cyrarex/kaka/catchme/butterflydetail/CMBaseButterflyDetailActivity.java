/*
 * Sets up the shared butterfly detail screen. It inflates the layout, stores its views in
 * protected fields for subclasses, and hides the confirm texts, the photo view and the
 * keep-catching button. A tap on the preview plays a short squash animation, and the share button
 * starts a snapshot share through the parent share activity. The back button is enabled only
 * between onResume and onPause, so it cannot finish the screen while the screen is not in the
 * foreground.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.taobao.statistic.TBS;

import java.lang.reflect.Method;

public class CMBaseButterflyDetailActivity extends CMBaseShareActivity {

    protected Button backButton;
    protected TextView titleView;
    protected Button releaseButton;
    protected ImageView dateTagImageView;
    protected ImageView butterflyPreview;
    protected ScrollView lotteryDetailContainer;
    protected Button lotteryDetailButton;

    protected TextView bonusConfirmView;
    protected TextView submitConfirmView;
    protected ImageView personalButterflyPhotoView;
    protected Button keepCatchingButton;
    protected Button shareButton;
    protected FrameLayout lotteryContentPlaceholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.Page_Name = "Page_CatchMe_Butterfly_Detail";
        
        // The parent's onCreate builds the share dialog, and its onStart later looks up the mask
        // and snapshot views by id, which works because setContentView below has run by then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_base_butterfly_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        backButton = (Button) findViewById(R.id.butterfly_detail_btn_back);
        titleView = (TextView) findViewById(R.id.butterfly_detail_title);
        backButton.setEnabled(false);

        releaseButton = (Button) findViewById(R.id.butterfly_detail_btn_release);
        dateTagImageView = (ImageView) findViewById(R.id.butterfly_detail_date_tag_imageView);
        butterflyPreview = (ImageView) findViewById(R.id.butterfly_detail_butterfly_preview);

        // A preview tap only plays the animation; it changes no state.
        butterflyPreview.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startButterflyStruggleAnimation(v);
        }
    });

        lotteryDetailContainer = (ScrollView) findViewById(R.id.butterfly_detail_lottery_container);
        // A zero fading edge length removes the fade at the scroll container's top and bottom
        // edges.
        lotteryDetailContainer.setFadingEdgeLength(0);
        Class<?> vc = lotteryDetailContainer.getClass();
        // setOverScrollMode is looked up by reflection since older platforms lack it
        try {
	        Method m;
			m = vc.getMethod("setOverScrollMode",int.class);
			// getMethod throws NoSuchMethodException instead of returning null when the method is
			// absent, so the catch below handles older platforms; any failure keeps the default
			// over-scroll mode.
			if(m!=null)
				m.invoke(lotteryDetailContainer,View.OVER_SCROLL_NEVER);
		} catch (Exception e1) {
		}
        lotteryDetailButton = (Button) findViewById(R.id.butterfly_detail_button_detail);

        bonusConfirmView = (TextView) findViewById(R.id.butterfly_detail_bonus_confirm);
        // These views start hidden, and nothing in this class shows them again.
        bonusConfirmView.setVisibility(View.GONE);

        submitConfirmView = (TextView) findViewById(R.id.butterfly_detail_submit_confirm);
        submitConfirmView.setVisibility(View.GONE);

        personalButterflyPhotoView = (ImageView) findViewById(R.id.butterfly_detail_business_photo_view);
        personalButterflyPhotoView.setVisibility(View.GONE);

        keepCatchingButton = (Button) findViewById(R.id.butterfly_detail_btn_keep_catching);
        keepCatchingButton.setVisibility(View.GONE);

        shareButton = (Button) findViewById(R.id.butterfly_detail_btn_share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				// The click is logged under its event name before the share request is built.
				TBS.Page.buttonClicked("page_hudie_shangjiaxiangqing_share");
				
				ShareData data = new ShareData();
				// With snapShot true, the share task captures the on-screen snapshot view instead
				// of calling getSharePicAsync.
				data.snapShot = true;
				share(data);
			}
		});

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        backButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        backButton.setEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void backButtonOnClick(View view) {
        finish();
    }

    /**
     * Squashes the view horizontally to 90% around its center while its height stays unchanged.
     * The animation runs four times, once plus repeat count 3, for 400 ms in total, and REVERSE
     * alternates 1 to 0.9 and 0.9 to 1, so the view ends at full width.
     */
    public static void startButterflyStruggleAnimation(View target) {
        ScaleAnimation shakeAnimation = new ScaleAnimation(1f, 0.9f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        shakeAnimation.setDuration(100);// 设置动画持续时间
        shakeAnimation.setRepeatCount(3);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        target.startAnimation(shakeAnimation);
    }

}
