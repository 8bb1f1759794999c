// Stand-in for the library's file cache index record.
package android.taobao.filecache;

public interface FileInfo {
	String getFileName();

	void setFileName(String name);

	/** Byte offset of the record in the index file. */
	long getFileInfoPos();

	void setFileInfoPos(long position);

	/** The record as stored in the index file, without its line end. */
	byte[] composeFileInfoStr();

	void invalidate();

	/** The time by which records are dropped first when the directory is over capacity. */
	long getFileInfoTime(long maxStayTime);
}
