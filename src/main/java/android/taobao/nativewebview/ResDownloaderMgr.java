/*
 * Deduplicates resource downloads by URL. The first request for a URL queues one download task on
 * a shared thread page, and later requests for that URL only join its listener list. When the task
 * finishes, the shared listener finds the URL in the response headers, removes its entry and
 * passes the result to each waiting listener. The class lock guards the map, both in the static
 * synchronized methods and in the callback's synchronized block.
 */
package android.taobao.nativewebview;

import android.app.Application;
import android.taobao.threadpool2.ThreadPage;
import android.taobao.threadpool2.ThreadPool;
import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Web资源下载管理类 可以接受下载请求，内部管理多线程并发下载资源文件
 */
public class ResDownloaderMgr {

	/**
	 * Maps a URL to the listeners waiting on its queued download; a present key means a download
	 * is already pending, and its list may be empty when callers passed null.
	 */
	private static HashMap<String, ArrayList<WebListener>> listeners = null;

	private static int RES_CONCURRENT_NUM = 10;

	private static ThreadPage resThreadPage = null;
	
	private static ResMgrListener mgrListener;

	private static synchronized void init() {
		if (listeners == null) {
			listeners = new HashMap<String, ArrayList<WebListener>>();
		}
		if (resThreadPage == null) {
			resThreadPage = new ThreadPage(1);
		} else {
			// When the existing page is no longer registered with the pool, every pending entry is
			// dropped, so later requests start a new download instead of joining an entry that may
			// never complete.
			if (!ThreadPool.getInstance().isRegistered(resThreadPage)) {
				listeners.clear();
			}
		}
		resThreadPage.setSimulTask(RES_CONCURRENT_NUM);
		if(mgrListener == null)
		{
			mgrListener =  new ResMgrListener();
		}

	}

	/**
	 * 下载请求
	 */
	public static synchronized void downloadRes(Application app, String url,
			WebListener listener) {
		init();
		if (listeners.containsKey(url)) {
			TaoLog.Logd("ResDownloaderMgr", "downloading:" + url);
			ArrayList<WebListener> listenerArray = listeners.get(url);
			if (listener != null)
				listenerArray.add(listener);
		} else {
			TaoLog.Logd("ResDownloaderMgr", "download start:" + url);
			ArrayList<WebListener> listenerArray = new ArrayList<WebListener>();
			if (listener != null)
				listenerArray.add(listener);
			listeners.put(url, listenerArray);
			// Only one task is queued per URL, and it reports to the shared mgrListener rather
			// than to the caller's listener.
			resThreadPage.execute(new ResDownloader(app, url, null, mgrListener),
					1);
		}
	}


	/**
	 * 下载完成后，进行通知通知下载请求
	 */
	static class ResMgrListener implements WebListener {

		@Override
		public void callback(byte[] result, Map<String, String> responseHeader,
				int responseCode) {

			synchronized (ResDownloaderMgr.class) {

				// Waiters are found through the "url" response header, so they are notified only
				// when that value equals the key used in downloadRes.
				String url = responseHeader.get("url");
				String code = responseHeader.get("response-code");
				if (code == null)
					code = "NO Code";
				TaoLog.Logd("ResDownloaderMgr", String.format(
						"callback() downloaded url=%s, code=%s ", url, code));

				ArrayList<WebListener> listenerArray = null;

				if (listeners != null) {
					listenerArray = listeners.get(url);
					// The entry is removed before notifying, so a later request for the same URL
					// starts a fresh download.
					listeners.remove(url);
				}
				if (listenerArray != null) {
					WebListener listener;
					int size = listenerArray.size();
					for (int i = 0; i < size; i++) {
						listener = listenerArray.get(i);
						// Listeners run while the class lock is held, so concurrent downloadRes
						// calls wait until every listener returns.
						listener.callback(result, responseHeader, responseCode);
					}
				}
			}

		}

	}

}
