/*
 * Lazily created singleton that wraps HttpImageManager and remembers, for each downloaded image
 * URL, the local file it was persisted to. initDownloader must be given a Context before any
 * download request does anything. Each downloadImg batch sends one request per URL, and every
 * success, error or empty URL ends in onLoadResponse, which stores the path and counts toward the
 * batch size so a single listener can be sent progress and completion. CMGLSurfaceView reads the
 * stored paths through getUriStringViaUrl and getCacheBaseDir.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.httpimage.HttpImageManager;
import android.net.Uri;
import android.os.Handler;
import android.taobao.util.TaoLog;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Singleton that downloads images through HttpImageManager and
 *  maps each image url to its local cache path.
 */
public final class CMImgDownloader implements HttpImageManager.OnLoadResponseListener {
	/**
	 * Only COMPLETE is sent by this class, to onImgResponse when a batch finishes.
	 */
	public static final int MSG_HTTPIMG_REQUEST_COMPLETE = 103; 
	public static final int MSG_HTTPIMG_REQUEST_SUCCESS = 102;
	public static final int MSG_HTTPIMG_REQUEST_FAILED = 206;

	/**
	 * A second init with a Context keeps the existing manager and URL map.
	 */
	public boolean mIsInit = false; // 只为了防止多次调用init而做
	HttpImageManager mImgMgr;
	ImgDownloaderListener mListener;
	
	// 持有CMImgDownloader单例的内部类
	private static class CMDownloaderHolder{
		/**
		 * Created once, when the holder class is first initialized on the first getInstance call.
		 */
		public static CMImgDownloader mParentInstance = new CMImgDownloader(); 
	}
	private CMImgDownloader(){
	}

	/*---------------------------------------------------------
	 * public interface for user to get its instance 
	 *---------------------------------------------------------*/
	public static CMImgDownloader getInstance() {
		return (null == CMDownloaderHolder.mParentInstance) 
			? null
			: CMDownloaderHolder.mParentInstance;
	}


	/*---------------------------------------------------------
	 * public interfaces for user-customization 
	 *---------------------------------------------------------*/

	@Deprecated
	public void setHandler(Handler h){
	}
	@Deprecated
	public void setListener(ImgDownloaderListener l){
	}

	/**
	 * A null Context clears the manager and listener and returns null. Otherwise this instance is
	 * returned, and the map and manager are rebuilt only on the first init since the last full
	 * flush.
	 */
	public CMImgDownloader initDownloader(Context ctx){
		TaoLog.Logd("cm_img", "img downlaoder init");
		CMImgDownloader cid = null;
		if(ctx == null){
			mListener = null;
			mImgMgr = null;
		} else if(!mIsInit){
			if(mUriHash != null){
				mUriHash.clear();
			} else {
				mUriHash = new Hashtable<String, String>();
			}
			mImgMgr = new HttpImageManager(ctx);
			mIsInit = true;
			cid = CMDownloaderHolder.mParentInstance;
		}else {
			TaoLog.Logd("cm_img", "downloader's already init");
			cid = CMDownloaderHolder.mParentInstance;
		}
		return cid;
	}
	@Deprecated
	public boolean initDownloader(Context ctx, ImgDownloaderListener l){
		return false; //摒弃此接口
	}

	@Deprecated
	public boolean flushImgPool(){
		return false;
	}

	/**
	 * A full flush drops the manager and sets mIsInit to false, so initDownloader must run again
	 * before downloads work.
	 */
	public void flushDownloader(boolean isReqOnly){
		// NOTE:
		// if isReqOnly is true, flush request memory queue only
		// won't flush uri_hash.
		// NOTE: must set mIsInit = false
		if(isReqOnly){
			if(mImgMgr != null)
			mImgMgr.flushManager(true);
		}else {
			mIsInit = false;
			mListener = null;
			
			if(mImgMgr != null)
			mImgMgr.flushManager(false);
			mImgMgr = null;
			if(mUriHash != null && mUriHash.size() > 0){
				mUriHash.clear();
			}
		}
	}

	@Deprecated
	public boolean flushPersistenceCache(){
		boolean retCode = true;
		if(mImgMgr == null){
			TaoLog.Logd("cm_img", "you should init downloader first");
			retCode = false;
		}else {
			TaoLog.Logd("cm_db", "will flush from: " + getCacheBaseDir());
		}
		return retCode;
	}

	// 获取持久化数据库文件的基地址
	public String getCacheBaseDir(){
		// Null until initialized; CMGLSurfaceView strips this prefix from the cached paths to get
		// texture names.
		return (mImgMgr == null) 
				? null
				: mImgMgr.getPersistenceBaseDir();
	}

	/*----------------------------------------------------------------
	 * go through hashtable to fetch Uri by item's url (assume "unique")
	 *----------------------------------------------------------------*/
	Hashtable<String, String> mUriHash = new Hashtable<String, String>();
	
