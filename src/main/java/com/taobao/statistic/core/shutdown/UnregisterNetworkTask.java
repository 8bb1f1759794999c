/*
 * Shutdown step that unregisters the connectivity receiver that the init pipeline stored in
 * status.
 */
package com.taobao.statistic.core.shutdown;

import android.content.Context;

import com.taobao.statistic.core.RuntimeContext;

import org.usertrack.android.library.pipeline.PipelineTask;

public class UnregisterNetworkTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public UnregisterNetworkTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		Context context = runtime.getContext();
		unregisterNetworkReceiver(context);
	}

	private void unregisterNetworkReceiver(Context context) {
		// Needs both the flag and a stored receiver. The flag is cleared only when
		// unregisterReceiver returns normally; if it throws, the exception is printed and the flag
		// stays true.
		if (true == runtime.getStatus().isNetworkReceiverRegistered()
				&& null != runtime.getStatus().getNetworkReceiver()) {
			try {
				context.unregisterReceiver(runtime.getStatus().getNetworkReceiver());
				runtime.getStatus().setNetworkReceiverRegistered(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
