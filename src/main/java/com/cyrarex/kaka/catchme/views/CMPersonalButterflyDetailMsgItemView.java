/*
 * A row layout that draws a thin gray divider along its top edge, inset 15 px from each side,
 * whenever withSeparateLine is true; the constructor sets it to true.
 */
package com.cyrarex.kaka.catchme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cyrarex.kaka.R;

public class CMPersonalButterflyDetailMsgItemView extends LinearLayout {

	public CMPersonalButterflyDetailMsgItemView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		withSeparateLine = true;
		// a layout without a background skips onDraw, which draws the line
		setWillNotDraw(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The line runs at y = 1 from x = 15 to the measured width minus 15; for a 300 px row that
		// is 15 to 285. The paint settings and the color resource are applied again on every draw.
		if (withSeparateLine) {
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(R.color.cm_personal_butterfly_msg_separate_line_gray));
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawLine(1 * (float) 15, (float) 1, this.getMeasuredWidth()
					- 15 * (float) 1, (float) 1, paint);
		}
	}
	
	// ////////////////////////////////////////////////
	/***
	 * -- data member --
	 */
	// ////////////////////////////////////////////////
	private final Paint paint = new Paint();
	
	public LayoutInflater layoutInflater;
	public Context mCtx;
	/**
	 * Read on each onDraw, so clearing it removes the divider at the next redraw.
	 */
	public boolean withSeparateLine;
}
