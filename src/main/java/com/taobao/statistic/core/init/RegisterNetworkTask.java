/*
 * Second init step: it registers a connectivity receiver once, clears page state, attaches the
 * network listener to the session tracker and starts it, then passes the listener on with proceed.
 * The registered flag and the receiver are kept in the shared status, where the shutdown pipeline
 * finds them to unregister.
 */
package com.taobao.statistic.core.init;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.connection.ConnectionChangeReceiver;
import org.usertrack.android.library.pipeline.PipelineTask;

class RegisterNetworkTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public RegisterNetworkTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		Context context = runtime.getContext();

		// Registration is skipped when the status flag is already set, so a repeated init does not
		// register a second receiver; the page state and session tracker steps still run every
		// time.
		registerNetworkReceiver(context);
		runtime.getPageState().clearPageState();

		runtime.getSessionTracker().addListener(runtime.getNetworkListener());
		runtime.getSessionTracker().start();

		proceed(getParam());
	}

	/**
	 * Returns the new receiver, or null when one was already registered.
	 */
	private ConnectionChangeReceiver registerNetworkReceiver(Context context) {
		ConnectionChangeReceiver ccr = null;

		if (false == runtime.getStatus().isNetworkReceiverRegistered()) {
			// The app's uid is stored in both status and network state before the receiver is
			// built.
			int uid = context.getApplicationInfo().uid;
			runtime.getStatus().setUid(uid);
			runtime.getNetworkState().setUid(uid);
			IntentFilter iF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			ccr = new ConnectionChangeReceiver();
			ccr.addListener(runtime.getNetworkListener());
			ccr.addListener(runtime.getNetworkState());
			ccr.init(context);
			// The receiver is given the network listener and network state as listeners and
			// initialised with the context before it is registered for connectivity broadcasts.
			context.registerReceiver(ccr, iF);
			runtime.getStatus().setNetworkReceiver(ccr);
			// The flag is set last, so if anything above throws it stays false and a later run
			// tries again.
			runtime.getStatus().setNetworkReceiverRegistered(true);
		}

		return ccr;
	}

	@Override
	public boolean checkParam(Object object) {
		if (object == null) {
			return false;
		}
		if (object instanceof TBS.OnInitFinishListener) {
			return true;
		}
		return false;
	}

}
