// Stand-in for the statistics SDK's connectivity receiver (org.usertrack.android), written from its callers.
package org.usertrack.android.library.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners whether the device is connected and by which network type ("none" when
 * not), once at init and then on every connectivity broadcast.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public interface OnNetworkChangeListener {
		void onNetworkChanged(boolean connected, String type);
	}

	private final List<OnNetworkChangeListener> listeners = new CopyOnWriteArrayList<OnNetworkChangeListener>();

	public void addListener(OnNetworkChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void init(Context context) {
		dispatch(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		dispatch(context);
	}

	private void dispatch(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		String type = connected ? info.getTypeName() : "none";
		for (OnNetworkChangeListener listener : listeners) {
			listener.onNetworkChanged(connected, type);
		}
	}
}
