/*
 * Builds and drives a two-thread decoding pipeline. The constructor starts this HandlerThread,
 * creates a SyncHandler on its looper, then starts a DecodeThread that is given that SyncHandler.
 * Public methods are thin senders: each posts a MsgWhat message to the SyncHandler, which owns the
 * scan state and the camera calls. Constructor order matters: start() must run before getLooper(),
 * and the main handler must be set before SyncHandler reads it. Shutdown uses MSG_QUIT, which the
 * SyncHandler passes on to the decode thread.
 */
package com.cyrarex.kaka.camera.decoding;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.camera.CameraManager;
import com.cyrarex.kaka.decode.DecodeResult;

public class DecodeImpl extends HandlerThread {

	public static final String TAG = DecodeImpl.class.getSimpleName();

	/**
	 * 内部处理扫描结果的thread
	 */
	private DecodeThread mDecodeThread;
	/** 相机控制类 */
	private CameraManager mCm;

	Handler mMainLoopHandler;
	SyncHandler syncHandler;
	Context mCtx;

	public static final String CONFIG = "com.cyrarex.camera.decoding";
	public static final String DECODING_KAKA = "decoding_kaka";

	int mCurScanType;
	int mPrevScanType;

	public int getCurScanType() {
		return mCurScanType;
	}

	/**
	 * mainHandler is the handler that receives scan results on the main thread.
	 */
	public DecodeImpl(Handler mainHandler, CameraManager cameraManager) {
		super("syncthread");
		TaoLog.Logd("_ray", "DecodeImpl.ctor");
		init();
		mCm = cameraManager;
		// Must be assigned before the SyncHandler is built, because its constructor copies this
		// field.
		mMainLoopHandler = mainHandler;
		start();
		// getLooper() blocks until the started thread has prepared its looper, so the SyncHandler
		// always gets a live looper here.
		syncHandler = new SyncHandler(getLooper(), this, mCm);
		mDecodeThread = new DecodeThread(syncHandler);
		mDecodeThread.start();
	}

	/**
	 * scanType is a SyncHandler.ScanState value; the switch happens on the sync thread, in queue
	 * order with other messages.
	 */
	public void setPreviewSymbolic(int scanType) {
		if (getSyncHandler() != null) {
			Message msg = getSyncHandler().obtainMessage(
					MsgWhat.MSG_CAMERA_SCAN);
			msg.arg1 = scanType;
			msg.sendToTarget();
		}

	}

	private void init() {
		mCtx = KakaApplication.getContext();
	}

	protected Handler getDecodeHandlerForKaka() {
		// Can be null until the decode thread's handler exists; SyncHandler checks for null before
		// forwarding frames.
		return mDecodeThread==null?null:mDecodeThread.getHandler();
	}

	public Handler getSyncHandler() {
		return syncHandler;
	}

	/**
	 * Stops the preview, posts quit, and waits at most 500 ms for this thread to end; an interrupt
	 * is ignored and shutdown continues.
	 */
	public void quitSynchronously() {
		Handler decoderHandler = getSyncHandler();
		mCm.stopPreview();
		Message quit = Message.obtain(decoderHandler, MsgWhat.MSG_QUIT);
		quit.sendToTarget();
		try {
			join(500L);
		} catch (InterruptedException ingored) {
		}
		this.quit();
		// Clears decode replies still queued so they are not delivered after shutdown.
		decoderHandler.removeMessages(MsgWhat.MSG_DECODE_SUCCESS);
		decoderHandler.removeMessages(MsgWhat.MSG_DECODE_FAILD);
	}

	/**
	 * Unlike quitSynchronously, both threads keep running, so scanning can resume later with
	 * requestPreviewFrame.
	 */
	public void quitPreivew() {
		mCm.stopPreview();
		Handler decoderHandler = getSyncHandler();
		decoderHandler.removeMessages(MsgWhat.MSG_DECODE_SUCCESS);
		decoderHandler.removeMessages(MsgWhat.MSG_DECODE_FAILD);
	}

	/**
	 * Only posts MSG_QUIT; it neither waits for the threads nor stops the camera.
	 */
	public void destroyDecode() {
		if (getSyncHandler() != null) {
			Message quit = Message.obtain(getSyncHandler(), MsgWhat.MSG_QUIT);
			quit.sendToTarget();
		}
	}

	public void stopPreview() {
		mCm.stopPreview();
	}

	public void requestAutoFocus() {
		getSyncHandler().sendEmptyMessage(MsgWhat.MSG_AUTO_FOCUS);
	}

	public void requestPreviewFrame() {
		Handler decodeHandler = getSyncHandler();
		Message msg = decodeHandler.obtainMessage(MsgWhat.MSG_CAMERA_PREVIEW);
		msg.arg2 = 1;
		decodeHandler.sendMessage(msg);
	}

	public void requestLockDecode(int syncState) {
		// syncState becomes SyncHandler's mStage unchanged.
		Message msg = getSyncHandler().obtainMessage(MsgWhat.MSG_STAGE_LOCK);
		msg.arg2 = syncState;
		msg.sendToTarget();
	}

	/**
	 * requestDecode form other
	 * 
	 * @param result
	 */
	public void requestLocalQrDecode(DecodeResult result) {
		// Injects a result as if the decoder had produced it; SyncHandler treats it according to
		// its current scan state.
		Message msg = getSyncHandler().obtainMessage(
				MsgWhat.MSG_DECODE_SUCCESS);
		msg.obj = result;
		getSyncHandler().sendMessage(msg);
	}

	/**
	 * requestDecode form other
	 * 
	 * @param strCode
	 */
	public void requestBarCode(String strCode) {
		DecodeResult result = new DecodeResult(0, 1, strCode);
		Message msg = getSyncHandler().obtainMessage(
				MsgWhat.MSG_DECODE_SUCCESS);
		msg.obj = result;
		getSyncHandler().sendMessage(msg);
	}

	private void notifyMainHandlerDecodeSuccess() {
		TaoLog.Logd("_ray", "DecodeImpl.sendDecodeSuccess()");
		Message message = Message.obtain(mMainLoopHandler, 1);
		message.sendToTarget();
	}

}
