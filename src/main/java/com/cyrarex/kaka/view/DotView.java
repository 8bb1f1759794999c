/*
 * Draws a horizontal row of count dots centred in the view, drawing the dot at dotIndex as a white
 * dot inside a ring. setDotIndex stores the index and redraws; setDotCount only stores the count,
 * which applies at the next draw.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.View;

import com.cyrarex.kaka.R;

public class DotView extends View {

	protected int dotIndex;
	protected int count;

	
	public DotView(Context context) {
		super(context);
	}

	public DotView(Context context, AttributeSet aset) {
		super(context, aset);
	}

	public DotView(Context context, AttributeSet aset, int defStyle) {
		super(context, aset, defStyle);
	}
	
	public int getDotCount() {
		return count;
	}

	/**
	 * No invalidate here, so the new count shows at the next redraw, such as the one setDotIndex
	 * triggers.
	 */
	public void setDotCount(int c) {
		count = c;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TaoLog.Logd("pp_dotview", "onDraw");
		Paint localPaint = new Paint();
		localPaint.setAntiAlias(true);
		localPaint.setFilterBitmap(true);
		int _y = getHeight()/2;
		// Each dot takes a 22 px slot. For example, count 3 in a 100 px width gives _x = (100 -
		// 66) / 2 = 17, so the centres fall at x = 23, 45 and 67, all at _y + 6.
		int _x = (getWidth() - count*22)/2;
        for(int index=0; index<count; index++) {
        	// If dotIndex is outside 0..count-1, every dot is drawn in the plain style.
        	if(index == dotIndex) {
        		localPaint.setStyle(Paint.Style.FILL);
                localPaint.setColor(getResources().getColor(R.color.dotview_off_color));
                canvas.drawCircle(_x+6+index*22, _y+6, 8, localPaint);
                localPaint.setColor(Color.WHITE);
                // The white radius-6 circle is drawn over the radius-8 one, leaving a 2 px ring
                // around the selected dot.
                localPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(_x+6+index*22, _y+6, 6, localPaint);
        	} else {
        		localPaint.setStyle(Paint.Style.FILL);
                localPaint.setColor(getResources().getColor(R.color.dotview_off_color));
                canvas.drawCircle(_x+6+index*22, _y+6, 8, localPaint);
        	}
        }

		super.onDraw(canvas);
	}

	public void setDotIndex(int i) {
		TaoLog.Logd("pp_dotview", "dotIndex: " + Integer.toString(i));
		dotIndex = i;
		invalidate();
	}

}
