/*
 * Runs on DecodeImpl's HandlerThread and coordinates scanning. It keeps the current scan state,
 * asks the camera for frames and autofocus, and forwards each frame to the decode thread's
 * handler. When a result arrives, it does the network lookup synchronously on this thread, then
 * posts the outcome to the main-thread handler under numeric what codes. In SCAN and
 * TRADEMARK_SCAN a failure requests the next frame, which keeps the loop going. MSG_QUIT is passed
 * on to the decode handler when one exists, then this looper stops.
 */
package com.cyrarex.kaka.camera.decoding;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.util.NetWork;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.CaptureFragment;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.camera.CameraManager;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.express.ExpressCodeResolver;
import com.cyrarex.kaka.location.LocationInfo;
import com.cyrarex.kaka.location.LocationService;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.JSONResultParser;
import com.cyrarex.kaka.mtop.model.ProductInfo;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.TbCdn;
import com.cyrarex.kaka.util.Utils;

import java.util.HashMap;

public class SyncHandler extends Handler {
	public static final String TAG = "SyncHandler";

	private CaptureFragment callback;

	public Context context = KakaApplication.getContext();

	private String loginToken;
	private HashMap<String, String> loginData = new HashMap<String, String>();

	private String sLink;
	private String loginDirect;

	private String mSid;
	private String mEcode;

	/**
	 * 当前扫描状态
	 */
	private int mState;

	@Deprecated
	private int mStage;

	public interface Stage {
		int FRAME_PROCESSING = 1;
		int LOCAL_PROCESSING = 2;
	}

	/**
	 * Values arrive as arg1 of MSG_CAMERA_SCAN and choose how a success is handled; only SCAN and
	 * TRADEMARK_SCAN request frames, autofocus or a retry after failure.
	 */
	public interface ScanState {
		int UNSCAN = 0; // 不扫描
		int SCAN = 1; // ean13扫描
		int LOCAL_SCAN = 2; // 亲亲本地条码
		int SEARCH_SCAN = 3; // 搜条码
		int TRADEMARK_SCAN = 4;// 相似商标
	}

	private CameraManager mCm;
	/** 主线程 */
	private Handler mMainLoopHandler;
	ApiRequestMgr mReqMgr;
	private boolean running = true;

	DecodeImpl decodeIml;

