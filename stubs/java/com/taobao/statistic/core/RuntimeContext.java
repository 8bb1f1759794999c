// Stand-in for the statistics SDK's runtime (settings, state, page and event tracking, storage), written from the calls of the init and shutdown tasks and the crash reporter.
package com.taobao.statistic.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.taobao.statistic.PageEvents;
import com.taobao.statistic.core.storage.Preferences;
import com.taobao.statistic.core.storage.PrefsStore;
import com.taobao.statistic.module.data.DataUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.usertrack.android.library.connection.ConnectionChangeReceiver;

/**
 * One runtime per TBS environment. Events go through the exec proxy, as JSON records, into the
 * current batch of the storage; the uploader (DataUploader, Yolanda) posts the listed batches and
 * deletes each one the server takes.
 */
public class RuntimeContext {
	private final Context context;
	private final Config config = new Config();
	private final Status status = new Status();
	private final AppState appState = new AppState();
	private final PageState pageState = new PageState();
	private final EventTracker eventTracker = new EventTracker();
	private final ExecProxy execProxy = new ExecProxy();
	private final SessionTracker sessionTracker;
	private final NetworkState networkState = new NetworkState();
	private final NetworkListener networkListener = new NetworkListener();
	private final Storage storage;
	private volatile String userNick = "";

	public RuntimeContext(Context context) {
		this.context = context;
		sessionTracker = new SessionTracker(context);
		status.resourceIdentifier = new File(context.getFilesDir(), "usertrack").getPath();
		storage = new Storage(status.resourceIdentifier);
	}

	public Context getContext() {
		return context;
	}

	public Config getConfig() {
		return config;
	}

	public Config getDebugConfig() {
		return config;
	}

	public Config getUploadConfig() {
		return config;
	}

	public Status getStatus() {
		return status;
	}

	public Status getLifecycle() {
		return status;
	}

	public AppState getAppState() {
		return appState;
	}

