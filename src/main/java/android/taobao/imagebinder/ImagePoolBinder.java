/*
 * Implements the binder's hooks on top of the shared ImagePool and an inner ImageGroupImp that the
 * pool drives. downloadImg appends urls to mUrlsToLoad, and the pool pulls them one at a time
 * through scheduleNext, which hands out the url at mDownloadIndex. feedImage then removes a
 * finished url and reports it through onImageDownloaded, or moves a failed one to the end of the
 * queue. pause and resume change the group's pool priority and the shared mIsPaused flag; while
 * paused, setImageDrawableDelay parks views in mUrlContainer until resumeDownload binds them.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;
import android.widget.ImageView;

import com.taobao.tao.imagepool.BitmapConvertor;
import com.taobao.tao.imagepool.ImageGroupBase;
import com.taobao.tao.imagepool.ImageHandler;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.ScheduleInfo;
import com.taobao.tao.imagepool.utility.TBDrawable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a tool class to bind url to imageview, download missed images and release
 * image resources binded at last
 * 
 * 
 */
public class ImagePoolBinder extends ImageBinder {

	private ImageGroupImp mImageGroup;
	private int mCachePolicy;
	private boolean mIsPaused = false;
	/**
	 * Position in mUrlsToLoad of the next url scheduleNext hands out; entries before it are
	 * already scheduled and wait for feedImage.
	 */
	private int mDownloadIndex = 0;
	/**
	 * Views whose setImageDrawableDelay arrived while paused, each with its latest url, bound when
	 * resumeDownload runs.
	 */
	private ConcurrentHashMap<ImageView, String> mUrlContainer = new ConcurrentHashMap<ImageView, String>(
			16);

	/**
	 * Urls in queue order; guarded by synchronizing on the list itself because scheduleNext and
	 * feedImage change it alongside downloadImg and cancelDownload.
	 */
	private ArrayList<String> mUrlsToLoad = new ArrayList<String>();

	public ImagePoolBinder(int animId, String name, Application context, int priority, int cache_type) {
		super(animId, context);
		mCachePolicy = cache_type;
		// mUrlsToLoad already exists here because field initializers run before the constructor
		// body, and the group's constructor starts it.
		mImageGroup = new ImageGroupImp(name, context, priority, cache_type);
	}

	public ImagePoolBinder(int animId, String name, Application context, int priority, int cache_type, BitmapConvertor converter) {
		super(animId, context, converter);
		mCachePolicy = cache_type;
		mImageGroup = new ImageGroupImp(name, context, priority, cache_type);
	}

	/**
	 * Uses the no-argument super constructor, so no animation id or context is set and no fade-in
	 * runs.
	 */
	public ImagePoolBinder(String name, Application context, int priority, int cache_type) {
		mCachePolicy = cache_type;
		mImageGroup = new ImageGroupImp(name, context, priority, cache_type);
	}

	@Override
	protected Drawable getDrawableInMem(String url) {
		ImageHandler ih = ImagePool.instance().getImageHandlerInMemory(url);
		return (ih != null) ? (BitmapDrawable) ih.getDrawable() : null;
	}

	@Override
	protected void releaseDrawable(Drawable t) {
		if (t != null) {
			// Every drawable passed here is cast to TBDrawable so that its pool handler can be
			// released.
			TBDrawable dr = (TBDrawable) t;
			ImageHandler ih = dr.getImageHandler();
			if (ih != null) {
				ImagePool.instance().releaseImageHandler(ih);
			} else {
				TaoLog.Loge("TaoSdk.ImgPool", "releaseDrawable not released");
			}
		}
	}

	@Override
	protected BitmapDrawable getDrawable(String url) {
		BitmapDrawable draw = null;
		// Loads through the pool with this binder's cache policy and applies mConvertor when one
		// is set.
		ImageHandler ih = ImagePool.instance().getImageHandler(url, mCachePolicy);
		if (ih != null) {
			if (mConvertor != null) {
				draw = (BitmapDrawable) ih.getDrawable(mConvertor);
			} else {
				draw = (BitmapDrawable) ih.getDrawable();
			}
		}
		// A drawable with no bitmap or a recycled bitmap is returned as null, so callers treat the
		// image as unavailable.
		if (draw == null || draw.getBitmap() == null || draw.getBitmap().isRecycled()) {
			TaoLog.Logw("TaoSdk.ImgPool", "getImageHandler return a recycled drawable! ");
			draw = null;
		}
		return draw;

	}

	@Override
	public boolean setImageDrawableDelay(String url, ImageView imageView) {
		// When not paused, any parked url for the view is dropped and the view is bound at once;
		// when paused, the view is cleared and its url kept for resumeDownload.
		if (!mIsPaused) {
			mUrlContainer.remove(imageView);
			return this.setImageDrawable(url, imageView);
		} else {
			mUrlContainer.put(imageView, url);
			imageView.setImageDrawable(null);
			return false;
		}
	}

	@Override
	public void pauseDownload() {
		mImageGroup.pause();
	}

	@Override
	public void resumeDownload() {
		mImageGroup.resume();
		// resume() clears mIsPaused, so the parked views are normally bound here and the parking
		// map emptied.
		if (!mIsPaused) {
			for (Map.Entry<ImageView, String> entry : mUrlContainer.entrySet()) {
				ImageView v = entry.getKey();
				String url = entry.getValue();
				this.setImageDrawable(url, v);
			}
			mUrlContainer.clear();
		}
	}

