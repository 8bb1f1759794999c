// Stand-in for the library's file cache index record factory.
package android.taobao.filecache;

public interface FileInfoCreator {
	/** Reads one index line; null skips it. */
	FileInfo onParseFileInfo(byte[] buffer, int offset, int length);

	/**
	 * Called with the file's full path after an operation on it: status 1 read, 2 written over an
	 * existing entry, 3 deleted, 4 written new (info is then null); returns the record to keep.
	 */
	FileInfo onUpdateFileInfo(String fileName, FileInfo info, int status, long currentTime);

	int getFileInfoMinLength();
}