	public SyncHandler(Looper looper, DecodeImpl decodeImpl,
			CameraManager cameraManager) {
		super(looper);
		mReqMgr = ApiRequestMgr.getInstance();
		mCm = cameraManager;
		mMainLoopHandler = decodeImpl.mMainLoopHandler;
		decodeIml = decodeImpl;
		mStage = Stage.FRAME_PROCESSING;
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		// Fetched on each message because the decode thread's handler may not exist yet; when it
		// is null, frames are not forwarded.
		Handler decoderHandler = decodeIml.getDecodeHandlerForKaka();
		switch (message.what) {
		case MsgWhat.MSG_DECODE_SUCCESS:
			long id = Thread.currentThread().getId();
			KakaLog.logDebug("decode succsee:\t" + String.valueOf(id));
			if (mState == ScanState.SCAN) {
				DecodeResult result = (DecodeResult) message.obj;
				handleDecodeSuccess(result);

			} else if (mState == ScanState.LOCAL_SCAN) {
				DecodeResult result = (DecodeResult) message.obj;
				requestQRCode(result, 12);

			} else if (mState == ScanState.SEARCH_SCAN) {
				DecodeResult result = (DecodeResult) message.obj;
				requestBarCode(result.subType, result.strCode);

			}else if (mState == ScanState.TRADEMARK_SCAN){
				
				// A success in trademark mode counts only when the logo recognizer tagged it; any
				// other success just requests another frame. The main handler gets what 14 with no
				// payload.
				if (MsgWhat.MSG_DECODE_REQUEST_TRADEMARK==message.arg1) {
					Message msg = mMainLoopHandler.obtainMessage(14);
					msg.sendToTarget();

				}else {
					mCm.requestPreviewFrame(this);
				}
			}
			break;
		case MsgWhat.MSG_CAMERA_PREVIEW:
			if (mState == ScanState.SCAN || mState == ScanState.TRADEMARK_SCAN) {
				mCm.requestPreviewFrame(this);
			}
			break;
		// The incoming Message is recycled after dispatch, so the frame bytes and sizes are copied
		// into a new request rather than reusing it.
		case MsgWhat.MSG_CAMERA_FRAME:
			if (mState == ScanState.SCAN && decoderHandler != null) {
				mStage = Stage.FRAME_PROCESSING;
				Message msg = decoderHandler
						.obtainMessage(MsgWhat.MSG_DECODE_REQUEST);
				msg.obj = message.obj;
				Bundle bundle = message.getData();
				int width = bundle.getInt("width");
				int height = bundle.getInt("height");

				msg.getData().putInt("width", width);
				msg.getData().putInt("height", height);
				// arg2 passes through so DecodeHandler can echo it in its reply.
				msg.arg2 = message.arg2;

				decoderHandler.sendMessage(msg);
			}else if (mState == ScanState.TRADEMARK_SCAN && decoderHandler!= null) {
				Message msg = decoderHandler
						.obtainMessage(MsgWhat.MSG_DECODE_REQUEST_TRADEMARK);
				msg.obj = message.obj;
				Bundle bundle = message.getData();
				
				int width = bundle.getInt("width");
				int height = bundle.getInt("height");
				int cropSide = bundle.getInt("cropSide");
				float logoScanMargin = bundle.getFloat("marginRate");
				
				msg.getData().putInt("width", width);
				msg.getData().putInt("height", height);
				msg.getData().putInt("cropSide", cropSide);
				msg.getData().putFloat("marginRate", logoScanMargin);
				

				msg.arg2 = message.arg2;
				decoderHandler.sendMessage(msg);	
				
				
			}
			break;
		case MsgWhat.MSG_AUTO_FOCUS:
			if (mState == ScanState.SCAN || mState == ScanState.TRADEMARK_SCAN) {
				mCm.requestAutoFocus(this);
			}
			break;
		case MsgWhat.MSG_DECODE_FAILD:
			// Retrying at once keeps the frame loop alive; in the other states a failure ends the
			// loop here.
			if (mState == ScanState.SCAN || mState == ScanState.TRADEMARK_SCAN) {
				mStage = Stage.FRAME_PROCESSING;
				mCm.requestPreviewFrame(this);

			}
			break;
		case MsgWhat.MSG_CAMERA_SCAN:
			int scanType = message.arg1;
			// The new state applies to messages handled after this one, including replies to
			// decode requests already queued.
			if (mState != scanType) {
				mState = scanType;
			}
			break;
		case MsgWhat.MSG_QUIT:
			running = false;
			if (decoderHandler != null) {
				decoderHandler.sendEmptyMessage(message.what);
			}
			Looper.myLooper().quit();
			break;
		case MsgWhat.MSG_STAGE_LOCK:
			mStage = message.arg2;
			break;
		}
	}

	private void localDecodeFail() {
		TaoLog.Logd("_ray", "syncHandler.decodeFail(boolean)");
	}

	/**
	 * Each branch checks the network first; with no network it shows a toast and requests another
	 * frame, so scanning continues.
	 */
	void handleDecodeSuccess(DecodeResult ret) {

		// type 0: EAN13, 1: QR code, 2: other one-dimensional code
		if (ret.type == 0) {
			if (!NetWork.isNetworkAvailable(KakaApplication.getContext())) {
				Utils.makeToast(R.string.net_error);

				mStage = Stage.FRAME_PROCESSING;
				mCm.requestPreviewFrame(this);

			} else {
				// The code's position is sent before the lookup, which blocks this thread until
				// the server answers.
				notifyMainHandlerDecodeSuccess(ret);
				// A 13- or 8-digit code starting with '0' loses that digit: "0123456789012"
				// becomes "123456789012".
				if ((ret.strCode.length() == 13 || ret.strCode.length() == 8)
						&& ret.strCode.indexOf("0") == 0) {
					ret.strCode = ret.strCode.substring(1);
				}

				KakaLog.logDebug("strCode: " + ret.strCode);

				requestBarCode(ret.subType, ret.strCode);
			}
		} else if (ret.type == 1) {
			if (!NetWork.isNetworkAvailable(KakaApplication.getContext())) {
				Utils.makeToast(R.string.net_error);
				mCm.requestPreviewFrame(this);
			} else {
				// QR codes found while in SCAN are reported under what 5; in LOCAL_SCAN the caller
				// passes 12.
				requestQRCode(ret, 5);
			}
		} else if (ret.type == 2) {

			if (!NetWork.isNetworkAvailable(KakaApplication.getContext())) {
				Utils.makeToast(R.string.net_error);

				mStage = Stage.FRAME_PROCESSING;
				mCm.requestPreviewFrame(this);

			} else {
				notifyMainHandlerDecodeSuccess(ret);
				requestUnkownCode(ret.strCode);
			}
		}
	}

