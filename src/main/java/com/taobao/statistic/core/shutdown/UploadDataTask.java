/*
 * Shutdown step that sends collected data. In background mode it uploads on a new thread through a
 * DataUploader instance and then destroys it. Otherwise, under the uploader's lock, it writes
 * "SRV" into the service preferences for each cached resource handler, then starts the Yolanda
 * service with the upload URL and flags in its intent.
 */
package com.taobao.statistic.core.shutdown;

import android.content.ComponentName;
import android.content.Intent;

import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.core.storage.Preferences;
import com.taobao.statistic.module.data.DataUploader;
import com.taobao.statistic.module.data.Yolanda;

import org.usertrack.android.library.pipeline.PipelineTask;

import java.util.List;

public class UploadDataTask extends PipelineTask {
	private RuntimeContext runtime = null;

	public UploadDataTask(RuntimeContext ctx) {
		runtime = ctx;
	}

	@Override
	public void execute() {
		if (runtime.getStatus().isBackgroundMode()) {
			try {
				// The thread calls upload and then destroy on the same instance; the try block
				// covers only creating and starting the thread, not failures inside run.
				Thread sendThread = new Thread(new Runnable() {
					@Override
					public void run() {
						DataUploader dataUploader = DataUploader.getInstance(runtime);
						dataUploader.upload();
						dataUploader.destroy();
					}
				});
				sendThread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// A null service editor skips the handler marking, but the service is still started
			// below.
			Preferences.Editor editor = runtime.getPrefsProvider().getServiceEditor();
			if (null != editor) {
				DataUploader dataUploader = runtime.getDataUploader();
				if (dataUploader != null) {
					// Holding the uploader's lock keeps prepareUpload and the handler list read
					// together. Every handler key gets "SRV" and one commit covers them all; a
					// null or empty list commits nothing.
					synchronized (dataUploader.getLock()) {
						dataUploader.prepareUpload();
						List<String> resourceHandlers = runtime
								.getResourceCache().getHandlers(
										DataUploader.getHandlerKey(runtime.getPrefsProvider()));
						if (resourceHandlers != null && resourceHandlers.size() > 0) {
							for (String o : resourceHandlers) {
								editor.putString(o, "SRV");
								Logger.log(
										2,
										"ServiceLock",
										"Commit:" + o);
							}
							editor.commit();
						}
					}
				}
			}

			try {
				// Any exception while building or starting the service is printed and swallowed,
				// so shutdown carries on.
				startUploadService(runtime.getUploadConfig().getUploadUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startUploadService(String url) {
		Intent yolanda = new Intent(runtime.getContext(), Yolanda.class);
		yolanda.putExtra("url", url);
		yolanda.putExtra("resourceIdentifier", runtime.getStatus()
				.getResourceIdentifier());

		// isDev is added only when debug is on; logSwitch is always added and mirrors the debug
		// flag.
		if (runtime.getConfig().isDebugEnabled()) {
			yolanda.putExtra("isDev", runtime.getConfig().isDevEnabled());
		}
		if (runtime.getConfig().isDebugEnabled()) {
			yolanda.putExtra("logSwitch", true);
		} else {
			yolanda.putExtra("logSwitch", false);
		}

		if (runtime.getStatus().isDelayUpload()) {
			yolanda.putExtra("delay", true);
		}
		Preferences.Editor psEditor = runtime.getPrefsProvider()
				.getCommonEditor();
		if (psEditor != null) {
			// ISYRunning stores the current time in milliseconds and is written before the service
			// is started.
			psEditor.putLong("ISYRunning", System.currentTimeMillis());
			psEditor.commit();
			Logger.log(2, "BackgroundUpload", "set ISYRunning=true");
		}
		ComponentName lCN = runtime.getContext().startService(yolanda);
		// A null result from startService is only logged; there is no retry.
		if (lCN == null) {
			Logger.log(2, "BackgroundUpload", "Start Upload Service Fail.");
		}
	}

	@Override
	public boolean checkParam(Object object) {
		return true;
	}

}
