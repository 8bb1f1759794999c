// Stand-in for the library's file cache: named directories on external storage or in the app's files.
package android.taobao.filecache;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileCache {
	private static FileCache instance;

	private final Application context;
	private final Map<String, FileDir> dirs = new HashMap<String, FileDir>();

	private FileCache(Application context) {
		this.context = context;
	}

	public static synchronized FileCache getInsatance(Application context) {
		if (instance == null) {
			instance = new FileCache(context);
		}
		return instance;
	}

	/** Null when external storage is asked for and is not mounted. */
	public synchronized FileDir getFileDirInstance(String name, boolean sdcard) {
		String key = (sdcard ? "sdcard/" : "files/") + name;
		FileDir dir = dirs.get(key);
		if (dir == null) {
			File root;
			if (sdcard) {
				root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						? context.getExternalFilesDir(null) : null;
			} else {
				root = context.getFilesDir();
			}
			if (root == null) {
				return null;
			}
			dir = new FileDir(new File(root, name));
			dirs.put(key, dir);
		}
		return dir;
	}
}
