// Stand-in for the outside HTTP image manager library (android.httpimage): downloads each image
// into a file cache in the app's cache dir, decodes it into a memory LRU, answers on the main thread.
package android.httpimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each image is kept as the file getPersistencePathWithHash(request.getHashedUri()), so its users
 * can read the file after onLoadResponse.
 */
public class HttpImageManager {
	private static final int TIMEOUT = 15000;

	public interface OnLoadResponseListener {
		/** On the main thread, after the image is set on the request's ImageView, if any. */
		void onLoadResponse(LoadRequest request);

		/** On the main thread, when the image could not be downloaded or decoded. */
		void onLoadError(LoadRequest request, Throwable throwable);
	}

	public static class LoadRequest {
		private final Uri mUri;
		private final ImageView mImageView;
		private final OnLoadResponseListener mListener;
		private final String mHashedUri;

		public LoadRequest(Uri uri, ImageView imageView, OnLoadResponseListener listener) {
			mUri = uri;
			mImageView = imageView;
			mListener = listener;
			mHashedUri = md5(uri.toString());
		}

		public Uri getUri() {
			return mUri;
		}

		/** The file name of the image in the file cache. */
		public String getHashedUri() {
			return mHashedUri;
		}
	}

	private final String mBaseDir;
	private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String hash, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	/** Requests not answered yet; flushManager empties it, and those requests get no answer. */
	private final Set<LoadRequest> mPending = Collections.synchronizedSet(new HashSet<LoadRequest>());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpImageManager");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public HttpImageManager(Context context) {
		File dir = new File(context.getCacheDir(), "httpimage");
		dir.mkdirs();
		mBaseDir = dir.getPath() + File.separator;
	}

	/** Ends with a separator; every cached file's path starts with it. */
	public String getPersistenceBaseDir() {
		return mBaseDir;
	}

	public String getPersistencePathWithHash(String hashedUri) {
		return mBaseDir + hashedUri;
	}

	public void loadImage(final LoadRequest request) {
		mPending.add(request);
		mExecutor.execute(new Runnable() {
			public void run() {
				load(request);
			}
		});
	}

	/**
	 * Drops every request not answered yet. With false the memory cache is emptied too and the
	 * manager takes no more requests; the files stay.
	 */
	public void flushManager(boolean requestsOnly) {
		mPending.clear();
		if (!requestsOnly) {
			mMemory.evictAll();
			mExecutor.shutdown();
		}
	}

	private void load(LoadRequest request) {
		if (!mPending.contains(request))
			return;
		try {
			File file = new File(getPersistencePathWithHash(request.getHashedUri()));
			if (!file.exists())
				download(request.getUri().toString(), file);
			Bitmap bitmap = mMemory.get(request.getHashedUri());
			if (bitmap == null) {
				bitmap = decode(file);
				if (bitmap == null) {
					file.delete();
					throw new IOException("not an image: " + request.getUri());
				}
				mMemory.put(request.getHashedUri(), bitmap);
			}
			answer(request, bitmap, null);
		} catch (IOException e) {
			answer(request, null, e);
		}
	}

	private void download(String url, File file) throws IOException {
		URLConnection c = new URL(url).openConnection();
		if (!(c instanceof HttpURLConnection))
			throw new IOException("not an HTTP url: " + url);
		HttpURLConnection conn = (HttpURLConnection) c;
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + ": " + url);
			// Written under a temporary name and renamed, so a reader never sees half a file.
			File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("cannot write " + file);
			}
		} finally {
			conn.disconnect();
		}
	}

	private void answer(final LoadRequest request, final Bitmap bitmap, final Throwable error) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (!mPending.remove(request))
					return;
				if (error != null) {
					request.mListener.onLoadError(request, error);
				} else {
					if (request.mImageView != null)
						request.mImageView.setImageBitmap(bitmap);
					request.mListener.onLoadResponse(request);
				}
			}
		});
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Through a buffered stream rather than BitmapFactory.decodeFile, which reads the file's
	 * descriptor; the Robolectric host cannot open that on Java 17. Null when the file gives no image.
	 */
	private static Bitmap decode(File file) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
