/*
 * Draws a gray dotted horizontal line across the view's full width at its vertical center.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * card dot line view
 */
public class CardDotLineView extends View {

	public CardDotLineView(Context context) {
		super(context);
	}

	public CardDotLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardDotLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		Paint localPaint = new Paint();
		localPaint.setAntiAlias(true);
		localPaint.setFilterBitmap(true);
		int w = getWidth();
		int height = getHeight();
		int midh = height / 2;

		// gray dot line
		localPaint.setColor(0xFFCCCCCC);
		localPaint.setStyle(Paint.Style.FILL);
		// Each dot is a 2x2 pixel square starting every 4 pixels and spanning midh - 1 to midh +
		// 1, so a 10-pixel-wide view gets dots at x = 0, 4 and 8.
		for (int start = 0; start < w; start += 4) {
			canvas.drawRect(start, midh - 1, start + 2, midh + 1, localPaint);
		}
		canvas.restore();
	}
}
