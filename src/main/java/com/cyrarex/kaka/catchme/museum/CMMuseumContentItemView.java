/*
 * Draws a plain view with the board's gray background and a faint black line along its top and
 * bottom edges.
 */
package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyrarex.kaka.R;

public class CMMuseumContentItemView extends View {

	private final Paint paint = new Paint();
	
	public CMMuseumContentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setBackgroundColor(
                getResources().getColor(R.color.cm_museum_board_title_bg_gray));
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(Color.BLACK);
		// 0.12 × 255 = 30.6, and the cast truncates it to alpha 30.
		paint.setAlpha((int)(0.12f * 255));
		
		canvas.drawLine(0f, 0f, getMeasuredWidth(), 0f, paint);
		// The bottom line sits at height − 1 so it falls on the view's last pixel row.
		canvas.drawLine(0f, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, paint);
	}

}
