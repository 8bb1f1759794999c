/*
 * Converts between the cache's serialized index records and WebViewFileInfo objects. A record
 * holds three 13-digit times (expire, modified-since, last access), a validity flag at offset 39,
 * then the file name. onUpdateFileInfo adjusts an entry for one cache operation and copies expiry
 * and modified-since from headers buffered earlier by putFileInfo. The buffer, keyed by file name
 * without the baseUrl prefix, is guarded by the instance lock.
 */
package android.taobao.nativewebview;

import android.taobao.filecache.FileInfo;
import android.taobao.filecache.FileInfoCreator;
import android.taobao.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * FileCache文件索引的创建者
 * 负责HTTP头与索引的转换
 * 
 *
 */
public class WebViewFICreator implements FileInfoCreator {

	private String baseUrl;
	private Map<String, CacheMgr.WebResHeader> fileInfoBuf;

	public WebViewFICreator(String baseUrl) {
		TaoLog.Logd("WebViewFICreator", "baseUrl:" + baseUrl);
		this.baseUrl = baseUrl;
		fileInfoBuf = new HashMap<String, CacheMgr.WebResHeader>();
	}

	@Override
	public FileInfo onParseFileInfo(byte[] buffer, final int offset,
			final int length) {
		try {
			String fileStr  = (new String(buffer, offset, length, "UTF-8"));
			WebViewFileInfo fileInfo;
			// A '_' at offset 39 marks an invalidated record, which parses to null and is dropped.
			if(fileStr.length() <= 39 || fileStr.charAt(39) == '-')
			{
				fileInfo = new WebViewFileInfo();
				try {
					// Each time field is exactly 13 characters; a field that is not a number makes
					// the whole record null.
					fileInfo.setExpireTime(Long.parseLong(fileStr.substring(0, 13)));
					fileInfo.setMdfSince(Long.parseLong(fileStr.substring(13, 26)));
					fileInfo.setLstAccessTime(Long.parseLong(fileStr.substring(26, 39)));
				}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				fileInfo.setFileName(new String(fileStr.substring(40)));
			}else{
				fileInfo = null;
			}
			return fileInfo;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;

	}

	@Override
	public FileInfo onUpdateFileInfo(String fileName, final FileInfo info,
			final int status, final long currentTime) {
		WebViewFileInfo wvInfo = null;
		
		TaoLog.Logd("WebViewFICreator", "onUpdateFileInfo start:" + fileName
				+ "operation:" + status);
		wvInfo = (WebViewFileInfo) info;
		
		// status: 1 更新, 4 新建, 2 命中, 3 删除
		switch (status) {
		case 1:
			wvInfo.setLstAccessTime(currentTime);
			break;
		case 4:
			// Falls through, so a new entry is filled in exactly as a hit is.
			wvInfo = new WebViewFileInfo();//no break
		case 2:
			wvInfo.setFileName(fileName);
			wvInfo.setLstAccessTime(currentTime);
			synchronized (this) {
				CacheMgr.WebResHeader tmp = (CacheMgr.WebResHeader) fileInfoBuf
						.get(fileName.substring((baseUrl.length() + 1)));
				// With no buffered headers, expiry and modified-since keep their current values,
				// which are 0 for a new entry.
				if(tmp != null)
				{
					TaoLog.Logd("WebViewFICreator",
							"ExpireTime:" + tmp.expireTime + "ModifySince:" + tmp.modifySince);
					wvInfo.setExpireTime(tmp.expireTime);
					wvInfo.setMdfSince(tmp.modifySince);
				}
			}
			break;
		case 3:
			wvInfo.invalidate();
			break;

		}

		return wvInfo;

	}

	public synchronized void putFileInfo(String name, CacheMgr.WebResHeader fileInfo) {
		fileInfoBuf.put(name, fileInfo);
	}

	@Override
	public int getFileInfoMinLength() {
		// The fixed prefix: three 13-digit fields plus the one flag character.
		return 40;
	}

}
