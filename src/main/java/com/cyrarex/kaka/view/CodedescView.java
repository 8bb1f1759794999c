/*
 * Shows a title and a tip for the selected code type, then hides itself about two seconds later
 * through a message to a main-looper handler. The texts start as the bar code pair, and setDesc
 * can replace them with arbitrary strings.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class CodedescView extends FrameLayout {

    protected TextView     mTitle;
    protected TextView     mTip1;
    protected TextView     mTip2;
    /**
     * Bound to the main looper, so the hide runs on the UI thread; any message it receives hides
     * the view.
     */
    private Handler        mHandler;

    public CodedescView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View container = LayoutInflater.from(getContext()).inflate(R.layout.view_codedesc,
                                                                   this);
        mTitle = (TextView) container.findViewById(R.id.codedesctitle);
        mTip1 = (TextView) container.findViewById(R.id.codedesctip1);
        
        mTitle.setText(R.string.bar_code);
        mTip1.setText(R.string.bar_code_tip1);
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                animationGone();
            }
        };
    }

    /**
     * Values other than 0, 1 and 2 keep the current texts but still show the view and schedule the
     * hide. Earlier queued messages are not removed, so a previous call's timer can hide the view
     * sooner than two seconds after this one.
     */
    public void setType(int i) {
        setVisibility(VISIBLE);
        switch (i) {
            case 0: // bar code
                mTitle.setText(R.string.bar_code);
                mTip1.setText(R.string.bar_code_tip1);
                break;
            case 1: // poster
                mTitle.setText(R.string.poster);
                mTip1.setText(R.string.poster_tip1);
                break;
            case 2: // rmb
                mTitle.setText(R.string.rmb);
                mTip1.setText(R.string.rmb_tip1);
                break;
        }
        // hide the description after a short delay
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    public void animationGone() {
        setVisibility(GONE);
    }

    /**
     * tip2 is applied only when mTip2 is set; the constructor does not assign it.
     */
    public void setDesc(String title, String tip1, String tip2) {
        mTitle.setText(title);
        mTip1.setText(tip1);
        if (mTip2 != null) {
            mTip2.setText(tip2);
        }
    }

}
