package com.cyrarex.kaka.camera.decoding;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * The decode thread: a looper thread whose DecodeHandler decodes frames and reports to the sync
 * handler.
 */
final class DecodeThread extends Thread {

	private final Handler mSyncHandler;
	private Handler handler;
	/**
	 * Released once, after run() has set the handler.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);

	DecodeThread(Handler syncHandler) {
		super("decodethread");
		mSyncHandler = syncHandler;
	}

	/**
	 * Waits until run() has made the handler.
	 */
	Handler getHandler() {
		try {
			// Blocks until run() has started, so call it only after start().
			handlerInitLatch.await();
		} catch (InterruptedException ignored) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(mSyncHandler);
		// Counting down after the assignment makes the handler visible to the waiting thread.
		handlerInitLatch.countDown();
		// Loops until the looper quits.
		Looper.loop();
	}
}
