package android.taobao.util;

import android.os.Environment;

public class MemoryMgr {
	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean checkSDCard() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
