/*
 * Holds one cache index entry and serializes it as the UTF-8 record that WebViewFICreator parses:
 * expire time, modified-since time and last access time, a '-' or '_' validity flag, then the file
 * name. Entries order by last access time, with ties broken by expire time, and getFileInfoTime
 * reports last access time whatever its argument.
 */
package android.taobao.nativewebview;

import android.taobao.filecache.FileInfo;
import android.taobao.util.TaoLog;

import java.io.UnsupportedEncodingException;

/**
 * FileCache文件索引类
 *
 *
 */
public class WebViewFileInfo implements FileInfo, Comparable<WebViewFileInfo> {

	private long lstAccessTime;
	private long expireTime;
	private long modifySince;
	private String fileName;
	/**
	 * Starts true; invalidate clears it, which writes the flag as '_' instead of '-'.
	 */
	private boolean validate;
	/**
	 * Position of the record in the index, set by the cache; it is not part of the serialized
	 * text.
	 */
	private long pos;

	public WebViewFileInfo() {
		validate = true;
	}

	public void setLstAccessTime(long time) {
		lstAccessTime = time;
	}

	public long getLstAccessTime() {
		return lstAccessTime;
	}

	public void setExpireTime(long time) {
		expireTime = time;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setMdfSince(long time) {
		modifySince = time;
	}

	public long getMdfSince() {
		return modifySince;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String name) {
		fileName = name;
	}

	@Override
	public long getFileInfoPos() {
		return pos;
	}

	@Override
	public void setFileInfoPos(long position) {
		pos = position;
	}

	@Override
	public byte[] composeFileInfoStr() {

		StringBuffer cacheFileName = new StringBuffer();

		// A zero field is written as thirteen zeros to keep the fixed width; nonzero values are
		// written in plain decimal, so the layout parses correctly only when they have 13 digits.
		if (expireTime != 0) {
			cacheFileName.append(expireTime);
		} else {
			cacheFileName.append("0000000000000");
		}

		if (modifySince != 0) {
			cacheFileName.append(modifySince);
		} else {
			cacheFileName.append("0000000000000");
		}

		if (lstAccessTime != 0) {
			cacheFileName.append(lstAccessTime);
		} else {
			cacheFileName.append("0000000000000");
		}

		if (validate) {
			cacheFileName.append('-');
		} else {
			cacheFileName.append('_');
		}
		cacheFileName.append(fileName);
		TaoLog.Logd("WebViewFileInfo", "toByteArray:" + cacheFileName);
		byte[] botArray = null;
		try {
			botArray = cacheFileName.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return botArray;
	}

	@Override
	public void invalidate() {
		validate = false;
	}

	@Override
	public long getFileInfoTime(long maxStayTime) {
		return lstAccessTime;
	}

	@Override
	public int compareTo(WebViewFileInfo compareWVFicache) {
		if (this == compareWVFicache) {
			return 0;
		} else{
			// Example: access times 5 and 7 give -1; equal access times with expire times 3 and 9
			// give -1, and with 9 and 3 give 1.
			if (lstAccessTime <= compareWVFicache.lstAccessTime) {
				if(lstAccessTime == compareWVFicache.lstAccessTime)
				{
					if(expireTime <= compareWVFicache.expireTime)
					{
						return -1;
					}
				}else{
					return -1;
				}
			}	
		}
		return 1;
	}

}
