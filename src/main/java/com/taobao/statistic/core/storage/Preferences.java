package com.taobao.statistic.core.storage;

import java.util.Map;

/**
 * A named set of typed values kept in one file of a PrefsStore. Reads come from memory; changes go
 * through an Editor and reach the file on commit.
 */
public interface Preferences {

	boolean isFileAvailable();

	Map<String, ?> getAll();

	String getString(String key, String def);

	int getInt(String key, int def);

	long getLong(String key, long def);

	Editor edit();

	/**
	 * Each put returns an Editor so calls can be chained; nothing reaches the file before commit.
	 */
	interface Editor {
		Editor putString(String key, String val);

		Editor putInt(String key, int val);

		Editor putLong(String key, long val);

		Editor putFloat(String key, float val);

		Editor putBoolean(String key, boolean val);

		Editor remove(String key);

		Editor clear();

		boolean commit();
	}

	interface OnChangeListener {
		void onChanged(Preferences prefs, String key);
	}
}
