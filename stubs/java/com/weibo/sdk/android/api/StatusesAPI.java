// Stand-in for the Weibo SDK's status calls: posts are kept in POSTS and answered with the new status; repeated text is refused as the service does.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class StatusesAPI extends WeiboAPI {

	/** Every status posted, oldest first, for a run to read. */
	public static final List<JSONObject> POSTS = Collections.synchronizedList(new ArrayList<JSONObject>());

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post("/2/statuses/update.json", content, null, lat, lon, listener);
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post("/2/statuses/upload.json", content, file, lat, lon, listener);
	}

	/**
	 * The stub keeps each post in memory and calls the listener before returning, while the Weibo
	 * SDK sends an HTTP request on a worker thread; for an image it only reads the file's length,
	 * where the SDK uploads the picture itself.
	 */
	private void post(String request, String content, String file, String lat, String lon,
			RequestListener listener) {
		if (!checkToken(listener, request)) {
			return;
		}
		Long picBytes = null;
		if (file != null) {
			try {
				picBytes = length(file);
			} catch (IOException e) {
				listener.onIOException(e);
				return;
			}
		}
		long uid = uid();
		JSONObject status = null;
		synchronized (POSTS) {
			boolean repeated = false;
			for (JSONObject post : POSTS) {
				repeated |= post.optJSONObject("user").optLong("id") == uid && post.optString("text").equals(content);
			}
			if (!repeated) {
				long id = POSTS.size() + 1;
				status = json("id", id, "idstr", String.valueOf(id), "text", content, "lat", lat, "long", lon,
						"user", user(uid), "pic", file == null ? null : new File(file).getName(), "pic_bytes", picBytes);
				POSTS.add(status);
			}
		}
		if (status == null) {
			listener.onError(error(20019, "repeat content!", request));
		} else {
			listener.onComplete(status.toString());
		}
	}

	private static long length(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			long length = 0;
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				length += n;
			}
			return length;
		} finally {
			in.close();
		}
	}
}