	@Override
	protected void downloadImg(String url) {
		TaoLog.Logd("ImagePoolBinder", "downloadImg:" + url);
		synchronized (mUrlsToLoad) {
			mUrlsToLoad.add(url);
		}
		// While not paused, resumeDownload restores the group's priority so scheduleNext can hand
		// out the new url.
		if (!mIsPaused) {
			resumeDownload();
		}
	}

	@Override
	public void destroy() {
		mImageGroup.destroy();
		mUrlContainer.clear();
		// recycle throws unless called on the main thread, so destroy has the same requirement.
		recycle();
	}

	@Override
	protected void cancelDownload(String url) {
		TaoLog.Logd("ImagePoolBinder", "cancelDownload:"+url);
		ImagePool.instance().cancelLoad(url);
		synchronized (mUrlsToLoad) {
			this.removeDownloadUrl(url);
		}
	}

	private void removeDownloadUrl(String url) {
		// Keeps mDownloadIndex on the same next url: with queue [a, b, c] and index 2, removing a
		// moves the index to 1, which still points at c.
		int location = mUrlsToLoad.indexOf(url);
		if (location < mDownloadIndex && location != -1)
			mDownloadIndex--;
		if(location !=-1){
			try {
				mUrlsToLoad.remove(location);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void clearCache() {
		// Clears the pool cache only for a group with cache policy 0.
		if (mImageGroup.getCachePolicy() == 0) {
			ImagePool.instance().clearCache(0);
		}
	}

	public class ImageGroupImp extends ImageGroupBase {
		
		public ImageGroupImp(String name, Application context, int priority, int cache_type) {
			super(name, context, priority, cache_type);
			// Registering itself as listener routes download results to feedImage and onProgress.
			this.setImageListener(this);
			this.start();
		}
		
		@Override
		public void feedImage(int res, String URI, int index) {
			if (res == 0) {
				TaoLog.Logd("ImagePoolBinder", "downloadSuccess:" + URI);
				synchronized (mUrlsToLoad) {
					removeDownloadUrl(URI);
				}
				onImageDownloaded(URI, index);
			} else {
				TaoLog.Logd("ImagePoolBinder", "downloadFailed:" + URI);
				synchronized (mUrlsToLoad) {
					// The index is adjusted as in removeDownloadUrl; if URI is no longer queued,
					// location is -1, remove throws IndexOutOfBoundsException and the catch skips
					// the re-add.
					int location = mUrlsToLoad.indexOf(URI);
					if (location < mDownloadIndex && location != -1)
						mDownloadIndex--;
					try {
						mUrlsToLoad.remove(location);
						// requeue failed downloads unless they were cancelled
						if(res != -2){
							mUrlsToLoad.add(URI);
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
				// Restores priority and clears mIsPaused so scheduling continues with the
				// remaining and requeued urls.
				resume();
			}
		}

		@Override
		public void onProgress(String desc, int bytesRead, int totalBytes, String URI, int index) {
			onImageProgress(URI, bytesRead, totalBytes);
		}

		@Override
		public void clear() {
			if (mImageGroup.getCachePolicy() == 0) {
				ImagePool.instance().clearCache(0);
			}
		}
		@Override
		public void pause() {
			ImagePool.instance().groupPriorityChanged(this, this.m_priority,
					2); // change priority to low
			// scheduleNext returns null as long as this flag is set.
			mIsPaused = true;
		}
		@Override
		public void resume() {
			ImagePool.instance().groupPriorityChanged(this, 2, this.m_priority);
			mIsPaused = false;
		}
		@Override
		public ScheduleInfo scheduleNext() {
			TaoLog.Logd("ImagePoolBinder", "scheduleNext"+this.toString()+"ispause: "+mIsPaused);
			if (!mIsPaused) {
				synchronized (mUrlsToLoad) {
					int size = mUrlsToLoad.size();
					// Advances past each url it hands out and skips null entries; returns null
					// when paused or once every queued url is scheduled. sI.index is the position
					// after the increment, so the first url gets 1.
					while (mDownloadIndex < size) {
						try {
							String url = (String) mUrlsToLoad.get(mDownloadIndex);
							mDownloadIndex++;
							TaoLog.Logd("ImagePoolBinder","get url to download:"+this.toString()+url);
							if (url != null)
							{
								ScheduleInfo sI = new ScheduleInfo();
								sI.index = mDownloadIndex;
								sI.ih = ImagePool.instance()._createImageHandler(url, this.m_cachePolicy);
								return sI;
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
			}
			return null;
		}

		@Override
		public void deleteImage(String uri) {
		}

		@Override
		public void setURIList(ArrayList uriList) {
		}

		@Override
		public void appendURIList(ArrayList uriList) {
		}

		@Override
		public void appendList(ArrayList list) {
		}

		@Override
		public void setHandlerList(ArrayList handlerList) {
		}

		@Override
		public boolean setActiveWindow(int startPosition, int size) {
			return true;
		}

		@Override
		public void destroy() {
			// Marks the group paused so scheduleNext stops handing out work, then detaches its
			// listener and removes it from the pool.
			mIsPaused = true;
			clear();
			this.setImageListener(null);
			ImagePool.instance().removeGroup(this);
		}
		
	}

}
