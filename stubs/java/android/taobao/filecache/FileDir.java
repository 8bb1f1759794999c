// Stand-in for the library's file cache directory: one file per name, with an index file of FileInfo records when a FileInfoCreator is set.
package android.taobao.filecache;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FileDir {
	/** Name of the index file, in the directory and in a packed copy of it. */
	public static final String FILEINFO = "fileinfo";

	private static final int READ = 1;
	private static final int WRITE_EXISTING = 2;
	private static final int DELETE = 3;
	private static final int WRITE_NEW = 4;

	private static final Comparator<FileInfo> OLDEST_FIRST = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo a, FileInfo b) {
			long ta = a.getFileInfoTime(Long.MAX_VALUE);
			long tb = b.getFileInfoTime(Long.MAX_VALUE);
			return ta < tb ? -1 : (ta == tb ? 0 : 1);
		}
	};

	private final File dir;
	private final Map<String, FileInfo> infos = new HashMap<String, FileInfo>();
	private FileInfoCreator creator;
	private Comparator<FileInfo> dropOrder = OLDEST_FIRST;
	private int capacity = Integer.MAX_VALUE;

	FileDir(File dir) {
		this.dir = dir;
	}

	public String getDirPath() {
		return dir.getAbsolutePath();
	}

	/**
	 * Creates the directory and reads its index through the creator (none without one).
	 * dropOrder: which records go first when over capacity; null for the oldest getFileInfoTime.
	 */
	public synchronized void init(Comparator<FileInfo> dropOrder, FileInfoCreator creator) {
		this.dropOrder = dropOrder != null ? dropOrder : OLDEST_FIRST;
		this.creator = creator;
		dir.mkdirs();
		infos.clear();
		byte[] index = creator != null ? readFile(new File(dir, FILEINFO)) : null;
		if (index == null) {
			return;
		}
		int begin = 0;
		for (int i = 0; i <= index.length; i++) {
			if (i == index.length || index[i] == '\n') {
				FileInfo info = i > begin ? creator.onParseFileInfo(index, begin, i - begin) : null;
				if (info != null && info.getFileName() != null) {
					String name = new File(info.getFileName()).getName();
					if (new File(dir, name).isFile()) {
						infos.put(name, info);
					}
				}
				begin = i + 1;
			}
		}
	}

	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
		if (trim()) {
			saveIndex();
		}
	}

	public synchronized FileInfo getFileInfo(String name) {
		return infos.get(name);
	}

	public synchronized boolean write(String name, ByteBuffer data) {
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			while (data.hasRemaining()) {
				out.getChannel().write(data);
			}
		} catch (IOException e) {
			Log.w("FileDir", "write " + file, e);
			return false;
		} finally {
			close(out);
		}
		if (creator != null) {
			FileInfo old = infos.get(name);
			update(name, old, old == null ? WRITE_NEW : WRITE_EXISTING);
			trim();
			saveIndex();
		}
		return true;
	}

	/** Null when the file is missing. */
	public synchronized byte[] read(String name) {
		byte[] data = readFile(new File(dir, name));
		FileInfo info = infos.get(name);
		if (data != null && creator != null && info != null) {
			update(name, info, READ);
			saveIndex();
		}
		return data;
	}

	public synchronized boolean delete(String name) {
		boolean deleted = new File(dir, name).delete();
		if (remove(name)) {
			saveIndex();
		}
		return deleted;
	}

	public synchronized void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		infos.clear();
	}

	private void update(String name, FileInfo info, int status) {
		FileInfo updated = creator.onUpdateFileInfo(new File(dir, name).getAbsolutePath(), info, status,
				System.currentTimeMillis());
		if (updated != null) {
			infos.put(name, updated);
		}
	}

	private boolean remove(String name) {
		FileInfo info = infos.remove(name);
		if (info != null && creator != null) {
			creator.onUpdateFileInfo(new File(dir, name).getAbsolutePath(), info, DELETE, System.currentTimeMillis());
		}
		return info != null;
	}

	/** Deletes files in drop order until the index holds no more than the capacity. */
	private boolean trim() {
		boolean trimmed = false;
		while (infos.size() > capacity) {
			FileInfo first = Collections.min(infos.values(), dropOrder);
			for (Map.Entry<String, FileInfo> e : infos.entrySet()) {
				if (e.getValue() == first) {
					String name = e.getKey();
					new File(dir, name).delete();
					remove(name);
					break;
				}
			}
			trimmed = true;
		}
		return trimmed;
	}

	private void saveIndex() {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		for (FileInfo info : infos.values()) {
			info.setFileInfoPos(index.size());
			byte[] record = info.composeFileInfoStr();
			index.write(record, 0, record.length);
			index.write('\n');
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, FILEINFO));
			index.writeTo(out);
		} catch (IOException e) {
			Log.w("FileDir", "write index of " + dir, e);
		} finally {
			close(out);
		}
	}

	private static byte[] readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				data.write(buf, 0, n);
			}
			return data.toByteArray();
		} catch (IOException e) {
			Log.w("FileDir", "read " + file, e);
			return null;
		} finally {
			close(in);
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
