// Stand-in for the statistics SDK's upload service, written from its caller (UploadDataTask).
package com.taobao.statistic.module.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.core.storage.Preferences;

import java.util.Map;

/**
 * Started with the upload URL and the storage directory ("resourceIdentifier"). On its own thread
 * it posts each batch marked "SRV" in the service preferences and drops the mark of every batch
 * sent (or already gone); then it clears ISYRunning and stops.
 */
public class Yolanda extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		final String dir = intent.getStringExtra("resourceIdentifier");
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(url, dir);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	private static void upload(String url, String dir) {
		RuntimeContext.Storage storage = new RuntimeContext.Storage(dir);
		Preferences.Editor marks = storage.getServiceEditor();
		for (Map.Entry<String, ?> e : storage.getServicePreferences().getAll().entrySet()) {
			if ("SRV".equals(e.getValue())) {
				Preferences batch = storage.getBatch(e.getKey());
				if (!batch.isFileAvailable() || DataUploader.send(url, batch)) {
					storage.deleteBatch(e.getKey());
					marks.remove(e.getKey());
				}
			}
		}
		marks.commit();
		storage.getCommonEditor().remove("ISYRunning").commit();
	}
}
