package com.cyrarex.kaka.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;

/**
 * onDraw creates a Paint on each call; the annotation turns off the lint warning about allocating
 * during drawing.
 */
@SuppressLint("DrawAllocation")
public class RecordReminder extends FrameLayout implements RecoderController.Notifer {

	TextView text;

	TextView time;

	int width;

	int height;

	int radius;

	ImageView image;

	int bg_color;

	/**
	 * Last event applied; it starts at -1 so the first event always takes effect. Repeats, such as
	 * moves within one region, are skipped.
	 */
	int current = -1;

	public RecordReminder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		// The circle is centered at (radius, radius) with diameter equal to the width. A 300 px
		// wide view gives a circle of radius 150 centered at (150, 150), clipped if the view is
		// shorter than it is wide.
		radius = width / 2;
	}

	public RecordReminder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordReminder(Context context) {
		super(context);
	}

	protected void onFinishInflate() {
		// The layout must contain children with these three ids, or later event handling hits null
		// views.
		text = (TextView) findViewById(R.id.txt);
		time = (TextView) findViewById(R.id.time);
		image = (ImageView) findViewById(R.id.record_image);
		bg_color = 0x88000000;
	}

	@Override
	public void notifVoiceVolume(int value) {

	}

	@Override
	public void notifRecordTime(long value) {
		KakaLog.logDebug("notify Record time:" + value);
		// From 20000 ms on, the color switches to the second value. invalidate runs only when the
		// color actually changes, so the 500 ms reports do not force a redraw each time. Below 20
		// s the first color is restored.
		if (value >= 20000) {
			if (bg_color != 0x88679312) {
				bg_color = 0x88679312;
				invalidate();
			}
			return;
		}
		if (bg_color != 0x88000000) {
			bg_color = 0x88000000;
			invalidate();
		}
	}

	@Override
	public void dispathRecordEvent(int type) {
		if (current != type) {
			current = type;
			KakaLog.logDebug("action:" + type);
			switch (current) {
			// Start shows the hint text, hides the time label, resets the icon and color and makes
			// the overlay visible.
			case RecoderController.RECORD_EVENT_ON_START:
				text.setText("滑到这里取消");
				this.text.setVisibility(View.VISIBLE);
				this.time.setVisibility(View.INVISIBLE);
				image.setImageResource(R.drawable.hold_to_speak_icon_voice);
				setVisibility(View.VISIBLE);
				bg_color = 0x88000000;
				invalidate();
				break;
			case RecoderController.RECORD_EVENT_ON_RECORD_REGION:
				text.setText("滑到这里取消");
				this.text.setVisibility(View.VISIBLE);
				this.time.setVisibility(View.INVISIBLE);
				image.setImageResource(R.drawable.hold_to_speak_icon_voice);
				break;
			case RecoderController.RECORD_EVENT_ON_OUTSIDE_REGION:
				this.text.setVisibility(View.INVISIBLE);
				this.time.setVisibility(View.VISIBLE);
				// Outside the record region the time label is used, with the same hint text, and
				// the delete icon is shown.
				this.time.setText("滑到这里取消");
				image.setImageResource(R.drawable.record_delete);

				break;
			// Both cancel and complete send this event, which hides the overlay. Because current
			// then holds it, the next START still applies.
			case RecoderController.RECORD_EVENT_ON_CANCEL:
				setVisibility(View.INVISIBLE);
				break;
			case RecoderController.RECORD_EVENT_ON_CANCEL_REGION:
				this.text.setVisibility(View.INVISIBLE);
				this.time.setVisibility(View.VISIBLE);
				this.time.setText("松开取消");
				image.setImageResource(R.drawable.record_not_send);
				break;
			default:
				break;

			}
		}
		KakaLog.logDebug("action:" + type);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		Paint p = new Paint();
		p.setColor(bg_color);
		canvas.drawCircle(radius, radius, radius, p);
	}

}
