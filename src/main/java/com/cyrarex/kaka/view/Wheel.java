/*
 * Builds a layered wheel: a RelativeLayout that centres a turntable image, a cogwheel image and a
 * 300 dp rotating WheelItemContainer on one point. After every layout the whole group is pushed
 * down by three quarters of this view's height. Segment-selection listeners are handed through to
 * the inner container.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrarex.kaka.R;

public class Wheel extends FrameLayout {


    private WheelItemContainer mScanItemContainer;
    private RelativeLayout mContainer;


    public Wheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        mContainer = new RelativeLayout(getContext());
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        addView(mContainer, lp);

        ImageView turnable = new ImageView(getContext());
        Bitmap bmTurnable = BitmapFactory.decodeResource(getResources(),
                R.drawable.turntable);
        turnable.setImageBitmap(bmTurnable);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);

        mContainer.addView(turnable, lp1);

        ImageView cogwheel = new ImageView(getContext());

        cogwheel.setImageResource(R.drawable.cogwheel);

        // The cogwheel reuses the turntable's centred layout params, so both images share one
        // centre.
        mContainer.addView(cogwheel, lp1);


        // Sizes are dp scaled by screen density; at density 2.0 the 300 dp square becomes 600 px.
        mScanItemContainer = new WheelItemContainer(getContext(), (int)(140 * dm.density));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                (int)(300 * dm.density), (int)(300 * dm.density));
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        mScanItemContainer.setBackgroundColor(Color.TRANSPARENT);

        mContainer.addView(mScanItemContainer, lp2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(true, left, top, right, bottom);
        // The offset is reapplied after each layout because layout repositions the container; a
        // measured height of 400 px moves it 300 px down.
        mContainer.offsetTopAndBottom((int)(0.75 * getMeasuredHeight()));
    }
    
    public interface OnSegmentEvent {
        void onSegmentSelected(int position);
    }

    public void addSegmentSelected(OnSegmentEvent event) {
        // Only one listener is kept; the container replaces any earlier one.
        mScanItemContainer.addSegmentEvent(event);
    }

}