	/**
	 * requestDecode form other
	 * 
	 * @param result
	 * @param msgWhat
	 */
	private void requestQRCode(DecodeResult result, int msgWhat) {
		TaoLog.Logd("_ray", "DecodeImpl.requestQRCode(string)");

		// A non-URL code is sent with what 5 and arg1 2, whatever msgWhat is. A URL with a token
		// opens the login dialog. Any other URL is looked up: arg1 1 carries the parsed response
		// and arg1 0 carries the raw code.
		notifyMainHandlerDecodeSuccess(result);

		// check or url
		if (Utils.isHttpUrl(result.strCode)) {
			// a computer's login QR code: a link with its login token, for CaptureFragment to confirm
			loginToken = Uri.parse(result.strCode).getQueryParameter("token");
			// A URL with a token query parameter skips the lookup entirely.
			if (loginToken != null) {
				mStage = Stage.FRAME_PROCESSING;
				sendPcloginDialogMessage(CaptureFragment.MsgWhat.MSG_PC_LOGIN);
				return;
			}

			if (NetWork.isNetworkAvailable(KakaApplication.getContext())) {
				ApiResult apiResult = null;

				LocationInfo info = LocationService.getInstance()
						.getLocationInfo();
				String locatioInfo;
				if (info != null) {
					// Coordinates are scaled to integer micro-degrees, e.g. latitude 30.25 becomes
					// 30250000. "0,0" is sent when no location is known.
					locatioInfo = new StringBuilder(
							String.valueOf((int) (info.getLatitude() * 1E6)))
							.append(",")
							.append((int) (info.getLongitude() * 1E6))
							.toString();
				} else {
					locatioInfo = "0,0";
				}

				// A synchronous call, so no other message on this thread is handled until it
				// returns.
				apiResult = KakaApiProcesser.getInstance().syncSearchQRCode(
						result.strCode, locatioInfo);

				mStage = Stage.FRAME_PROCESSING;
				Message msg = mMainLoopHandler.obtainMessage(msgWhat);

				if (apiResult.isSuccess()) {
					msg.arg1 = 1;

					CodeApiResponse apiResponse = new CodeApiResponse();
					apiResponse.parseResult(new String(apiResult.bytedata));
					apiResponse.strCode = result.strCode;
					msg.obj = apiResponse;
				} else {
					msg.arg1 = 0;
					msg.obj = result.strCode;
				}
				msg.sendToTarget();
			} else {
				mStage = Stage.FRAME_PROCESSING;
				Message msg = mMainLoopHandler.obtainMessage(msgWhat);
				msg.arg1 = 0;
				msg.obj = result.strCode;
				msg.sendToTarget();
			}
		} else {
			mStage = Stage.FRAME_PROCESSING;
			Message msg = mMainLoopHandler
					.obtainMessage(5);
			msg.arg1 = 2;
			msg.obj = result.strCode;
			msg.sendToTarget();
		}
	}

	/**
	 * Sends the loginToken field, which the last URL scan set.
	 */
	public void sendPcloginDialogMessage(int loginType) {
		Message msg = mMainLoopHandler.obtainMessage(loginType);
		msg.obj = loginToken;
		msg.sendToTarget();
	}

	public void sendWaploginMessage(int loginType) {
		Message msg = mMainLoopHandler.obtainMessage(loginType);
		msg.obj = sLink;
		msg.sendToTarget();
	}

	public void sendloginfailMessage(int msgWhat) {
		Message msg = mMainLoopHandler.obtainMessage(msgWhat);
		msg.sendToTarget();
	}

