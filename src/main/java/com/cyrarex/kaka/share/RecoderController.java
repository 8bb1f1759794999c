/*
 * Layout that records audio while the user holds it. A long press starts a KakaRecorder on a new
 * .mp3 file under Utils.ShareAudioRoot. A Handler loop then reports elapsed time to the Notifer
 * every 500 ms and completes the recording at 30 s. Finger moves are compared in screen
 * coordinates with this view's bounds and the anchor view's bounds, and the result is reported as
 * RECORD_EVENT codes. Releasing over the anchor cancels and deletes the file; releasing anywhere
 * else completes it. setAnchorView must be called before the first touch.
 */
package com.cyrarex.kaka.share;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.io.File;
import java.io.IOException;

public class RecoderController extends LinearLayout implements View.OnLongClickListener, View.OnClickListener {

	/**
	 * True from a successful long-press start until stop or complete; up, cancel and move events
	 * act only while it is set.
	 */
	private boolean onRecord = false;

	KakaRecorder kakaRecoder;

	/**
	 * Wall-clock millis at start, the base for time reports and the 3 s and 30 s limits.
	 */
	private long start;

	/**
	 * Screen bounds of this view and of the anchor, worked out once on the first touch down and
	 * then reused.
	 */
	Rect rect;

	Rect reminder;

	Notifer notifer;

	OnStartListener onStartListener;

	public static final int RECORD_EVENT_ON_START = 0;

	public static final int RECORD_EVENT_ON_RECORD_REGION = 1;

	public static final int RECORD_EVENT_ON_OUTSIDE_REGION = 2;

	public static final int RECORD_EVENT_ON_CANCEL_REGION = 3;

	public static final int RECORD_EVENT_ON_CANCEL = 4;

	/**
	 * Points to handler only while timing. caculateTimeCycle posts only through it, so setting it
	 * to null ends the 500 ms loop.
	 */
	Handler timeHandler;

	Handler handler = new Handler() {

		// reports the elapsed time and stops recording after 30 seconds
		public void handleMessage(Message msg) {
			long time = System.currentTimeMillis() - start;
			if (notifer != null)
				notifer.notifRecordTime(time);
			// The first message is sent at once from startCaculateTime and each later one 500 ms
			// after the last. A report of 30000 ms or more completes the recording.
			if (time >= 30000L) {
				completeRecord();
			} else {
				caculateTimeCycle();
			}
		}
	};

	public void setReminderNotifer(Notifer notifer) {
		this.notifer = notifer;
	}

	public interface Notifer {

		public void notifVoiceVolume(int value);

		public void notifRecordTime(long value);

		public void dispathRecordEvent(int type);
	}

	public RecoderController(Context context) {
		super(context);
		init();
	}

	public RecoderController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setOnRecordListener(OnRecordListener l) {
		this.recordListener = l;
	}

	OnRecordListener recordListener;

	View anchor;

