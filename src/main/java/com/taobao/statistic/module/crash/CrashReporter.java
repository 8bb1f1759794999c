/*
 * Installs itself as the process-wide default uncaught-exception handler, reports each crash as an
 * event, then shows a toast and restarts or kills the process. uncaughtException gets a hashed
 * event argument from buildArgWrapper and lets a listener replace it. It sends daemon-thread
 * crashes to per-thread or global listeners, marks the app crashed in preferences, uninitialises
 * tracking, and hands off to restartOrExit or the saved previous handler. Separately,
 * onCaughException groups handled exceptions by trace hash in crashRecords, which
 * reportCrashRecords later commits and clears. The previous handler is kept from construction so
 * turnOff and useDefaultHandlerOnly can fall back to it.
 */
package com.taobao.statistic.module.crash;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.taobao.statistic.APPSTATUS;
import com.taobao.statistic.Arg;
import com.taobao.statistic.TBS;
import com.taobao.statistic.TBS.CrashHandler.OnDaemonThreadCrashCaughtListener;
import com.taobao.statistic.TbsObject;
import com.taobao.statistic.base.BaseModule;
import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.core.storage.Preferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.usertrack.android.utils.HashUtils;
import org.usertrack.android.utils.StringUtils;

public class CrashReporter extends BaseModule implements UncaughtExceptionHandler{


	public CrashReporter(RuntimeContext aRuntime){
		super(aRuntime);
		// Captured at construction, before init installs this object, so it holds the handler that
		// was in place before; restoreDefaultHandler and the defaultHandlerOnly path rely on it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}



	/**
	 * Commits one event per distinct recorded exception, then empties the table; returns how many
	 * distinct kinds were pending, or 0 when there is no runtime.
	 */
	public int reportCrashRecords(){
		int crashKinds = 0;
		if(this.crashRecords != null && null != this.runtime){
			Enumeration<String> keys = crashRecords.keys();
			crashKinds = crashRecords.size();

			if(null != keys){
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					if (!StringUtils.isEmpty(key)) {
						CrashRecord ei = crashRecords.get(key);
						if(null != ei){
							// Traces naming the statistic library's own package go to the
							// CrashHandler event with id 6002, all others to Page_UsertrackUninit
							// with id 2; in both the occurrence count is passed as the fifth
							// argument.
							if(null != ei.getMessage() && ei.getMessage().contains("com.taobao.statistic")){
								runtime.getExecProxy().commitEvent("CrashHandler",
                                        6002,
                                        key,
                                        ei.getException(),
                                        ei.getCount(),
                                        String.format("StackTrace=====>%s", ei.getMessage()),
                                        String.format("OperatorHistory=====>%s", ei.getHistory()));

							}else{
								runtime.getExecProxy().commitEvent("Page_UsertrackUninit",
                                        2,
                                        key,
                                        ei.getException(),
                                        ei.getCount(),
                                        String.format("StackTrace=====>%s", ei.getMessage()),
                                        String.format("OperatorHistory=====>%s", ei.getHistory()));
							}
						}
					}
				}
			}

			// Every record is removed here, so each recorded exception is reported once and
			// counting restarts from 1 afterwards.
			crashRecords.clear();
		}
		return crashKinds;
	}

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * The disabled flag is not read by uncaughtException; what stops crash handling is
     * reinstalling the previous handler.
     */
    public void turnOff(){
		disabled = true;
		toastEnabled = false;
		this.restoreDefaultHandler();
	}

	/**
	 * Only suppresses the crash toast; the handler stays installed and restart or exit still
	 * happen.
	 */
	public void disableEffect(){
		toastEnabled = false;
	}


	/**
	 * Does nothing when the runtime has no context; otherwise re-registers as default handler and
	 * re-enables the toast.
	 */
	public void turnOn(){
		Context context = runtime.getContext();
		if(context != null){
			init(context);
			disabled = false;
			toastEnabled = true;
		}
	}


