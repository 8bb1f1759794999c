/*
 * Holds process-wide state: a static handle to the Application, a server-clock base and the
 * one-time startup setup. initServerTime asks ServerTimestampKeeper for the server time, and its
 * listener stores the answer through updateTimeInfo. From then on getServerTime and
 * getServerTimeString add locally elapsed nanoTime to that base, and they use the device clock
 * until a base exists. onCreate sets up security, the API SDK with a signing hook, logging, the
 * scan engine and the image pool, then registers the device on first use.
 */
package com.cyrarex.kaka;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.common.TaoSDK;
import android.taobao.common.i.ISign;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.decode.KakaScanEngine;
import com.cyrarex.kaka.geo.GeoLoc;
import com.cyrarex.kaka.login.ServerTimestampKeeper;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.taobao.securityjni.GlobalInit;
import com.taobao.tao.imagepool.ImagePool;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class KakaApplication extends Application {
	static {
		// If the native library cannot be loaded, the error is swallowed, so the application still
		// starts without it.
		try {
			System.loadLibrary("tbdecode");
		} catch (UnsatisfiedLinkError e) {

		}
	}
	public static final String strKey = "YOUR_KEY";
	// flag for error time
	private static long TIME_FLAG_ERROR = -1;
	// flag for loading time
	private static long TIME_FLAG_LOADING = 0;
	// time stamp get from server side
	private static long mServerBaseTime = TIME_FLAG_ERROR;
	// nanoTime in local side when update serverTime
	private static long mLocalTime = 0;
	private static KakaApplication instance;
	public static Activity captureActivity = null;
	public static Service ugcSerivce = null;

	private GeoLoc mGeoDecode;
	public static long ServerTime = 0;

	public static int ServerTimeStatus = 1;

	public static long ServerClenttIntervalTime = 0;// 服务器时间与客户端时间的间隔

	public static boolean shouldShowTapMe = false;

	public static boolean isFirst = true;

	public KakaApplication() {
		// Assigned when Android constructs the application, so getContext returns null only before
		// that point.
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * 初始化时请求服务器时间
	 */
	public static void initServerTime() {
		// The base is -1 on error and 0 while a fetch is in flight. A fetch starts only from -1,
		// so repeat calls do nothing while one is pending. A failure resets the base to -1, so the
		// next call retries.
		if (TIME_FLAG_ERROR == mServerBaseTime) {
			ServerTimestampKeeper serverTimestampKeeper = new ServerTimestampKeeper(
					new ServerTimestampListenerImpl());
			serverTimestampKeeper.startGetServerTimer();
			mServerBaseTime = TIME_FLAG_LOADING;
		}
	}

	/**
	 * update time info in order to calculate server time when needed
	 * 
	 * @param severTime
	 */
	public static void updateTimeInfo(long severTime) {
		mServerBaseTime = severTime;
		// nanoTime is monotonic, so pairing it with the server stamp keeps later device clock
		// changes from skewing getServerTime.
		mLocalTime = System.nanoTime();
		KakaLog.logDebug("update time info--server time:"
				+ new Date(mServerBaseTime) + " localTime(ns):" + mLocalTime);
	}

	/**
	 * 获得校准后的服务器时间
	 * 
	 * @return timeStamp(ms)
	 */
	public static long getServerTime() {
		long ret;
		// Both flag values (-1 and 0) fail this test and fall back to the wall clock. Example:
		// with a base of 1,000,000 ms and 2,500,000,000 ns elapsed, 2,500 ms is added and
		// 1,002,500 is returned.
		if (mServerBaseTime > 0) {
			long elapsedTime = System.nanoTime() - mLocalTime;
			ret = mServerBaseTime + elapsedTime / 1000000;
			KakaLog.logDebug("server base time:" + new Date(mServerBaseTime)
					+ " elapsed time:" + elapsedTime + " server real time:"
					+ new Date(ret));
			KakaLog.logDebug("server real time:" + new Date(ret));
		} else {
			ret = new Date().getTime();
			KakaLog.logDebug("only get local time:" + new Date(ret));
		}
		return ret;
	}

	/**
	 * 获得校准后的服务器时间 秒数
	 * 
	 * @return timeStamp(s)
	 */
	public static String getServerTimeString() {
		// Integer division truncates to whole seconds, so 1,002,500 ms becomes "1002".
		String strServerTime = String.valueOf(getServerTime() / 1000);
		KakaLog.logDebug("server time(second) is " + strServerTime);
		return strServerTime;
	}

	// 全局时间回调
	private static class ServerTimestampListenerImpl implements
			ServerTimestampKeeper.ServerTimestampListener {

		@Override
		public void onFinish(int status, String time) {
			KakaLog.logDebug("get Server Time" + status + " " + time);
			// A non-zero status and an unparsable time both put the base back to the error flag,
			// so initServerTime may start a new fetch.
			if (status != 0) {// 获取服务器时间失败
				mServerBaseTime = TIME_FLAG_ERROR;
			} else {
				try {
					long serverTime = Long.parseLong(time);
					KakaApplication.updateTimeInfo(serverTime);
				} catch (Exception e) {
					mServerBaseTime = TIME_FLAG_ERROR;
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Any Throwable from security setup, including native errors, is logged and ignored so
		// that the rest of startup still runs.
		try {
			GlobalInit.setEnableOutPutExpInfo(true); // 设置可以收集secdefender异常信息
			GlobalInit.GlobalSecurityInitSync(this);
		} catch (Throwable e) {
			TaoLog.Loge("TAG",
					"安全黑匣子初始化异常" + e.getLocalizedMessage());
		}

		
		TaoSDK.init((Application) getApplicationContext(),
				"http://api.m.taobao.com/rest/api3.do?", KakaApiProcesser.MTOP_APPKEY,
				"HuoYanAndroid", "http");
		// SecurityManager is initialised before the ISign hook is registered, because the hook
		// hands every request signature to it along with the app key.
		android.taobao.apirequest.SecurityManager.getInstance().init(this);
		TaoApiRequest.setISign(new ISign() {
			public String getSign(AbstractMap<String, String> map) {
				String s = android.taobao.apirequest.SecurityManager.getInstance().getSign(0, map,
						KakaApiProcesser.MTOP_APPKEY);
				return s;
			}
		});

		mGeoDecode = GeoLoc.getInstance();

		boolean debugLog = BuiltConfig.getBoolean(R.string.isprintlog);

		TaoLog.setLogSwitcher(debugLog);

		// unZipSource runs first, and initLogo is then pointed at the ardata folder under the app
		// data directory.
		KakaScanEngine.unZipSource(this);
		KakaScanEngine
				.initLogo(getApplicationInfo().dataDir + "/ardata/");
		ImagePool.instance().Init(this, "kaka_android", "http");
		// Registration runs only on first use with a network. The first-use mark is saved only
		// when both the call and the parsed response succeed, so a failed attempt is repeated on a
		// later launch.
		if (Utils.isFirstUse() && Utils.checkNet()) {
			KakaApiProcesser.getInstance().saveDevice(new AsyncDataListener() {
			    @Override
			    public void onProgress(String s, int i, int i1) {
			    }

			    @Override
			    public void onDataArrive(ApiResult apiResult) {
				if (apiResult.isSuccess()) {
					KakaApiResponse resp = new KakaApiResponse();
					resp.parseResult(new String(apiResult.bytedata));
					if (resp.success) {
						Utils.saveFirstUse();
					}
				}
			}
			});
		}
	}

	public GeoLoc getGeoDecoder() {
		return mGeoDecode;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Checks only the most recent task. Returns true when its top activity belongs to another
	 * package, and false when the task list is empty.
	 */
	public static boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(
					getContext().getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
