// Stand-in for the statistics SDK's data uploader, written from its callers; it posts the stored event batches to the statistics server.
package com.taobao.statistic.module.data;

import com.taobao.statistic.core.Logger;
import com.taobao.statistic.core.RuntimeContext;
import com.taobao.statistic.core.storage.Preferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

/**
 * Posts a batch as a JSON array of its event records to the upload URL. A batch is deleted once the
 * server answers 2xx; otherwise (no server, an error) it stays for the next upload.
 */
public class DataUploader {
	private static DataUploader instance;
	private final RuntimeContext runtime;
	private final Object lock = new Object();

	private DataUploader(RuntimeContext runtime) {
		this.runtime = runtime;
	}

	public static synchronized DataUploader getInstance(RuntimeContext runtime) {
		if (instance == null || instance.runtime != runtime) {
			instance = new DataUploader(runtime);
		}
		return instance;
	}

	public static String getHandlerKey(RuntimeContext.Storage prefsProvider) {
		return RuntimeContext.Storage.HANDLERS;
	}

	public Object getLock() {
		return lock;
	}

	/** Commits the open batch, so that it is among the listed ones. */
	public void prepareUpload() {
		runtime.getStorage().closeStorage();
	}

	public void upload() {
		synchronized (lock) {
			prepareUpload();
			RuntimeContext.Storage storage = runtime.getStorage();
			for (String handler : storage.getHandlers(getHandlerKey(storage))) {
				if (send(runtime.getUploadConfig().getUploadUrl(), storage.getBatch(handler))) {
					storage.deleteBatch(handler);
				}
			}
		}
	}

	public void destroy() {
		synchronized (DataUploader.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	static boolean send(String url, Preferences batch) {
		StringBuilder body = new StringBuilder("[");
		for (Object record : new TreeMap<String, Object>(batch.getAll()).values()) {
			body.append(body.length() > 1 ? "," : "").append(record);
		}
		body.append(']');
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (IOException e) {
			Logger.log(2, "DataUploader", "Upload failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