	public PageState getPageState() {
		return pageState;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	public EventTracker getOperatorHistory() {
		return eventTracker;
	}

	public ExecProxy getExecProxy() {
		return execProxy;
	}

	public SessionTracker getSessionTracker() {
		return sessionTracker;
	}

	public NetworkState getNetworkState() {
		return networkState;
	}

	public NetworkListener getNetworkListener() {
		return networkListener;
	}

	public Storage getStorage() {
		return storage;
	}

	public Storage getPrefsProvider() {
		return storage;
	}

	public Storage getResourceCache() {
		return storage;
	}

	public DataUploader getDataUploader() {
		return DataUploader.getInstance(this);
	}

	public void setUserNick(String nick) {
		userNick = nick == null ? "" : nick;
	}

	/** App key and secret stay "-", which the init check refuses, until the security module is on. */
	public static class Config {
		private static final String UPLOAD_URL = "http://statistics.example/upload";
		private String appKey = "-";
		private String appSecret = "-";
		private String channel = "";
		private boolean debug = false;

		/**
		 * With the security module the secret never leaves it, so the secret here only says so;
		 * the app is known by its package name.
		 */
		public void useSecuritySdk(String packageName) {
			appKey = packageName;
			appSecret = "securitysdk";
		}

		public void setChannel(String channel) {
			this.channel = channel == null ? "" : channel;
		}

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		public String getAppKey() {
			return appKey;
		}

		public String getAppSecret() {
			return appSecret;
		}

		public boolean isDebugEnabled() {
			return debug;
		}

		/** There is no development server here. */
		public boolean isDevEnabled() {
			return false;
		}

		public boolean isSdkCrashLogEnabled() {
			return debug;
		}

		public boolean isDaemonCrashLogEnabled() {
			return debug;
		}

		public String getUploadUrl() {
			return UPLOAD_URL + "?ak=" + Uri.encode(appKey) + "&ch=" + Uri.encode(channel);
		}
	}

	/**
	 * The runtime always runs in the app's own process with its UI: no background mode, no delayed
	 * upload, no uninit left pending, page events on.
	 */
	public static class Status {
		private volatile boolean networkReceiverRegistered;
		private volatile ConnectionChangeReceiver networkReceiver;
		private volatile int uid;
		private volatile int lifecycleState;
		private String resourceIdentifier;

		public boolean isBackgroundMode() {
			return false;
		}

		public boolean isDelayUpload() {
			return false;
		}

		public boolean isUninitPending() {
			return false;
		}

		public boolean isPageEventsEnabled() {
			return true;
		}

		public boolean isNetworkReceiverRegistered() {
			return networkReceiverRegistered;
		}

		public void setNetworkReceiverRegistered(boolean registered) {
			networkReceiverRegistered = registered;
		}

		public ConnectionChangeReceiver getNetworkReceiver() {
			return networkReceiver;
		}

		public void setNetworkReceiver(ConnectionChangeReceiver receiver) {
			networkReceiver = receiver;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}

		/** The directory of the storage files, which the upload service is handed. */
		public String getResourceIdentifier() {
			return resourceIdentifier;
		}

		public int getLifecycleState() {
			return lifecycleState;
		}

		public void setLifecycleState(int state) {
			lifecycleState = state;
		}
	}

	/** The app runs in the background while no page is entered. */
	public static class AppState {
		private volatile boolean runningBackground = true;
		private volatile boolean crashed;

		public boolean isRunningBackground() {
			return runningBackground;
		}

		public void setRunningBackground(boolean background) {
			runningBackground = background;
		}

		public void setCrashed(boolean crashed) {
			this.crashed = crashed;
		}
	}

	/**
	 * The current page: its key from create (or enter) until destroy, its name from enter. Status
	 * bits 2, 4 and 8 say that its start, end and break are committed; enter clears them.
	 */
	public static class PageState {
		private String currentPageKey;
		private String currentPageName;
		private int pageEventStatus;
		private int pageIndex;
		private long startTime = System.currentTimeMillis();

		public synchronized void clearPageState() {
			currentPageKey = null;
			currentPageName = null;
			pageEventStatus = 0;
			pageIndex = 0;
			startTime = System.currentTimeMillis();
		}

		public synchronized void createPage(String page) {
			currentPageKey = page;
			pageEventStatus = 0;
		}

		public synchronized void enterPage(String page) {
			currentPageKey = page;
			currentPageName = page;
			pageEventStatus = 0;
			pageIndex++;
		}

		public synchronized void destroyPage(String page) {
			if (page != null && page.equals(currentPageKey)) {
				currentPageKey = null;
			}
		}

		synchronized void markCommitted(String page, int bit) {
			if (page != null && page.equals(currentPageKey)) {
				pageEventStatus |= bit;
			}
		}

		public synchronized String getCurrentPageKey() {
			return currentPageKey;
		}

		public synchronized String getCurrentPageName() {
			return currentPageName;
		}

		public synchronized int getPageEventStatus() {
			return pageEventStatus;
		}

		public synchronized int getPageIndex() {
			return pageIndex;
		}

		/** Milliseconds since the page state was cleared at init. */
		public synchronized long getResidentTime() {
			return System.currentTimeMillis() - startTime;
		}
	}

	/** The operator history: the last pages and buttons, oldest first, sent with crash reports. */
	public static class EventTracker {
		private static final int SIZE = 20;
		private final LinkedList<String> history = new LinkedList<String>();

		public synchronized void add(String step) {
			history.add(step);
			if (history.size() > SIZE) {
				history.removeFirst();
			}
		}

		public void endPage(String page) {
			add(page);
		}

		public synchronized void resetEventState() {
			history.clear();
		}

		public synchronized String getHistory() {
			return TextUtils.join("->", history);
		}
	}

	/** Takes events between start (at init) and shutdown; others are dropped. */
	public class ExecProxy {
		private boolean open;

		public synchronized void start() {
			open = true;
		}

		public synchronized void shutdown() {
			open = false;
		}

		public synchronized void commitEvent(String page, int eventId, Object... args) {
			if (!open) {
				return;
			}
			try {
				JSONArray values = new JSONArray();
				for (Object arg : args) {
					values.put(String.valueOf(arg));
				}
				JSONObject record = new JSONObject().put("page", page == null ? "-" : page).put("id", eventId)
						.put("args", values).put("time", System.currentTimeMillis())
						.put("session", sessionTracker.getSessionId()).put("user", userNick)
						.put("net", networkState.getType());
				storage.add(record.toString());
			} catch (JSONException e) {
				Logger.log(1, "ExecProxy", e.toString());
			}
		}

		public void commitPageStart(String page, int kind) {
			pageState.markCommitted(page, 2);
			commitEvent(page, PageEvents.PAGE_START, kind);
		}

		public void commitPageEnd(String page, int kind) {
			pageState.markCommitted(page, 4);
			commitEvent(page, PageEvents.PAGE_END, kind);
		}

		public void commitPageBreak(String page, int kind) {
			pageState.markCommitted(page, 8);
			commitEvent(page, PageEvents.PAGE_BREAK, kind);
		}
	}

	/** A session starts at each init; its id is the device's udid and the start time. */
	public static class SessionTracker {
		public interface Listener {
			void onSessionStart(String sessionId);
		}

		private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
		private final Context context;
		private volatile String sessionId;

		SessionTracker(Context context) {
			this.context = context;
		}

		public void addListener(Listener listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		public void start() {
			sessionId = DeviceInfo.getDevice(context).getUdid() + "_" + System.currentTimeMillis();
			for (Listener listener : listeners) {
				listener.onSessionStart(sessionId);
			}
		}

		public String getSessionId() {
			return sessionId;
		}
	}

	/** The current network type, which each event record carries. */
	public static class NetworkState implements ConnectionChangeReceiver.OnNetworkChangeListener {
		private volatile String type = "none";
		private volatile int uid;

		public void setUid(int uid) {
			this.uid = uid;
		}

		@Override
		public void onNetworkChanged(boolean connected, String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/** Records each change of connectivity that comes once the session has started. */
	public class NetworkListener implements SessionTracker.Listener, ConnectionChangeReceiver.OnNetworkChangeListener {
		private volatile boolean sessionStarted;

		@Override
		public void onSessionStart(String sessionId) {
			sessionStarted = true;
		}

		@Override
		public void onNetworkChanged(boolean connected, String type) {
			if (sessionStarted) {
				execProxy.commitEvent("Page_Usertrack", PageEvents.NETWORK_CHANGED, type);
			}
		}
	}

	/**
	 * The prefs files of one directory, one PrefsStore per directory in the process: "common"
	 * (app status, the list of batches under HANDLERS), "service" (batches the upload service has
	 * taken) and the event batches, each listed when it is opened. closeStorage commits the open
	 * batch and starts a new one with the next event; flushStorage commits it.
	 */
	public static class Storage {
		public static final String HANDLERS = "handlers";
		private static final HashMap<String, PrefsStore> stores = new HashMap<String, PrefsStore>();
		private final String dir;
		private final PrefsStore store;
		private Preferences.Editor batch;
		private int batchSize;

		public Storage(String dir) {
			this.dir = dir;
			synchronized (stores) {
				PrefsStore s = stores.get(dir);
				if (s == null) {
					s = new PrefsStore(dir);
					stores.put(dir, s);
				}
				store = s;
			}
		}

		public Preferences getPreferences() {
			return store.getSharedPreferences("common", 0);
		}

		public Preferences getServicePreferences() {
			return store.getSharedPreferences("service", 0);
		}

		public Preferences.Editor getCommonEditor() {
			return getPreferences().edit();
		}

		public Preferences.Editor getServiceEditor() {
			return getServicePreferences().edit();
		}

		public Preferences getBatch(String handler) {
			return store.getSharedPreferences(handler, 0);
		}

		/** Records are keyed e000000, e000001... so that key order is commit order. */
		synchronized void add(String record) {
			if (batch == null) {
				String name = "batch_" + UUID.randomUUID().toString().replace("-", "");
				List<String> handlers = getHandlers(HANDLERS);
				handlers.add(name);
				getCommonEditor().putString(HANDLERS, TextUtils.join(",", handlers)).commit();
				batch = getBatch(name).edit();
				batchSize = 0;
			}
			batch.putString(String.format("e%06d", batchSize++), record);
		}

		public synchronized void flushStorage() {
			if (batch != null) {
				batch.commit();
			}
		}

		public synchronized void closeStorage() {
			flushStorage();
			batch = null;
		}

		/** The batches listed under key whose file is still there, i.e. written and not yet sent. */
		public List<String> getHandlers(String key) {
			List<String> handlers = new ArrayList<String>();
			for (String handler : TextUtils.split(getPreferences().getString(key, ""), ",")) {
				if (getBatch(handler).isFileAvailable()) {
					handlers.add(handler);
				}
			}
			return handlers;
		}

		public void deleteBatch(String handler) {
			new File(dir, handler + ".xml").delete();
		}
	}
}