	/**
	 * requestDecode form other
	 * 
	 * @param searchType
	 * @param strCode
	 */
	private void requestBarCode(int searchType, final String strCode) {
		// Replies to the main handler with what 4. arg1 is 1 with a CodeApiResponse, or 0 with the
		// raw code when the call failed or threw.
		TaoLog.Logd("_ray", "DecodeImpl.requestBarCode(int, string)");

		ApiResult apiResult = null;
		LocationInfo info = LocationService.getInstance().getLocationInfo();
		String locatioInfo;
		if (info != null) {
			locatioInfo = new StringBuilder(
					String.valueOf((int) (info.getLatitude() * 1E6)))
					.append(",").append((int) (info.getLongitude() * 1E6))
					.toString();
		} else {
			locatioInfo = "0,0";
		}

		// A RuntimeException leaves apiResult null, which falls through to the arg1 = 0 branch.
		try {
			KakaLog.logDebug("barCode Type: " + String.valueOf(searchType));
			apiResult = KakaApiProcesser.getInstance().syncSearchBarCode(
					searchType, strCode, locatioInfo);
		} catch (RuntimeException e) {

		}

		mStage = Stage.FRAME_PROCESSING;
		Message msg = mMainLoopHandler.obtainMessage(4);

		if (apiResult != null && apiResult.isSuccess()) {
			msg.arg1 = 1;

			CodeApiResponse apiResponse = new CodeApiResponse();
			apiResponse.parseResult(new String(apiResult.bytedata));
			apiResponse.strCode = strCode;

			msg.obj = apiResponse;

			// arg2 is set only when the response reports success. resultCode 0 means a product was
			// found; it is then parsed and added to the history.
			if (apiResponse.success) {
				int resultCode = apiResponse.data.getIntValue("resultCode");
				msg.arg2 = resultCode;
				if (resultCode == 0) {
					ProductInfo pInfo = JSONResultParser
							.parseBarSearch(apiResponse.data);
					apiResponse.parseObj = pInfo;
					// The picture URL is rewritten here before both the message and the history
					// row use it.
					pInfo.pic = TbCdn.appendingCdnType(pInfo.pic,
							7);
					KakaDbAdapter.getInstance().addHistory(0, pInfo.title,
							pInfo.code, pInfo.code, String.valueOf(0),
							pInfo.pic);
				}
			}
		} else {
			msg.arg1 = 0;
			msg.obj = strCode;
		}
		msg.sendToTarget();
	}

	/**
	 * The lookup is asynchronous: ExpressCodeResolver replies to the handler below, which relays
	 * the reply to the main handler as what 6 with the code under "code". Replies with arg1 other
	 * than 0 or 1 are dropped.
	 */
	private void requestUnkownCode(final String unKownCode) {
		TaoLog.Logd("_ray", "DecodeImpl.requestUnknownCode(string)");

		Handler hander = new SafeHandler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.arg1 == 0) {
					KakaLog.logDebug("express reslut 0");
					Message mainMessage = Message.obtain(mMainLoopHandler,
							6);
					Bundle bundle = new Bundle();
					bundle.putString("code", unKownCode);
					mainMessage.setData(bundle);
					mainMessage.arg1 = 0;
					mainMessage.sendToTarget();
				} else if (msg.arg1 == 1) {
					KakaLog.logDebug("express reslut 1");
					Message mainMessage = Message.obtain(mMainLoopHandler,
							6);
					Bundle bundle = new Bundle();
					bundle.putString("code", unKownCode);
					mainMessage.setData(bundle);
					mainMessage.arg1 = 1;
					// Only a successful reply (arg1 1) passes its obj on to the main thread.
					mainMessage.obj = msg.obj;
					mainMessage.sendToTarget();
				}
			}
		};

		ExpressCodeResolver reslover = new ExpressCodeResolver();
		reslover.requestExpress(hander, unKownCode);

		// mStage is reset as soon as the request starts, not when its reply arrives.
		mStage = Stage.FRAME_PROCESSING;
	}

	/**
	 * Turns the result's position into a Rect sent as what 1: x = 10 with width 100 gives left 10
	 * and right 110.
	 */
	private void notifyMainHandlerDecodeSuccess(DecodeResult result) {
		TaoLog.Logd("_ray", "DecodeImpl.sendDecodeSuccess()");

		Rect rect = new Rect();
		rect.left = result.x;
		rect.right = result.x + result.width;
		rect.top = result.y;
		rect.bottom = result.y + result.height;
		Message message = Message.obtain(mMainLoopHandler,
				1);
		message.obj = rect;
		message.sendToTarget();
	}
}
