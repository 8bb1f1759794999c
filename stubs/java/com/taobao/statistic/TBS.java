// Stand-in for the statistics SDK's entry point, written from its callers; it runs the project's init and uninit pipelines and crash reporter.
package com.taobao.statistic;

import android.content.Context;

import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.core.init.InitPipeline;
import com.taobao.statistic.core.shutdown.UninitPipeline;
import com.taobao.statistic.module.crash.CrashReporter;

/**
 * setEnvironment makes the runtime; init runs the InitPipeline and, when it succeeds, installs the
 * crash reporter (unless turned off); uninit runs the UninitPipeline, which commits the last
 * events and starts their upload. Page and event calls before setEnvironment do nothing, and
 * events outside init..uninit are dropped.
 */
public class TBS {
	/** Lifecycle state between a successful init and uninit (the uninit tasks set 5, then 8). */
	private static final int RUNNING = 1;

	private static RuntimeContext runtime;
	private static CrashReporter crashReporter;

	public interface OnInitFinishListener {
		/** 0 when init succeeded, 2 when the app key or secret is missing. */
		void onFinish(int code);
	}

	public static synchronized void setEnvironment(Context context) {
		runtime = new RuntimeContext(context);
		crashReporter = new CrashReporter(runtime);
	}

	/** The app key and signing come from the security module (see RuntimeContext.Config). */
	public static void turnOnSecuritySDKSupport() {
		runtime.getConfig().useSecuritySdk(runtime.getContext().getPackageName());
	}

	public static void setChannel(String channel) {
		runtime.getConfig().setChannel(channel);
	}

	public static void turnDebug() {
		runtime.getConfig().setDebug(true);
		Logger.setDebug(true);
	}

	public static synchronized void init() {
		if (runtime == null || runtime.getLifecycle().getLifecycleState() == RUNNING) {
			return;
		}
		final RuntimeContext rt = runtime;
		rt.getExecProxy().start();
		new InitPipeline(rt, new OnInitFinishListener() {
			@Override
			public void onFinish(int code) {
				if (code != 0) {
					rt.getExecProxy().shutdown();
					return;
				}
				rt.getLifecycle().setLifecycleState(RUNNING);
				if (!crashReporter.isDisabled()) {
					crashReporter.turnOn();
				}
			}
		}).execute();
	}

	public static synchronized void uninit() {
		if (runtime != null && runtime.getLifecycle().getLifecycleState() == RUNNING) {
			new UninitPipeline(runtime).execute();
		}
	}

	/** The nick goes with every later event; "" after logout. */
	public static void updateUserAccount(String nick) {
		if (runtime != null) {
			runtime.setUserNick(nick);
		}
	}

	public static void userRegister(String userName) {
		if (runtime != null) {
			runtime.getExecProxy().commitEvent(runtime.getPageState().getCurrentPageName(), PageEvents.USER_REGISTER,
					userName);
		}
	}

	public static class Adv {
		/** The session id (device udid and session start), null before the first init. */
		public static String getUtsid() {
			return runtime == null ? null : runtime.getSessionTracker().getSessionId();
		}

		public static void turnOffLogFriendly() {
			Logger.setFriendly(false);
		}
	}

	public static class Page {
		public static void create(String page) {
			if (runtime != null) {
				runtime.getPageState().createPage(page);
			}
		}

		public static void enter(String page) {
			if (runtime != null) {
				runtime.getPageState().enterPage(page);
				runtime.getAppState().setRunningBackground(false);
				runtime.getOperatorHistory().add(page);
				runtime.getExecProxy().commitPageStart(page, PageEvents.PAGE_DEFAULT);
			}
		}

		public static void leave(String page) {
			if (runtime != null) {
				runtime.getExecProxy().commitPageEnd(page, PageEvents.PAGE_DEFAULT);
				runtime.getAppState().setRunningBackground(true);
			}
		}

		public static void destroy(String page) {
			if (runtime != null) {
				runtime.getPageState().destroyPage(page);
			}
		}

		public static void buttonClicked(String button) {
			if (runtime != null) {
				runtime.getOperatorHistory().add(button);
				runtime.getExecProxy().commitEvent(runtime.getPageState().getCurrentPageName(),
						PageEvents.BUTTON_CLICKED, button);
			}
		}
	}

	public static class Ext {
		public static void commitEvent(String page, int eventId, Object... args) {
			if (runtime != null) {
				runtime.getExecProxy().commitEvent(page, eventId, args);
			}
		}

		/** The event goes under the current page. */
		public static void commitEvent(int eventId, Object... args) {
			if (runtime != null) {
				commitEvent(runtime.getPageState().getCurrentPageName(), eventId, args);
			}
		}
	}

	public static class CrashHandler {
		public interface OnCrashCaughtListener {
			/** May return other event arguments for the crash; null keeps the given ones. */
			Arg OnCrashCaught(Thread thread, Throwable ex, Arg arg);
		}

		public interface OnDaemonThreadCrashCaughtListener {
			void OnDaemonThreadCrashCaught(Thread thread);
		}

		public static void turnOff() {
			if (crashReporter != null) {
				crashReporter.turnOff();
			}
		}
	}
}