	public Uri getUriViaUrl(String url){
		// A url that is not yet downloaded, or that failed, returns null.
		String uriStr = getUriStringViaUrl(url);
		return ((uriStr == null) 
				? null
				: Uri.parse(uriStr));
	}

	public String getUriStringViaUrl(String url){
		// While the map has entries, url must be non-null, because Hashtable.get throws
		// NullPointerException on a null key.
		return ((mUriHash == null || mUriHash.isEmpty()) 
				? null
				: mUriHash.get(url));
	}

	@Deprecated
	public void downloadImg(String src){
	}

	public void downloadImg(String src, ImageView iv){
		Hashtable<String, ImageView> _temp = new Hashtable<String, ImageView>();
		_temp.put(src, iv);
		downloadImg(_temp);
	}

	/**
	 * Batch size and completed count. Each new batch resets both, so overlapping batches share one
	 * counter.
	 */
	int mQueueSize, mQueueIdx;
	public void downloadImg(Hashtable<String, ImageView> img_map){
		downloadImg(img_map, null);
	}

	public void downloadImg(Hashtable<String, ImageView> img_map, 
			ImgDownloaderListener l){
		// Hashtable keys are unique, so this form fetches a URL once, while the list form sends
		// duplicates separately.
		mQueueSize = img_map.size();
		mQueueIdx = 0;
		mListener = l;

		Enumeration<String> img_iter = img_map.keys();
		while(img_iter.hasMoreElements()){
			String _key = img_iter.nextElement();
			downloadImgInReal(_key, img_map.get(_key));
		}
	}
	
	public void downloadImg(ArrayList<String> al){
		downloadImg(al, null);
	}
	
	public void downloadImg(ArrayList<String> al, 
			ImgDownloaderListener l){
		mQueueSize = al.size();
		mQueueIdx = 0;
		mListener = l;

		for(String _k : al){
			downloadImgInReal(_k);
		}
	}

	private void downloadImgInReal(String ks){
		// Returning here skips onLoadResponse, so this URL is never counted toward mQueueSize.
		if(mImgMgr == null){
			TaoLog.Logd("cm_img", "downloader is not be init... return immediately.");
			return;
		}
		if(ks == null || ks.length() < 1){
			// an empty url still counts as a finished request
			onLoadResponse(null);
			return;
		}
		HttpImageManager.LoadRequest req = new HttpImageManager.LoadRequest(Uri.parse(ks), 
				null, this);
		mImgMgr.loadImage(req);
	}

	private void downloadImgInReal(String ks, ImageView iv){
		// A null ImageView is skipped the same way and is not counted either.
		if(mImgMgr == null || iv == null){
			TaoLog.Logd("cm_img", "downloader is not be init... return immediately.");
			return;
		}
		if(ks == null || ks.length() < 1){
			onLoadResponse(null);
			return;
		}
		HttpImageManager.LoadRequest req = new HttpImageManager.LoadRequest(Uri.parse(ks), 
				iv, this);
		mImgMgr.loadImage(req);
	}

	@Override
	public void onLoadResponse(HttpImageManager.LoadRequest request) {
		// Only the first response for a URL is stored. A null request (error or empty URL) just
		// advances the count.
		if(request != null && mUriHash.get(request.getUri().toString()) == null){
			TaoLog.Logd("cm_img", "recv callback :: put into pool: " + request.getUri().toString() + " - " + mImgMgr.getPersistencePathWithHash(request.getHashedUri()));
			mUriHash.put(request.getUri().toString(), mImgMgr.getPersistencePathWithHash(request.getHashedUri()));
		}else{
			TaoLog.Logd("cm_img", "recv callback :: already in uri hash");
		}
		// With mQueueSize 3, responses give progress (1, 2), then (2, 2), then COMPLETE; the total
		// passed is size minus one.
		mQueueIdx++;
		if(mQueueIdx == mQueueSize){
			TaoLog.Logd("cm_img", "img req collection finished...");
			if(mListener != null) {
				mListener.onImgResponse(MSG_HTTPIMG_REQUEST_COMPLETE);
			}
		}else {
			if(mListener != null){
				mListener.onImgProgress(null, 
						mQueueIdx, mQueueSize-1);
			}
		}
	}

	@Override
	public void onLoadError(HttpImageManager.LoadRequest request, Throwable throwable) {
		TaoLog.Logd("cm_img", "img req failed: " + request.getUri().toString());
		// An error counts toward completion but stores no path, so getUriStringViaUrl later
		// returns null for that URL.
		onLoadResponse(null);
	}

	/*---------------------------------------------------------
	 * callbacks for download progress and completion 
	 *---------------------------------------------------------*/
	public interface ImgDownloaderListener{
		/**
		 * idx is the number of responses so far and total is the batch size minus one; src is
		 * always null here.
		 */
		public abstract void onImgProgress(String src, int idx, int total);
		public abstract void onImgResponse(int status);
	}
}
