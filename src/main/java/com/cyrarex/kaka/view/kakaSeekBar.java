/*
 * Shows progress as a left-aligned ImageView inside a FrameLayout, sized to the bar's measured
 * width times current/max and filled with a styled drawable. Since the width is unknown until
 * layout, the first resize waits for the first global layout callback. After that, setProgress,
 * notifyProgress and setProgressDrawable resize it at once.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;

public class kakaSeekBar extends FrameLayout implements ProgressNotifer, ViewTreeObserver.OnGlobalLayoutListener {

    int currentProgress;
    int max;
    ImageView imageView;
    Drawable drawable;
    boolean isFinishInflate = false;
    Context context;

    public kakaSeekBar(Context context) {
        super(context);
        this.context = context;
    }

    public kakaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        KakaLog.logDebug("construct 1");
        init(context, attrs, 0);
    }

    public kakaSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs, defStyle);
    }

    public void setProgressDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (isFinishInflate)
            updateProgress();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Attributes are read by index: 0 is the drawable, 1 is max (default 100) and 3 is the
        // starting progress (default 0).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KakaSeekBarStyle, 0, 0);
        drawable = a.getDrawable(0);
        max = a.getInt(1, 100);
        currentProgress = a.getInt(3, 0);

        KakaLog.logDebug("max:" + max + "-currentProgress:" + currentProgress);

        imageView = new ImageView(context);

        // The bar starts at zero width, so nothing shows before the first real sizing.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
                Gravity.LEFT);
        addView(imageView, 0, params);

        // update the bar once the first layout pass has measured the width
        ViewTreeObserver observer = getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(this);
        }

    }

    public void setProgress(int progress) {
        // Progress is clamped to [0, max]; 150 with max 100 stores 100, and -5 stores 0.
        if (progress > max) {
            currentProgress = max;
        } else if (progress < 0) {
            currentProgress = 0;
        } else {
            currentProgress = progress;
        }
        KakaLog.logDebug("isFinishInflate:" + isFinishInflate);
        // Before the first layout the value is only stored, and onGlobalLayout applies it later.
        if (isFinishInflate) {
            updateProgress();
        }
    }

    public int getMax() {
        return max;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    private void updateProgress() {
        int w = getMeasuredWidth();
        KakaLog.logDebug("w:" + w + "-currentProgress:" + currentProgress);
        // Multiplying before dividing keeps integer precision: width 500 at 30 of 100 gives 150
        // px, whereas 30/100 first would give 0.
        int width = w * currentProgress / max;
        KakaLog.logDebug("width:" + width);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        imageView.setLayoutParams(params);
        // As a background, the drawable stretches to the computed width.
        imageView.setBackgroundDrawable(drawable);

    }

    @Override
    public void notifyProgress(int progress) {
        setProgress(progress);

    }

    @Override
    public void onGlobalLayout() {
        // The listener stays registered, so this flag limits the automatic update to the first
        // layout pass.
        if (!isFinishInflate) {
            updateProgress();
        }
        isFinishInflate = true;
    }

}
