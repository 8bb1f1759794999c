// Stand-in for the library's object cache: temporary objects in memory, persisted objects in memory and in files (gson JSON).
package android.taobao.cache;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
	private static final String TAG = "Cache";
	private static final Gson GSON = new Gson();
	private static final Map<String, Object> tmpCache = new ConcurrentHashMap<String, Object>();
	private static final Map<String, Object> persistedCache = new ConcurrentHashMap<String, Object>();
	private static File dir;

	public static synchronized void init(Context context) {
		if (dir == null) {
			dir = new File(context.getFilesDir(), "objcache");
			dir.mkdirs();
		}
	}

	public static Object getTmpObj(String key, Class<?> clazz) {
		Object data = tmpCache.get(key);
		return clazz == null || clazz.isInstance(data) ? data : null;
	}

	public static boolean putTmpCache(String key, Object data, Class<?> clazz) {
		if (key == null || data == null) {
			return false;
		}
		tmpCache.put(key, data);
		return true;
	}

	public static void deleteTmpCache(String key) {
		tmpCache.remove(key);
	}

	public static Object getPersistedObj(String key, Class<?> clazz) {
		Object data = persistedCache.get(key);
		if (data == null) {
			data = read(key, clazz);
		}
		return clazz == null || clazz.isInstance(data) ? data : null;
	}

	/** The object is read back as the class it was stored with. Callers catch IllegalAccessException. */
	public static Object getPersistedCache(String key) throws IllegalAccessException {
		return getPersistedObj(key, null);
	}

	public static boolean putPersistedCache(String key, Object data) {
		return putPersistedCache(key, data, data == null ? null : data.getClass());
	}

	/** The file holds the class name on its first line and the object as JSON after it. */
	public static boolean putPersistedCache(String key, Object data, Class<?> clazz) {
		if (key == null || data == null) {
			return false;
		}
		persistedCache.put(key, data);
		File file = file(key);
		if (file == null) {
			return true;
		}
		OutputStream out = null;
		try {
			String text = (clazz != null ? clazz : data.getClass()).getName() + "\n" + GSON.toJson(data);
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "write " + key, e);
			return false;
		} finally {
			close(out);
		}
	}

	private static Object read(String key, Class<?> clazz) {
		File file = file(key);
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			int n = 0;
			while (n < bytes.length) {
				int r = in.read(bytes, n, bytes.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			String text = new String(bytes, 0, n, "UTF-8");
			int line = text.indexOf('\n');
			if (clazz == null) {
				clazz = Class.forName(text.substring(0, line));
			}
			Object data = GSON.fromJson(text.substring(line + 1), clazz);
			if (data != null) {
				persistedCache.put(key, data);
			}
			return data;
		} catch (Exception e) {
			Log.w(TAG, "read " + key, e);
			return null;
		} finally {
			close(in);
		}
	}

	private static File file(String key) {
		if (dir == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(dir, String.format("%032x", new BigInteger(1, digest)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