	public void setAnchorView(View anchor) {
		this.anchor = anchor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch coordinates are moved to screen space so they can be compared with rects built
		// from getLocationOnScreen.
		Point p = getCurrentPoint(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The regions are set on touch down, before a long press can fire, so they exist once
			// onRecord is true.
			caculateRegion();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (onRecord == true) {
				KakaLog.logDebug("x:" + p.x + "--y:" + p.y);
				// Release over the anchor cancels. Release anywhere else, even outside this view,
				// completes.
				if (reminder.contains(p.x, p.y)) {
					stopRecord();
				} else {
					completeRecord();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (onRecord == true) {
				stopRecord();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (onRecord == true) {
				// This view's bounds are checked first, so a point inside both rects counts as the
				// record region.
				if (rect.contains(p.x, p.y)) {
					notiferOnRecord();
				} else if (reminder.contains(p.x, p.y)) {
					notiferOnCancelRegion();
				} else {

					notiferOnOutSideRecord();
				}
			}
		}
		// super.onTouchEvent still runs so that long-click and click detection keep working.
		return super.onTouchEvent(event);
	}

	private void caculateRegion() {
		if (rect == null) {
			rect = new Rect();
			int location[] = new int[2];
			getLocationOnScreen(location);
			// A view at screen (40, 900) measured 400x120 gives rect (40, 900, 440, 1020).
			rect.left = location[0];
			rect.top = location[1];
			rect.right = location[0] + getMeasuredWidth();
			rect.bottom = location[1] + getMeasuredHeight();
			KakaLog.logDebug("rectr:left-" + rect.left + "-t:" + rect.top + "-r:" + rect.right + "-b:" + rect.bottom);
		}
		if (reminder == null) {
			reminder = new Rect();
			int location[] = new int[2];
			// anchor must be set by now or this call fails.
			anchor.getLocationOnScreen(location);
			reminder.left = location[0];
			reminder.top = location[1];
			reminder.right = location[0] + anchor.getMeasuredWidth();
			reminder.bottom = location[1] + anchor.getMeasuredHeight();
			KakaLog.logDebug("reminder:left-" + reminder.left + "-t:" + reminder.top + "-r:" + reminder.right + "-b:" + reminder.bottom);
		}
	}

	private void init() {
		setOnLongClickListener(this);
		kakaRecoder = new KakaRecorder();
		setOnClickListener(this);
	}

	/**
	 * Cancel path: the recorder stops and its file is deleted; onStartListener gets onCancel and
	 * recordListener is not called.
	 */
	void stopRecord() {
		onRecord = false;
		notiferCancelRecord();
		stopCaculateTime();
		kakaRecoder.stop();
		File file = kakaRecoder.getAudioFile();
		if (file.exists())
			file.delete();
		if (onStartListener != null) {
			onStartListener.onCancel();
		}

	}

	void completeRecord() {
		onRecord = false;
		stopCaculateTime();
		notiferCancelRecord();
		kakaRecoder.stop();
		// A recording of 3000 ms or less gets the toast and onCancel, so 2500 ms is rejected. At
		// 4200 ms, onSuccess runs and then onRecordResult(0, file, about 4200). The length is read
		// again at the call, so it can be slightly larger than the value checked here.
		if (System.currentTimeMillis() - start <= 3000L) {
			showTimeShort();
			if (onStartListener != null) {
				onStartListener.onCancel();
			}
		} else {
			if (onStartListener != null) {
				onStartListener.onSuccess();
			}
			if (recordListener != null) {
				recordListener.onRecordResult(0, kakaRecoder.getAudioFile(), System.currentTimeMillis() - start);
			}
		}

	}

	/**
	 * Returns true only when external storage exists, a file was created and the recorder reports
	 * it has started. A recorder already running is stopped first.
	 */
	boolean startRecord() {
		boolean result = false;
		if (Utils.isExistsSD()) {
			if (kakaRecoder.isStart()) {
				kakaRecoder.stop();
			}
			File thefile = getFile();
			if (thefile != null) {
				kakaRecoder.setAudioFile(thefile);
				kakaRecoder.startRecorder();
				if (kakaRecoder.isStart()) {
					result = true;
				}
			}

		}
		return result;

	}

	private void resetTime() {
		start = System.currentTimeMillis();
	}

	void stopCaculateTime() {
		timeHandler = null;
	}

	void startCaculateTime() {
		timeHandler = handler;
		handler.sendEmptyMessage(0);
	}

	void caculateTimeCycle() {
		if (timeHandler != null) {
			timeHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

	public File getFile() {
		File audioFile = null;
		File audioDirectory = new File(Utils.ShareAudioRoot);
		// The directory is created if it is missing. The file is named audio_<current millis>.mp3,
		// and a createNewFile failure returns null, which makes startRecord fail.
		if (!audioDirectory.exists()) {
			audioDirectory.mkdirs();
		}
		long times = System.currentTimeMillis();
		audioFile = new File(audioDirectory, "audio_" + times + ".mp3");
		try {
			audioFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			audioFile = null;
		}
		return audioFile;
	}

	private Point getCurrentPoint(MotionEvent event) {
		Point p = new Point();
		int location[] = new int[2];
		getLocationOnScreen(location);
		int top = location[1];
		int left = location[0];
		KakaLog.logDebug("top:" + top + "-left:" + left);
		// The event's coordinates are relative to this view; adding its screen position converts
		// them. With the view at (40, 900), a touch at (10.4, 20.6) becomes (50, 921).
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		x += left;

		y += top;
		p.set(x, y);
		return p;
	}

	@Override
	public boolean onLongClick(View v) {
		// State, timer and notifier change only after the recorder has really started. Returning
		// true consumes the long press, so no click follows it.
		if (startRecord()) {
			if (onStartListener != null) {
				onStartListener.start();
			}
			onRecord = true;
			resetTime();
			startCaculateTime();
			notiferStartRecord();
		}
		return true;
	}

	void notiferStartRecord() {
		if (notifer != null)
			notifer.dispathRecordEvent(RECORD_EVENT_ON_START);
	}

	void notiferOnRecord() {
		if (notifer != null) {
			notifer.dispathRecordEvent(RECORD_EVENT_ON_RECORD_REGION);
		}
	}

	void notiferCancelRecord() {
		if (notifer != null) {
			notifer.dispathRecordEvent(RECORD_EVENT_ON_CANCEL);
		}
	}

	void notiferOnOutSideRecord() {
		if (notifer != null) {
			notifer.dispathRecordEvent(RECORD_EVENT_ON_OUTSIDE_REGION);
		}
	}

	void notiferOnCancelRegion() {
		if (notifer != null) {
			notifer.dispathRecordEvent(RECORD_EVENT_ON_CANCEL_REGION);
		}
	}

	public void setOnStartListener(OnStartListener listener) {
		this.onStartListener = listener;
	}

	public interface OnStartListener {

		public abstract void start();

		public abstract void onSuccess();

		public abstract void onCancel();
	}

	@Override
	public void onClick(View v) {
		// A plain tap without a long press shows the "too short" toast.
		showTimeShort();
	}

	private void showTimeShort() {
		Utils.makeToast("时间太短");
	}

	public interface OnRecordListener {

		/**
		 * completeRecord, the only caller, passes 0 for errorCode.
		 */
		public abstract void onRecordResult(int errorCode, File filePath, long timeLength);
	}
}
