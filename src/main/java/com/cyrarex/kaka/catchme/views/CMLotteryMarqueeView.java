/*
 * Runs an endless pop-in/pop-out loop over three images inflated from a layout. Each image scales
 * up from its center and back down, and the next one starts only when the previous finishes. Three
 * ScaleAnimation fields are chained through end listeners: image1Animation runs on the third
 * image, image2Animation on the second, image3Animation on the first. The last listener restarts
 * the first animation, so the sequence never stops on its own. The log calls only trace creation
 * and drawing.
 */
package com.cyrarex.kaka.catchme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrarex.kaka.R;

public class CMLotteryMarqueeView extends LinearLayout {

	final Context context;

	/**
	 * These are filled only when a context is given; otherwise they stay null.
	 */
	ImageView mLotteryMarqueeImage1,mLotteryMarqueeImage2,mLotteryMarqueeImage3;

	public CMLotteryMarqueeView(Context context, AttributeSet ats) {
		super(context, ats);		
		TaoLog.Logd("cm_marquee", "lottery marquee view created");
		this.context = context;		
		if (this.context != null) {			
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.cm_frame_lottery_marquee, this, true);
			
			mLotteryMarqueeImage1 = (ImageView) findViewById(R.id.fly_activity_lottery_marquee_image_1);
			mLotteryMarqueeImage2 = (ImageView) findViewById(R.id.fly_activity_lottery_marquee_image_2);
			mLotteryMarqueeImage3 = (ImageView) findViewById(R.id.fly_activity_lottery_marquee_image_3);
			
			// The images start hidden, and only the animations are run on them.
			mLotteryMarqueeImage1.setVisibility(View.INVISIBLE);
			mLotteryMarqueeImage2.setVisibility(View.INVISIBLE);
			mLotteryMarqueeImage3.setVisibility(View.INVISIBLE);

			// Each image scales up for 200 ms and then reverses once for 200 ms, so one image
			// takes 400 ms and a full pass over all three takes 1200 ms. Fill-after holds the end
			// state, which is scale zero after the reverse, until the next start.
			image1Animation.setDuration(200);
			image1Animation.setRepeatMode(Animation.REVERSE);
			image1Animation.setRepeatCount(1);
			image1Animation.setFillAfter(true);
			image1Animation.setStartTime(1);
			
			image1Animation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// This setup runs again on every pass. setAnimationListener replaces the
					// earlier listener rather than adding one, so the chain does not grow.
					image2Animation.setDuration(200);
					image2Animation.setRepeatMode(Animation.REVERSE);
					image2Animation.setRepeatCount(1);
					image2Animation.setFillAfter(true);
					
					image2Animation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							image3Animation.setDuration(200);
							image3Animation.setRepeatMode(Animation.REVERSE);
							image3Animation.setRepeatCount(1);
							image3Animation.setFillAfter(true);

							image3Animation.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// Closes the loop by restarting the first animation on the
									// third image.
									mLotteryMarqueeImage3.startAnimation(image1Animation);
								}
							});
							mLotteryMarqueeImage1.startAnimation(image3Animation);
						}
					});
					mLotteryMarqueeImage2.startAnimation(image2Animation);
				}
			});
			mLotteryMarqueeImage3.startAnimation(image1Animation);
			
		}
	}
	
	/**
	 * Field initializers run after super but before the constructor body, so these objects exist
	 * when the constructor configures them. Each one scales from 0 to 1 on both axes around the
	 * view's center, with the pivot at 0.5 of its own size.
	 */
	ScaleAnimation image1Animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	ScaleAnimation image2Animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	
	ScaleAnimation image3Animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TaoLog.Logd("cm_marquee", "lottery marquee view: onDraw");		
	}

}
