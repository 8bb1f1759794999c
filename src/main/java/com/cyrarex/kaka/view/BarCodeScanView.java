/*
 * Draws a green frame and a red line across the vertical middle, both two density-independent
 * pixels thick.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Barcode scan frame of the scan screen: its frame and a laser line across its middle.
 */
public class BarCodeScanView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarCodeScanView(Context context) {
		super(context);
	}

	public BarCodeScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarCodeScanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is recomputed on each draw from the screen density, for example 6 pixels at
		// density 3; insetting the frame by it keeps the whole line inside the view.
		float stroke = getResources().getDisplayMetrics().density * 2;
		mPaint.setStrokeWidth(stroke);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.GREEN);
		canvas.drawRect(stroke, stroke, getWidth() - stroke, getHeight() - stroke, mPaint);
		mPaint.setColor(Color.RED);
		canvas.drawLine(stroke, getHeight() / 2f, getWidth() - stroke, getHeight() / 2f, mPaint);
	}
}
