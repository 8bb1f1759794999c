/*
 * Draws six image segments around a centre and lets the user spin them by touch, then snaps to a
 * multiple of 60 degrees. Touch handling rotates the shared angle field directly. On release,
 * rorateCircle posts a message to a background HandlerThread, which steps the angle every 20 ms,
 * snaps it to the target and reports the selected segment. The thread is started by the radius
 * constructor, stopped on detach and restarted on reattach.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyrarex.kaka.R;

public class WheelItemContainer extends View {

    public static final int animationTime = 8;

    private static final int SegmentNum = 6;
    /**
     * 360/6 is integer division, giving exactly 60 degrees.
     */
    private static final float segDegree = 360/6;

    private Bitmap[] scans;

    private float angle = 0;
    private double mStartAngle;
    private double mCurrentAngle;
    private int gestureFlag;

    private Wheel.OnSegmentEvent mOnSegmentEvent;

    private interface GestureFlag {
        int ACTION_HAS_DOWN = 1<<0;
    }

    void addSegmentEvent(Wheel.OnSegmentEvent event) {
        mOnSegmentEvent = event;
    }

    private HandlerThread mThread;
    private Handler mHandler;

    public WheelItemContainer(Context context, int radius) {
        super(context);
        Bitmap[] bitmaps = {
                BitmapFactory.decodeResource(getResources(), R.drawable.turntable_01),
                BitmapFactory.decodeResource(getResources(), R.drawable.turntable_02),
                BitmapFactory.decodeResource(getResources(), R.drawable.turntable_03)};
        scans = bitmaps;
        angle = 0;

        startAnimationThread();
    }

    private void startAnimationThread() {
        mThread = new HandlerThread("animation");
        mThread.start();

        mHandler = new Handler(mThread.getLooper()){
            private int frameCount = 0;

            public void handleMessage(Message msg){
                super.handleMessage(msg);
                switch (msg.what){
                case 1:
                    // The counter is tested before incrementing: values 0 to 7 each add arg2 and
                    // redraw, and at 8 the snap message is sent, so eight steps precede the exact
                    // target.
                    if(frameCount++ == animationTime){
                        sendMessageDelayed(obtainMessage(2, msg.arg1, msg.arg2), 20);
                    }else{
                        addAngle(msg.arg2);
                        postInvalidate();
                        sendMessageDelayed(obtainMessage(msg.what, msg.arg1, msg.arg2), 20);
                    }
                    break;
                case 2:
                    frameCount = 0;
                    setAngle(msg.arg1);
                    if (mOnSegmentEvent != null) {
                        // arg1 is a multiple of 60, so arg1/60 is the segment 0 to 5 and %3 maps
                        // it onto the three bitmaps; 240 gives 4, then 1. This runs on the
                        // animation thread.
                        mOnSegmentEvent.onSegmentSelected(msg.arg1/60%3);
                    }
                    postInvalidate();
                    break;
                }
            }

        };
    }

    public WheelItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only after a detach cleared mThread; the AttributeSet constructor creates no
        // handler, so that view never starts one.
        if (mThread == null && mHandler != null) {
            startAnimationThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mThread != null) {
            mHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            mThread = null;
        }
        super.onDetachedFromWindow();
    }

    public boolean onTouchEvent(MotionEvent event){

        int action = event.getAction();
        switch (action){
        case MotionEvent.ACTION_DOWN: {
            gestureFlag |= GestureFlag.ACTION_HAS_DOWN;
            mStartAngle = getAngle(event.getX(), event.getY());
            mCurrentAngle = mStartAngle;
            break;
        }
        case  MotionEvent.ACTION_UP:{
            if ((gestureFlag&GestureFlag.ACTION_HAS_DOWN) != 0) {
                double endAngle = getAngle(event.getX(), event.getY());
                // getAngle grows counterclockwise, so an end below the start means a clockwise
                // drag, which picks the forward snap.
                rorateCircle(endAngle - mStartAngle < 0);
            }
            gestureFlag = 0;
            break;
        }
        case MotionEvent.ACTION_MOVE:{
            if ((gestureFlag&GestureFlag.ACTION_HAS_DOWN) != 0) {
                double currentAngle = getAngle(event.getX(), event.getY());
                // Old minus new converts the counterclockwise finger angle into Canvas rotation,
                // which is clockwise-positive, so the segments follow the finger.
                addAngle((float) (mCurrentAngle - currentAngle));
                mCurrentAngle = currentAngle;
                invalidate();
            }
            break;
        }
        default:
            break;
        }
        return true;
    }

    public void rorateCircle(boolean circleWise){

        Message msg = mHandler.obtainMessage(1); 
        if(circleWise){
            // The forward target is the next multiple of 60; angle 75 gives target 120 and step
            // (60-15)/8 = 5.625, truncated to 5.
            msg.arg1 = (int)(angle + 360.0f + 60 - angle%60)%360;
            msg.arg2 = (int)((60 - angle%60)/animationTime);
        }else{
            // The backward target is the multiple of 60 at or below angle; angle 75 gives 60 and
            // step -15/8 truncated to -1, and the final snap closes the gap.
            msg.arg1 = (int)(angle + 360.0f - angle%60)%360;
            msg.arg2 = (int)((-angle%60)/animationTime);
        }
        msg.sendToTarget();

    }

    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - (getMeasuredHeight() / 2d);
        // Height serves as both centre coordinates, matching the square size Wheel gives this
        // view. y is flipped so that upward is positive.
        double y = getMeasuredHeight() - yTouch - (getMeasuredHeight() / 2d);

        double angle = 0;

        switch (getQuadrant(x, y)) {

        case 1:
            // The result runs counterclockwise from the positive x axis over 0 to 360; straight
            // above the centre gives 90, and -30 degrees in quadrant 4 gives 330.
            angle = Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            break;
        case 2:
            angle = 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            break;
        case 3:
            angle = 180 + (-1 * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            break;
        case 4:
            angle = 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            break;
            default :
                break;
        }

        return angle;
    }

    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }
    
    public void addAngle(final float angleDiff){
        assert (angleDiff<180 && angleDiff> -180):"angleDiff should in (-180, 180)";

        // Adding 360 before the float modulo keeps the result in [0, 360) for any difference above
        // -360; 10 plus -30 gives 340.
        angle = (angle + 360f + angleDiff)%360;
    }

    public void setAngle(final float angle){
        this.angle = (angle+360)%360;
    }

    protected void onDraw(Canvas canvas){

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        canvas.save();
        // Rotating by angle, then another 60 before each bitmap, puts segment i at angle+60*(i+1),
        // and the bitmaps repeat every three segments.
        canvas.rotate(angle, width/2, height/2);

        for (int i = 0; i < SegmentNum; ++i){
            Bitmap raw = scans[i%scans.length]; 
            canvas.rotate(segDegree, width/2, height/2);
            canvas.drawBitmap(
                raw,
                width/2-raw.getWidth()/2,
                raw.getHeight()/2,
                null);
        }
        canvas.restore();

        super.onDraw(canvas);
    }


}
