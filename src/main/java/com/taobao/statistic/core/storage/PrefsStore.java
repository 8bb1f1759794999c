/*
 * Keeps key-value preferences in XML files under one directory, with one cached FilePrefs per
 * file. getSharedPreferences first restores a leftover .bak file, then reads the XML through
 * XmlStore and either reuses or refreshes the cached object. Edits go through FileEditor: it
 * applies pending changes to the in-memory map under the global lock, then writes the whole map to
 * disk, using the .bak copy as a rollback point. Listeners held by a FilePrefs are told each
 * modified key after the write.
 */
package com.taobao.statistic.core.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PrefsStore {
	/**
	 * Static lock shared by every PrefsStore; it guards the file cache and each commit.
	 */
	private static final Object sGlobalLock = new Object();
	private final Object instanceLock = new Object();

	private File directory;
	/**
	 * Maps each XML file to its single FilePrefs; the code here only adds entries and never
	 * removes them.
	 */
	private HashMap<File, FilePrefs> fileCache = new HashMap<File, FilePrefs>();

	public PrefsStore(String dirPath) {
		// A null or empty path throws at construction.
		if (dirPath != null && dirPath.length() > 0) {
			directory = new File(dirPath);
		} else {
			throw new RuntimeException("Directory can not be empty");
		}
	}

	private File buildChildFile(File parent, String filename) {
		// Only a bare name is allowed, which keeps files inside the directory; for example "a/b"
		// throws where '/' is the separator.
		if (filename.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException("File " + filename
					+ " contains a path separator");
		}
		return new File(parent, filename);
	}

	private File getDirectory() {
		synchronized (instanceLock) {
			return directory;
		}
	}

	private File getXmlFile(String filename) {
		// Appends ".xml", so the name "prefs" maps to prefs.xml in the directory.
		return buildChildFile(getDirectory(), filename + ".xml");
	}

	public Preferences getSharedPreferences(String filename, int mode) {
		File file = getXmlFile(filename);
		FilePrefs fPref = null;
		synchronized (PrefsStore.sGlobalLock) {
			fPref = fileCache.get(file);
			// A cached object not marked changed is returned without touching the disk; one marked
			// changed is kept in fPref and reloaded below.
			if (fPref != null && !fPref.isChanged()) {
				return fPref;
			}
		}

		File backup = getBackupFile(file);
		// A .bak file is left only when a write did not complete, so the backup replaces the main
		// file before it is read.
		if (backup.exists()) {
			file.delete();
			backup.renameTo(file);
		}

		if (file.exists() && !file.canRead()) {
		}

		Map map = null;
		// A missing or unreadable file leaves map null, which FilePrefs turns into an empty map.
		if (file.exists() && file.canRead()) {
			try {
				FileInputStream str = new FileInputStream(file);
				map = XmlStore.read(str);
				str.close();
			} catch (XmlPullParserException e) {
				// On a parse error the raw bytes are read but not used, so map stays null.
				try {
					FileInputStream str = new FileInputStream(file);
					byte[] buffer = new byte[str.available()];
					str.read(buffer);
					new String(buffer, 0, buffer.length, "UTF-8");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		synchronized (PrefsStore.sGlobalLock) {
			// A changed cached object keeps its identity and gets the new contents, and since
			// setContents ignores null, a failed read keeps the old map. Otherwise the cache is
			// checked again because another thread may have added this file while it was being
			// read.
			if (fPref != null) {
				fPref.setContents(map);
			} else {
				fPref = fileCache.get(file);
				if (fPref == null) {
					fPref = new FilePrefs(file, mode, map);
					fileCache.put(file, fPref);
				}
			}
		}

		return fPref;
	}

	private static File getBackupFile(File file) {
		// The backup path is the file path plus ".bak", for example prefs.xml.bak.
		return new File(file.getPath() + ".bak");
	}

	/**
	 * In-memory view of one file, guarded by its own monitor; a successful commit sets changed,
	 * which makes the next getSharedPreferences reload it.
	 */
	private static final class FilePrefs implements Preferences {
		private final File file;
		private final File backupFile;
		private final int mode;
		private boolean changed;
		private Map contents;
		private WeakHashMap<OnChangeListener, Object> listeners;

		private static final Object sLock = new Object();

		FilePrefs(File file, int mode, Map map) {
			this.changed = false;
			this.file = file;
			this.backupFile = PrefsStore.getBackupFile(file);
			this.mode = mode;
			// A null map starts empty, so reads never see null contents.
			this.contents = map == null ? new HashMap() : map;
			this.listeners = new WeakHashMap<OnChangeListener, Object>();
		}

		@Override
		public boolean isFileAvailable() {
			if (null != file) {
				File fileTmp = new File(file.getAbsolutePath());
				if (fileTmp.exists()) {
					return true;
				}
			}
			return false;
		}

		public void setChanged(boolean changed) {
			synchronized (this) {
				this.changed = changed;
			}
		}

		public boolean isChanged() {
			synchronized (this) {
				return changed;
			}
		}

		public void setContents(Map contents) {
			if (contents != null) {
				synchronized (this) {
					this.contents = contents;
				}
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public Map<String, ?> getAll() {
			synchronized (this) {
				// Returns a copy, so callers cannot change the stored map.
				return new HashMap<String, Object>(contents);
			}
		}

		@Override
		public String getString(String key, String def) {
			synchronized (this) {
				// The casts are unchecked: a value stored under another type throws
				// ClassCastException instead of returning def.
				String v = (String) contents.get(key);
				return v != null ? v : def;
			}
		}

		@Override
		public int getInt(String key, int def) {
			synchronized (this) {
				// Unboxing happens only when v is non-null, so a missing key returns def.
				Integer v = (Integer) contents.get(key);
				return v != null ? v : def;
			}
		}

		@Override
		public long getLong(String key, long def) {
			synchronized (this) {
				Long v = (Long) contents.get(key);
				return v != null ? v : def;
			}
		}

		@Override
		public Preferences.Editor edit() {
			return new FileEditor();
		}

		/**
		 * If the first open fails, mkdir creates the missing parent directory, one level only, and
		 * the open is retried; null means the file could not be opened.
		 */
		private FileOutputStream openOutput(File file) {
			FileOutputStream ret = null;
			try {
				ret = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				File parent = file.getParentFile();
				if (!parent.mkdir()) {
					return null;
				}

				try {
					ret = new FileOutputStream(file);
				} catch (FileNotFoundException e2) {
					return null;
				}
			}

			return ret;
		}

		private boolean commitToDisk() {
			boolean ret = false;
			// Before writing, an existing file becomes the backup; if a backup already exists it
			// is kept as the good copy and the main file is deleted instead. A failed rename
			// returns false with nothing written.
			if (file.exists()) {
				if (!backupFile.exists()) {
					if (!file.renameTo(backupFile)) {
						return ret;
					}
				} else {
					file.delete();
				}
			}

			try {
				FileOutputStream outStream = openOutput(file);

				if (outStream != null) {
					XmlStore.write(contents, outStream);
					outStream.close();

					// The backup is removed only after a full write and close, which marks the
					// write as complete.
					backupFile.delete();
					ret = true;
				}
			} catch (XmlPullParserException | IOException e) {
				// On a write error the partial file is deleted and the backup stays, so the next
				// getSharedPreferences restores it.
				if (file.exists()) {
					if (!file.delete()) {
					}
				}
			}

			return ret;
		}

		/**
		 * Collects changes in pending until commit; each call is synchronized on the editor.
		 */
		public final class FileEditor implements Preferences.Editor {
			private final Map<String, Object> pending = new HashMap<String, Object>();

			private boolean clearRequested = false;

			@Override
			public Preferences.Editor putString(String key, String val) {
				synchronized (this) {
					pending.put(key, val);
					return this;
				}
			}

			@Override
			public Preferences.Editor putInt(String key, int val) {
				synchronized (this) {
					pending.put(key, val);
					return this;
				}
			}

			@Override
			public Preferences.Editor putLong(String key, long val) {
				synchronized (this) {
					pending.put(key, val);
					return this;
				}
			}

			@Override
			public Preferences.Editor putFloat(String key, float val) {
				synchronized (this) {
					pending.put(key, val);
					return this;
				}
			}

			@Override
			public Preferences.Editor putBoolean(String key, boolean val) {
				synchronized (this) {
					pending.put(key, val);
					return this;
				}
			}

			@Override
			public Preferences.Editor remove(String key) {
				synchronized (this) {
					// the editor itself marks a key to be removed on commit
					pending.put(key, this);
					return this;
				}
			}

			@Override
			public Preferences.Editor clear() {
				synchronized (this) {
					// Only sets the flag; the contents are emptied in commit, before the pending
					// changes are applied.
					clearRequested = true;
					return this;
				}
			}

			/**
			 * Locks are taken global first, then prefs, then editor. clear is applied before the pending puts,
			 * so clear().putString(k, v) still leaves k.
			 */
			@Override
			public boolean commit() {
				boolean ret = false;

				List<String> keysModified = null;
				Set<OnChangeListener> listeners = null;
				boolean hasListeners = false;

				synchronized (PrefsStore.sGlobalLock) {
					// The listener set is copied under the lock so the callbacks below run without
					// holding it.
					hasListeners = (FilePrefs.this.listeners.size() > 0);
					if (hasListeners) {
						keysModified = new ArrayList<String>();
						listeners = new HashSet<OnChangeListener>(
								FilePrefs.this.listeners.keySet());
					}

					synchronized (FilePrefs.this) {
					synchronized (this) {
						if (clearRequested) {
							FilePrefs.this.contents.clear();
							clearRequested = false;
						}

						// For example, pending {a="1", b=editor} puts a, removes b and records
						// both keys for listeners.
						for (Map.Entry<String, Object> e : pending.entrySet()) {
							String k = e.getKey();
							Object v = e.getValue();
							if (v == this) {
								FilePrefs.this.contents.remove(k);
							} else {
								FilePrefs.this.contents.put(k, v);
							}

							if (hasListeners) {
								keysModified.add(k);
							}
						}

						// Pending is emptied even if the disk write below fails, so the in-memory
						// map keeps the change either way.
						pending.clear();
					}
					}

					// The write happens while the global lock is still held, so two commits cannot
					// interleave their disk writes.
					ret = FilePrefs.this.commitToDisk();
					if (ret) {
						// Marks the object so the next getSharedPreferences reloads it from disk.
						FilePrefs.this.setChanged(true);
					}
				}

				if (hasListeners) {
					// Keys are reported in reverse of the order they were applied, one call per
					// key per listener, and listeners are called even when the write failed.
					for (int i = keysModified.size() - 1; i >= 0; i--) {
						String key = keysModified.get(i);
						for (OnChangeListener listener : listeners) {
							if (listener != null) {
								listener.onChanged(FilePrefs.this, key);
							}
						}
					}
				}

				// True only when the disk write succeeded.
				return ret;
			}
		}
	}
}
