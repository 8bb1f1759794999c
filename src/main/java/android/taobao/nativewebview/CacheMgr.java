/*
 * Keeps a size-capped on-disk cache of web resources, keyed by the Base64 of each url, with an
 * expiry time and a last-modified time per entry. init must run first: until it sets resCache, the
 * lookups return null and putCache and clearCache do nothing. putCache records the header through
 * fileInfoCtr and then writes the bytes. getLocRes returns an entry's name only while it is
 * unexpired, but getCacheInfo returns the header of expired entries too. unPackRes seeds the cache
 * from a zip in the app assets once per app version code, tracked by a marker file in the cache
 * directory.
 */
package android.taobao.nativewebview;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.taobao.filecache.FileCache;
import android.taobao.filecache.FileDir;
import android.taobao.util.Base64;
import android.taobao.util.MemoryMgr;
import android.taobao.util.TaoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CacheMgr {
	/**
	 * Null until init finds a directory; every public method checks it before touching the cache.
	 */
	private static FileDir resCache;
	/**
	 * Builds and parses per-entry info records; unPackRes also uses it to split the zip's info
	 * entry into records.
	 */
	private static WebViewFICreator fileInfoCtr;
	private static int CACHE_CAPACITY = 100;
	private static String WEBCACHE_FOLDER = "webview";
	/**
	 * Matches any name that contains the given text anywhere, not only as a prefix; unPackRes uses
	 * it with "CacheMgr" to find old version markers.
	 */
	static class CacheMgrFileFilter implements FilenameFilter {
		private String name;
		public CacheMgrFileFilter(String name) {
			this.name = name;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (name.contains(this.name)) {
				return true;
			}
			return false;
		}
	};
	/**
	 * Both times are milliseconds since the epoch, as they are compared with
	 * System.currentTimeMillis.
	 */
	public static class WebResHeader {
		public long expireTime;
		public long modifySince;
	}
	
	/**
	 * Synchronized, and it does nothing once resCache is set, so repeated calls from unPackRes and
	 * ResDownloader are cheap. If both directory lookups return null, resCache stays null and the
	 * next call tries again.
	 */
	public static synchronized void init(Application context) {
		TaoLog.Logd("CacheMgr", "init");
		if (resCache == null) {
			resCache = FileCache.getInsatance(context).getFileDirInstance(
					WEBCACHE_FOLDER, true);
			if (resCache == null) {
				resCache = FileCache.getInsatance(context).getFileDirInstance(
						WEBCACHE_FOLDER, false);
			}

			if (fileInfoCtr == null && resCache != null) {
				// Built only once resCache is non-null, since it needs the cache directory path.
				fileInfoCtr = new WebViewFICreator(resCache.getDirPath());
			}
			if (resCache != null) {
				resCache.init(null, fileInfoCtr);
				resCache.setCapacity(CACHE_CAPACITY);
			}
		}
	}
	/**
	 * Returns the cached file name for the url, or null if it is missing or expired.
	 * @param resUrl
	 * @return
	 */
	public static String getLocRes(String resUrl) {
		String path = null;
		TaoLog.Logd("CacheMgr", "getLocRes"+resUrl);
		if (resCache != null) {
			// The same Base64 conversion is used in getCacheInfo and putCache, so a url stored by
			// one is found by the others.
			resUrl = toLocalUrl(resUrl);
			if (resUrl != null) {		
				WebViewFileInfo fileInfo = (WebViewFileInfo) resCache
						.getFileInfo(resUrl);
				if (fileInfo == null) {
					TaoLog.Logd("CacheMgr", "not exist");
				} else {
					long currenttime = System.currentTimeMillis();
					// The comparison is strict: with expireTime 1000, a lookup at time 999 returns
					// the name and one at 1000 returns null.
					if (currenttime < fileInfo.getExpireTime()) {
						path = fileInfo.getFileName();
					} else {
						TaoLog.Logd("CacheMgr", "expired");

					}
				}
			}
		}
		return path;
	}
	/**
	 * Returns the cache header of the url, or null if it is not cached.
	 * @param resUrl
	 * @return
	 */
	public static WebResHeader getCacheInfo(String resUrl) {
		WebResHeader webResHeader = null;
		TaoLog.Logd("CacheMgr", "getCacheInfo"+resUrl);
		if (resCache != null) {
			resUrl = toLocalUrl(resUrl);
			if (resUrl != null) {			
				WebViewFileInfo fileInfo = (WebViewFileInfo) resCache
						.getFileInfo(resUrl);
				if (fileInfo == null) {
					TaoLog.Logd("CacheMgr", "not exist");
				} else {
					// This does not check expiry, so callers compare expireTime themselves;
					// ResDownloader also reads modifySince from it for its conditional request.
					webResHeader = new WebResHeader();
					webResHeader.expireTime = fileInfo.getExpireTime();
					webResHeader.modifySince = fileInfo.getMdfSince();
				}
			}
		}
		return webResHeader;
	}

	public static void clearCache() {
		if (resCache != null) {
			resCache.clear();
		}
	}
	/**
	 * Stores the resource data and its header in the cache.
	 * @param resUrl
	 * @param res
	 * @param webResHeader
	 */
	public static void putCache(String resUrl, byte[] res,
			WebResHeader webResHeader) {
		TaoLog.Logd("CacheMgr", "putCache"+resUrl);
		if (resCache != null) {
			
			resUrl = toLocalUrl(resUrl);
			if (resUrl != null) {		
				TaoLog.Logd("CacheMgr", "putCache start");
				// fileInfoCtr is non-null here because init creates it whenever it sets resCache.
				// A null res makes ByteBuffer.wrap throw a NullPointerException.
				fileInfoCtr.putFileInfo(resUrl, webResHeader);
				ByteBuffer buf = ByteBuffer.wrap(res);
				resCache.write(resUrl, buf);

			}
		}
	}
	/**
	 * Encodes the url as a Base64 cache file name.
	 * @param url
	 * @return
	 */
	private static String toLocalUrl(String url) {
		if (url != null) {
			// url.getBytes uses the platform default charset, and the encoded bytes become the
			// cache key.
			return new String(Base64.encodeBase64(url.getBytes()));		
		}
		return null;

	}
	
	/**
	 * Unpacks the cache zip from the assets once per app version.
	 * @param filepath
	 * @param context
	 */
	public static  void unPackRes(String filepath,Application context)
	{
		if (filepath == null)
		{
			return;
		}
		// Initializes the cache first so that getCacheInfo and putCache, used during unpacking,
		// have a directory.
		CacheMgr.init(context);	
		if (resCache == null)
		{
			return;
		}
		String path = resCache.getDirPath();
		// Stays 0 if the package lookup fails, and 0 skips unpacking entirely.
		int versionCode=0;
		try {
			
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TaoLog.Logd("CacheMgr", "unPackRes versionName:" + versionCode);
		if (versionCode != 0) {
			// The marker is named "CacheMgr" plus the version code, for example "CacheMgr57"; if
			// it already exists, this version has been unpacked and nothing is done.
			File verSionFile = new File(path, "CacheMgr" + versionCode);
			if (!verSionFile.exists()) {
				// Deletes every file whose name contains "CacheMgr", which removes the markers of
				// earlier versions before a new unpack.
				String[] historyFiles = new File(path)
						.list(new CacheMgrFileFilter("CacheMgr"));
				if (historyFiles != null) {
					for (int i = 0; i < historyFiles.length; i++) {
						File delFile = new File(path, historyFiles[i]);
						delFile.delete();
					}
				}

				InputStream is = null;
				File tmpZip = null;
				ByteArrayOutputStream baos = null;
				try {

					is = context.getAssets().open(filepath);
					if (MemoryMgr.checkSDCard()) {
						tmpZip = new File(
								context.getCacheDir().getAbsolutePath(),
								filepath);
					} else {
						tmpZip = new File(
								context.getFilesDir().getAbsolutePath(),
								filepath);
					}
					TaoLog.Logd("CacheMgr",
							"unPackRes tmpZipFile:" + tmpZip.getAbsolutePath());
					// copyFile prints its own errors instead of throwing them, so a failed copy
					// shows up only when ZipFile opens the temp file.
					copyFile(
							is,
							tmpZip);
					if (is != null) {
						is.close();
						is = null;
					}
					ZipFile zipFile  = new ZipFile(tmpZip);
					// The FileDir.FILEINFO entry holds the info records for all packed resources
					// and is read fully into memory.
					ZipEntry infoEntry = zipFile.getEntry(FileDir.FILEINFO);
					is = zipFile.getInputStream(infoEntry);
					  
			         baos = new ByteArrayOutputStream(); 
			          
			         byte[] buf = new byte[2048]; 
			         int len = 0; 
			         if(is != null)
			         {
			        	 while ((len = is.read(buf, 0, buf.length)) != -1) 
			        	 { 
			        		 baos.write(buf, 0, len); 
			        	 } 
			        	 is.close();
			        	 is = null;
			         } 
			         byte[] fileInfoData = baos.toByteArray();
			         
			         // With empty info data, no marker is written, so the next call tries to
			         // unpack again.
			         if(fileInfoData != null && fileInfoData.length != 0)
			         {
			        	 int readBegin = 0;
			        	 // Records end with '\n' and are never shorter than the minimum length, so
			        	 // the scan skips ahead by that amount. With a minimum of 20 and a newline
			        	 // at 50, bytes 0 to 49 form a record, readBegin becomes 51, and i jumps
			        	 // to 70 and then to 71 on the loop step, the first place the next newline
			        	 // can be. Bytes after the last newline are not parsed.
			        	 for(int i = fileInfoCtr.getFileInfoMinLength(); i < fileInfoData.length; i++)
			        	 {
			        		
			        		 
			        		 if (fileInfoData[i] == '\n')
			        		 {
			        			 // An interrupt during this pause jumps to the catch, skipping
			        			 // both the marker and the deletion of the temp zip.
			        			 Thread.sleep(10);
			        			 TaoLog.Logd("CacheMgr", "unPackRes infos:"+fileInfoData[i]);
			        			 WebViewFileInfo info = (WebViewFileInfo) fileInfoCtr.onParseFileInfo(fileInfoData,readBegin,i-readBegin);
			        			 WebResHeader webResHeader = new WebResHeader();
									webResHeader.expireTime = info.getExpireTime();
									webResHeader.modifySince = info.getMdfSince();
									
								// The stored file name is the Base64 of the url, so it is decoded
								// back because getCacheInfo and putCache encode it again. The zip
								// entry for the data has that same encoded name.
								String localurl = new String(
										Base64.decodeBase64(info.getFileName()
												.getBytes()));
								 WebResHeader  currentInfo = getCacheInfo(localurl);
								 readBegin = i+1;
								 i +=fileInfoCtr.getFileInfoMinLength();
				        		 // A packed entry is written only when nothing is cached or the
				        		 // packed copy expires later, so fresher downloaded entries are
				        		 // kept.
				        		 if(currentInfo == null || currentInfo.expireTime < webResHeader.expireTime)
				        		 {
				        			 
				        			 // The buffer is reused for each entry, so it is reset first,
				        			 // or the bytes of earlier entries would be prefixed to this
				        			 // one.
				        			 baos.reset();
				        			 infoEntry = zipFile.getEntry(info.getFileName());
									 is = zipFile.getInputStream(infoEntry);
									 if(is != null)
									 {
										 while ((len = is.read(buf, 0, buf.length)) != -1) 
										 { 
											 baos.write(buf, 0, len); 
										 } 
										 is.close();
										 is = null;			        		 
									 }
									 putCache(localurl, baos.toByteArray(), webResHeader);
				        		 }			        			 
			        		 }
			        		 
			        	 }
			        	 
			        	// The marker is created only after every record is processed, so an
			        	// exception earlier in the loop leaves the next call to unpack again.
			        	verSionFile.createNewFile();      	 
			         }
			         tmpZip.delete();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally
				{
			        	 // Closes whatever stream an exception left open partway through the loop.
			        	 if(is != null)
			        	 {
			        		 try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
			        	 }	  
			        	 if(baos != null)
			        	 {
			        		 try {
								baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							};
			        	 }	
				}
			}

		}
	}
	/**
	 * Creates the file and copies the stream in 2048-byte chunks; errors are printed, not thrown.
	 * The input stream is left open for the caller to close.
	 */
	private static void copyFile(InputStream in,File out)
	{
		if(in == null || out == null)
		{
			return;
		}
		FileOutputStream fileOut = null;
			try {
				out.createNewFile();
				fileOut = new FileOutputStream(out);
				byte[] tmp = new byte[2048];
				int size;
				while((size = in.read(tmp, 0, tmp.length)) != -1)
				{
					fileOut.write(tmp, 0, size);
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();		
			}
			finally
			{
				if(fileOut != null)
				{
					try {
						fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					};
				}
			}
	}
	
}