	public void restoreDefaultHandler(){
		if(defaultHandler != null){
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}


	/**
	 * A non-positive howManyTimes becomes 1 and a negative delay keeps the previous value (2000 ms
	 * by default). A null activity keeps any earlier restart intent, so restartOrExit may still
	 * restart.
	 */
	public void withRestart(Activity mainActivityForRestart, int  howLongAppRestart, int howManyTimes){
		if(mainActivityForRestart != null){
			this.restartIntent = PendingIntent.getActivity(mainActivityForRestart.getBaseContext(), 0, new Intent(
					mainActivityForRestart.getIntent()), 0);
		}
		if(howManyTimes > 0){
			this.restartCount = howManyTimes;
		}else{
			this.restartCount = 1;
		}
		if(howLongAppRestart >= 0){
			this.restartDelay = howLongAppRestart;
		}
	}


	/**
	 * A negative duration is ignored, while 0 makes showCrashToast return early and skips the
	 * wait. A non-empty string replaces the restart text and is shown even when no restart intent
	 * is set.
	 */
	public void setToastStyle(int howLongToastShow, String toastString){
		if(howLongToastShow >= 0){
			this.toastDuration = howLongToastShow;
		}
		if(! StringUtils.isEmpty(toastString)){
			this.restartToastMessage = toastString;
			this.customToastMessage = true;
		}
	}


	public void setOnCrashCaughtListener(TBS.CrashHandler.OnCrashCaughtListener listener){
		this.crashListener = listener;
	}

	public void removeDaemonCrashCaughtListener(String threadName){
		if(! StringUtils.isEmpty(threadName)
				&& this.daemonCrashListenersByThread.containsKey(threadName)){
			this.daemonCrashListenersByThread.remove(threadName);
		}
	}

	/**
	 * The first listener registered for a thread name wins; later calls for that name are ignored
	 * until removeDaemonCrashCaughtListener removes it.
	 */
	public void setOnDaemonCrashCaughtListener(String threadName, OnDaemonThreadCrashCaughtListener daemonThreadCrashCaughtListener) {
		if(! StringUtils.isEmpty(threadName)
				&& null != daemonThreadCrashCaughtListener
				&& !daemonCrashListenersByThread.containsKey(threadName)){
			this.daemonCrashListenersByThread.put(threadName, daemonThreadCrashCaughtListener);
		}
	}

	/**
	 * Fallback used for daemon-thread crashes when no per-thread listener matched the thread's
	 * name.
	 */
	public void setOnDaemonCrashCaughtListener(
			OnDaemonThreadCrashCaughtListener daemonThreadCrashCaughtListener) {
		this.daemonCrashListener = daemonThreadCrashCaughtListener;
	}

	public void setSdkDaemonCrashCaughtListener(
			OnDaemonThreadCrashCaughtListener usertrackDaemonThreadCrashCaughtListener) {
		this.sdkDaemonCrashListener = usertrackDaemonThreadCrashCaughtListener;
	}

	/**
	 * Without this, app-originated daemon-thread crashes fall through to the full path of event,
	 * CRASHED flag, toast and restart or exit.
	 */
	public void setContinueWhenDaemonThreadUncaughException(){
		continueOnDaemonCrash = true;
	}

    /**
     * Must run before a crash for toast and restart to work, since showCrashToast and
     * restartOrExit both need context.
     */
    public void init(Context aGlobalContext){
		this.context = aGlobalContext;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// With no runtime or a null throwable the method returns without exiting or delegating.
		if(runtime != null && ex != null){
			// buildArgWrapper already commits event 6001 for library-originated traces; here only
			// app traces are committed, under the current page name, and an Arg returned by the
			// listener replaces the built one.
			CrashArgs argWrapper = this.buildArgWrapper(ex);
			if (argWrapper != null && argWrapper.isApp()) {
				if (argWrapper.arg != null) {
					Arg newArg = null;
					if (null != crashListener) {
						newArg = crashListener.OnCrashCaught(thread, ex,
								argWrapper.arg);
					}
					if (newArg != null) {
						runtime.getExecProxy().commitEvent(runtime.getPageState().getCurrentPageName(),
								1,
								newArg.getArg1(), newArg.getArg2(),
								newArg.getArg3(), newArg.getArgs());
					} else if (argWrapper.arg != null) {
						runtime.getExecProxy().commitEvent(runtime.getPageState().getCurrentPageName(),
								1,
								argWrapper.arg.getArg1(),
								argWrapper.arg.getArg2(),
								argWrapper.arg.getArg3(),
								argWrapper.arg.getArgs());
					}
				}
			}

			// isFromSDK is false when buildArgWrapper returned null, as for a throwable with no
			// frames, so such crashes take the app path.
			if (null != thread) {
				boolean isFromSDK = argWrapper != null ? (!argWrapper.isApp)
						: false;
				// A daemon thread stops here when the trace is library-originated or
				// continueOnDaemonCrash is set: that thread ends but the process continues.
				// Non-daemon threads always go on to the exit path.
				if (thread.isDaemon()) {
					if (isFromSDK) {
						if (runtime.getDebugConfig().isSdkCrashLogEnabled()) {
							ex.printStackTrace();
							Logger.log(2,"Thread:Uncaugh Exception", "Usertrack has been captured, be sure to pay attention.");
							ex.printStackTrace();
						}
						if (null != sdkDaemonCrashListener) {
							sdkDaemonCrashListener.OnDaemonThreadCrashCaught(thread);
						}

						return;
					}

					if (continueOnDaemonCrash) {

						if (runtime.getDebugConfig().isDaemonCrashLogEnabled()) {
							Logger.log(1,"Thread: Uncaugh Exception",
									"Usertrack has been captured, be sure to pay attention.");
							ex.printStackTrace();
						}
						boolean isCapture = false;
						// A listener registered for this thread's name takes precedence; the
						// global daemonCrashListener runs only when none fired.
						if (daemonCrashListenersByThread.containsKey(thread
								.getName())) {
							OnDaemonThreadCrashCaughtListener listener = daemonCrashListenersByThread
									.get(thread.getName());
							if (null != listener) {
								listener.OnDaemonThreadCrashCaught(thread);
								isCapture = true;
							}
						}

						if (!isCapture) {
							if (null != daemonCrashListener)
								daemonCrashListener
										.OnDaemonThreadCrashCaught(thread);
						}
						return;
					}
				}
			}
			ex.printStackTrace();
			Preferences p = runtime.getStorage().getPreferences();
			if(null != p){
				// commit writes the CRASHED status synchronously, so it is stored before the
				// process may be killed below.
				p.edit().putString("APP_STATUS", APPSTATUS.CRASHED.toString()).commit();
			}

			// Background state is read before setCrashed and uninit. A backgrounded app skips
			// toast and restart: it sleeps 1500 ms and exits with status 0.
			boolean isRunningBackground = runtime.getAppState().isRunningBackground();
			runtime.getAppState().setCrashed(true);

			// A TbsObject given through setTbsObject is uninitialised instead of the static TBS.
			if(null != tbsObject){
				tbsObject.uninit();
			}else{
				TBS.uninit();
			}

            if(isRunningBackground){

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.exit(0);
                return;
            }


			// The toast runs on its own looper thread, so this thread sleeps toastDuration ms to
			// let it appear before restart or exit.
			if(! defaultHandlerOnly){
				if(toastEnabled){
					this.showCrashToast();
					if(toastDuration > 0){
						try {
							Thread.sleep(toastDuration);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}


			// With useDefaultHandlerOnly the previous handler is reinstalled and given the crash;
			// if there was none, the process is killed.
			if(! defaultHandlerOnly){
				this.restartOrExit(p);
			}else{
				if(defaultHandler != null){
					Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
					defaultHandler.uncaughtException(thread, ex);
				}else{
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			}
		}
	}


	/**
	 * A custom message always wins; otherwise the restart text is used when a restart intent
	 * exists, else the exit text. Toast needs a Looper, so a new thread prepares one and loop
	 * keeps it running until the process ends.
	 */
	private void showCrashToast(){
		if(this.context != null){
			if(toastDuration <= 0){
				return;
			}
			String toastContent;
			if(this.customToastMessage){
				toastContent = this.restartToastMessage;
			}else{
				if(this.restartIntent != null){
					toastContent = this.restartToastMessage;
				}else{
					toastContent = this.exitToastMessage;
				}

			}
			final String tmp_toastString = toastContent;
			new Thread() {
				public void run() {
					Looper.prepare();
					if (context != null)
						try {
							Toast.makeText(context, tmp_toastString, Toast.LENGTH_LONG).show();
						} catch (Exception err) {
							err.printStackTrace();
						}
					Looper.loop();
				};
			}.start();
		}
	}

	/**
	 * Inspects the cause if present, else ex itself, and returns null when it has no stack frames.
	 * The full trace of ex is printed to a string, newlines become ++, and the trimmed trace is
	 * hashed with MD5 to form the event key.
	 */
	private CrashArgs buildArgWrapper(Throwable ex){
		CrashArgs argWrapper = null;
		if(ex != null){
			Throwable te = ex.getCause();
			if(null == te){
				te = ex;
			}
			if(null != te){
				StackTraceElement[] stes = te.getStackTrace();
				if(stes.length > 0 ){
					StackTraceElement ste = stes[0];
					if(null != ste){
						String sException = te.toString();
						String message = "";
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						try{
							ex.printStackTrace(pw);
							message = sw.toString();
						}catch(Exception e){}
						finally{
							try{
								pw.close();
								sw.close();
							}catch(Exception e){}
						}

						/**
						 * Replace \n with ++
						 */
						if(! StringUtils.isEmpty(message)){
							message = message.replaceAll("\n", "++");
						}

						// Short name: text after a '}:' marker if present, otherwise everything
						// before the first colon. For example 'java.lang.IllegalStateException:
						// bad state' becomes 'java.lang.IllegalStateException'; a string with no
						// colon stays whole.
						int kPos = sException.indexOf("}:");
						if(kPos > 0){
							sException = sException.substring(kPos + 2).trim();
						}else{
							kPos = sException.indexOf(":");
							if(kPos > 0){
								sException = sException.substring(0, kPos);
							}
						}

						/**
						 * Truncate message
						 */
						if(message.length() > 3596){
							message = message.substring(0, 3595);
						}
						String md5 = HashUtils.md5(message);
						String history = runtime.getOperatorHistory()
								.getHistory();
						String args = String.format("StackTrace=====>%sOperatorHistory=====>%s",message,history);


						// The check covers the whole trace, so an app crash passing through
						// library frames is also treated as library-originated: it is committed
						// here as event 6001 and marked non-app, so uncaughtException does not
						// commit it again.
						if(message.contains("com.taobao.statistic") || message.contains("org.usertrack")){
							runtime.getExecProxy().commitEvent("Page_CrashHandler",
									6001,
									md5,
									sException,
									null,
									args);
							argWrapper = new CrashArgs();
							argWrapper.setApp(false);
						}else{
							argWrapper = new CrashArgs();
							argWrapper.setApp(true);
							argWrapper.setArg(new Arg(md5, sException, null, args));
						}
					}
				}
			}
		}

		return argWrapper;
	}


	/**
	 * Kills the process when restart intent, context or runtime is missing. Otherwise CH_START
	 * counts consecutive restarts: with restartCount 3, crashes read 0, 1, 2, each schedules a
	 * restart and stores 1, 2, 3; the fourth reads 3, removes the key and exits, so the next one
	 * starts over at 0. Without preferences crashCount equals restartCount, so no restart happens.
	 */
	private void restartOrExit(Preferences p){
		if(this.restartIntent == null || this.context == null ||  this.runtime == null){
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
			return;
		}else{
			int crashCount = 0;
			if(p != null){
				crashCount = p.getInt("CH_START", 0);
			}else{
				crashCount = this.restartCount;
			}

			if(crashCount < this.restartCount){
				AlarmManager mgr = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
				// The RTC alarm fires restartIntent restartDelay ms from now; the process exits
				// right after, and AlarmManager delivers the intent later.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + this.restartDelay, restartIntent);
				if(p != null){
					p.edit().putInt("CH_START", crashCount + 1).commit();
				}
				System.exit(1);
			}else{
				if(p != null){
					p.edit().remove("CH_START").commit();
				}
				System.exit(1);
			}
		}
	}

    public void useDefaultHandlerOnly(){
		this.defaultHandlerOnly = true;
	}

	/**
	 * Records a handled exception without reporting it. Here the trace is ex.toString followed by
	 * the cause-or-ex frames joined with ++, cut to 8499 characters when longer than 8500.
	 */
	public void onCaughException(Throwable ex) {
		if(ex != null){
			Throwable te = ex.getCause();
			if(null == te){
				te = ex;
			}
			if(null != te){
				StackTraceElement[] stes = te.getStackTrace();
				// A throwable with no frames records nothing.
				if(stes != null && stes.length > 0  ){
					String message = ex.toString();
					for(StackTraceElement steE : stes){
						message += "++" + steE.toString();
					}



					StackTraceElement ste = stes[0];
					if(null != ste){
						String sException = te.toString();
						if(null != sException){
							int kPos = sException.indexOf("}:");
							if(kPos > 0){
								sException = sException.substring(kPos + 2).trim();
							}else{
								kPos = sException.indexOf(":");
								if(kPos > 0){
									sException = sException.substring(0, kPos);
								}
							}
						}

						if(message.length() > 8500){
							message = message.substring(0, 8499);
						}
						String md5 = HashUtils.md5(message);
						String history = runtime.getOperatorHistory()
								.getHistory();
						if(! StringUtils.isEmpty(md5)){
							// Identical traces share an MD5 key, so a repeat only increments the
							// count and the first occurrence's history is kept.
							if(crashRecords.containsKey(md5)){
								CrashRecord ei = crashRecords.get(md5);
								if(null != ei){
									ei.setCount(ei.getCount() + 1);
								}
							}else{
								CrashRecord ei = new CrashRecord(sException, message, history);
								crashRecords.put(md5, ei);
							}
						}
					}
				}
			}
		}
	}

    public void setTbsObject(TbsObject tbsObject) {
        this.tbsObject = tbsObject;
    }

    private TBS.CrashHandler.OnCrashCaughtListener crashListener = null;
	private OnDaemonThreadCrashCaughtListener daemonCrashListener = null;
	private OnDaemonThreadCrashCaughtListener sdkDaemonCrashListener = null;

	/**
	 * Keyed by thread name, so threads sharing a name share one listener.
	 */
	private HashMap<String, OnDaemonThreadCrashCaughtListener> daemonCrashListenersByThread = new HashMap<String, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener>();
	private UncaughtExceptionHandler defaultHandler  = null;
	private Context context;
	private int restartCount = 0;
	private PendingIntent restartIntent = null;
	/**
	 * Milliseconds; gates showCrashToast and sets how long uncaughtException sleeps after showing
	 * it.
	 */
	private int toastDuration = 2000;
	private int restartDelay = 2000;
	/**
	 * Default restart text, shown when a restart intent exists; the exit text below is used when
	 * none does.
	 */
	private String restartToastMessage = "程序开个小差，正在重新启动";
	private String exitToastMessage = "程序开个小差，正在退出";
	private boolean customToastMessage = false;
	
	private boolean disabled = false;	
	
	private boolean continueOnDaemonCrash = false;
	
	/**
	 * Keyed by trace MD5; filled by onCaughException and drained by reportCrashRecords. Hashtable
	 * synchronises each single call.
	 */
	private Hashtable<String, CrashRecord> crashRecords = new Hashtable<String, CrashRecord>();

	private TbsObject tbsObject = null;


    /**
	 * Whether a toast is shown when crashed
	 */
	private boolean toastEnabled = true;
	
	/**
	 * Set by useDefaultHandlerOnly; skips toast and restartOrExit in favour of the previous
	 * handler.
	 */
	private boolean defaultHandlerOnly = false;
	
	
	/**
	 * Result of buildArgWrapper: isApp false marks a library-originated crash already committed,
	 * true carries the Arg that uncaughtException commits.
	 */
	static class CrashArgs{
		private Arg arg = null;
		private boolean isApp = false;
		public void setArg(Arg arg) {
			this.arg = arg;
		}
		public boolean isApp() {
			return isApp;
		}
		public void setApp(boolean isApp) {
			this.isApp = isApp;
		}
		
	}

}
