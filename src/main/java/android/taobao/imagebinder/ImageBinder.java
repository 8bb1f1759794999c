/*
 * Binds images fetched by url to views, either as a background or as an ImageView source, and
 * tracks each view's state in concurrent maps keyed by view. setBackgroundDrawable and
 * setImageDrawable run on the main thread through setDrawable, which binds an in-memory image at
 * once or records the url as pending and asks the subclass to download it. The subclass reports
 * completion and progress through onImageDownloaded and onImageProgress. These build a drawable
 * and post it to a main-looper handler, and handleMessage passes it to bindImg or bindProgressImg
 * to finish the binding. recycle and flushImg2Cache walk the same maps on the main thread.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.util.CalledFromWrongThreadException;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.taobao.tao.imagepool.BitmapConvertor;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.utility.TBDrawable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a tool class to bind url to imageview or to download missed images if image pool loader is used
 *
 */
public abstract class ImageBinder implements Handler.Callback {
    private Application mContext;
    private int mAnimId;
    private long mDelayTime = 0;
    private boolean mShowProgress = false;
    private ProgressImageMaker mPercentImageMaker;
    private ImageView.ScaleType mProgressScaleType = ImageView.ScaleType.CENTER;
    private ImageBinderListener mImageBinderListener;
    /**
     * Per view, the value is the url String while the download is pending and the DrawableProxy
     * once the image is bound; bindImg and bindProgressImg only touch entries whose value is a
     * String equal to the finished url.
     */
    private Map<ImageView, Object> mSrcMap = new ConcurrentHashMap<ImageView, Object>();
    /**
     * Same pending-url or bound-proxy scheme as mSrcMap, for views whose background receives the
     * image.
     */
    private Map<View, Object> mBkgMap = new ConcurrentHashMap<View, Object>();
    /**
     * Progress drawable currently shown on each waiting view; a TBDrawable entry holds an
     * image-pool handler that is released when it is replaced, when the final image is bound, or
     * in recycle.
     */
    private Map<View, Drawable> mProgressMap = new ConcurrentHashMap<View, Drawable>();
    /**
     * Scale type an ImageView had before the progress image switched it to mProgressScaleType;
     * bindImg puts it back when the real image arrives.
     */
    private Map<View, ImageView.ScaleType> mScaleTypeMap =new ConcurrentHashMap<View, ImageView.ScaleType>();
    /**
     * Delivers UPDATE_IMG and UPDATE_PROGRESS messages to handleMessage on the main looper, so
     * view changes requested from download callbacks happen on the UI thread.
     */
    private SafeHandler mMainHandler = new SafeHandler(Looper.getMainLooper(), this);
    private final static int UPDATE_IMG = 1001;
    private final static int UPDATE_PROGRESS = 1002;

    protected BitmapConvertor mConvertor;

    public interface ImageBinderListener {
        /**
         * will be called before image being bound to view
         * 
         * @param url
         *            image url
         * @param isBg
         *            is background image
         * @param dr
         *            drawable
         * @param view
         *            view
         * @return
         * if true, will not hold view's reference
         */
        boolean onImageBind (String url, boolean isBg, Drawable dr, View view);

        /**
         * will be called before image being shown to view
         * 
         * @param url
         *            image url
         * @param progressDr
         *            drawable for progress
         * @param view
         *            view
         * @return
         * if set progress image to view by yourself, return true
         */
        boolean onProgressBind (String url, Drawable progressDr, View view);
    }

    public interface ProgressImageMaker {
        Drawable getProgressImage(int progress, String url);
    }

    public ImageBinder() {

    }

    /**
     * default constructor
     * 
     * @param animID
     *            if not 0, fade in anim will be used when binding image to
     *            views
     * @param context
     *            should be ApplicationContext
     */
    public ImageBinder(int animID, Application context) {
        this();
        mAnimId = animID;
        mContext = context;
    }

    /**
     * @param animID
     *            if not 0, fade in anim will be used when binding image to
     *            views
     * @param context
     *            should be ApplicationContext
     * @param convertor
     *            converts the bitmaps got from the image pool
     */
    public ImageBinder(int animID, Application context, BitmapConvertor convertor) {
        this();
        mAnimId = animID;
        mContext = context;
        mConvertor = convertor;
    }

    /**
     * set delayTime for binding images from network <br>
     * 
     * @param delayTime
     *            in ms
     */
    public void setDelayTime(long delayTime) {
        // A value of 0 posts downloaded images immediately; otherwise onImageDownloaded staggers
        // them by this delay times the download index.
        this.mDelayTime = delayTime;
    }

    /**
     * Get image by url and set it to view's background
     * 
     * @param url
     *            url of image
     * @param view
     *            background of view will be set to image
     * @return true if set drawable immediately
     */
    public boolean setBackgroundDrawable(String url, View view) {
        return setDrawable(url, view, mBkgMap, true);
    }

    /**
     * Get image by url and set it to image view's src
     * 
     * @param url
     *            url of image
     * @param imageView
     *            src of view will be set to image
     * @return true if set drawable immediately
     */
    public boolean setImageDrawable(String url, ImageView imageView) {
        return setDrawable(url, imageView, mSrcMap, false);
    }

    public abstract boolean setImageDrawableDelay(String url, ImageView imageView);

    /**
     * pause haven't got images downloading
     */
    public abstract void pauseDownload();

    /**
     * resume haven't got images downloading
     */
    public abstract void resumeDownload();

    /**
     * recycle all images and views from map
     */
    public void recycle() {
        // Must run on the main thread because it clears drawables from views; any other thread
        // gets CalledFromWrongThreadException.
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())
            throw new CalledFromWrongThreadException();
        // Each loop iterates over an array snapshot of its map; only entries holding a
        // DrawableProxy are recycled and detached, while pending String entries are just dropped
        // by clear().
        Object obj[] = mBkgMap.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Object value = ((Map.Entry) obj[i]).getValue();
            if (value instanceof DrawableProxy) {
                DrawableProxy rec = ((DrawableProxy) value);
                rec.recycle();
                View key = ((View) ((Map.Entry) obj[i]).getKey());
                key.setBackgroundDrawable(null);
            }
        }
        mBkgMap.clear();
        obj = mSrcMap.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Object value = ((Map.Entry) obj[i]).getValue();
            if (value instanceof DrawableProxy) {
                DrawableProxy rec = ((DrawableProxy) value);
                rec.recycle();
                Object key = ((Map.Entry) obj[i]).getKey();
                ((ImageView) key).setImageDrawable(null);
            }
        }
        mSrcMap.clear();
        // Progress drawables are not removed from their views here; only the pool handlers behind
        // TBDrawable entries are released.
        obj = mProgressMap.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Drawable value = (Drawable) ((Map.Entry) obj[i]).getValue();
            if (value != null && value instanceof TBDrawable) {
                ImagePool.instance().releaseImageHandler(((TBDrawable) value).getImageHandler());
            }
        }
        mProgressMap.clear();
        mScaleTypeMap.clear();
        // Leaves the final cache cleanup to the subclass once every map is empty.
        clearCache();
    }

    /**
     * set unreleased imageview's image to disk
     */
    public void flushImg2Cache() {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())
            throw new CalledFromWrongThreadException();
        // Writes the images of bound views through DrawableProxy.flushImg2Cache without clearing
        // any map, so the bindings stay in place.
        Object obj[] = mBkgMap.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Object value = ((Map.Entry) obj[i]).getValue();
            if (value instanceof DrawableProxy) {
                ((DrawableProxy) value).flushImg2Cache();
            }
        }
        obj = mSrcMap.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Object value = ((Map.Entry) obj[i]).getValue();
            if (value instanceof DrawableProxy) {
                ((DrawableProxy) value).flushImg2Cache();
            }
        }
    }

    /**
     * call this function if you want to make sure there is no background threads running
     */
    public abstract void destroy();

    protected void onImageDownloaded(final String url, int index) {
        TaoLog.Logd("ImageBinder", "image download:" + url);
        // Builds a drawable only if some view still waits on this url; a view rebound to another
        // url in the meantime no longer holds it as a value.
        if (mBkgMap.containsValue(url) || mSrcMap.containsValue(url)) {

            Message msg = Message.obtain();
            msg.what = UPDATE_IMG;
            // The drawable is fetched on the calling thread and travels in msg.obj; it may be
            // null, and handleMessage then skips the binding.
            msg.obj = getDrawableInner(url);
            // With a delay, later downloads wait longer: mDelayTime 200 and index 3 post the
            // message after 600 ms.
            if (mDelayTime != 0) {
                mMainHandler.sendMessageDelayed(msg, mDelayTime * index);
            } else {
                mMainHandler.sendMessage(msg);
            }
        }
    };
    
    protected void onImageProgress(final String url, int bytesRead, int totalBytes) {
        if (isShowProgress()) {
            TaoLog.Logd("ImageBinder", "image onProgress:" + bytesRead + "/" + totalBytes);
            if (mBkgMap.containsValue(url) || mSrcMap.containsValue(url)) {

                Message msg = Message.obtain();
                msg.what = UPDATE_PROGRESS;
                // Integer arithmetic rounds down to a multiple of ten: 37 of 100 bytes gives 370 /
                // 100 = 3, then 3 * 10 = 30.
                int degrees = bytesRead * 10 / totalBytes * 10;
                msg.obj = getPercentImage(degrees, url);
                msg.getData().putString("url", url);
                // getPercentImage returns null when no ProgressImageMaker is set, and then nothing
                // is posted.
                if(msg.obj !=null){
                    mMainHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Called from handleMessage on the main thread; walks a snapshot of map, binds a drawable to
     * each view waiting on url, and replaces that view's pending url with the proxy.
     */
    private void bindImg(Map map, final String url, final boolean isBackground,
            DrawableProxy drawableProxy) {

        Object obj[] = map.entrySet().toArray();
        for (int i = 0; i < obj.length; i++) {
            Object value = ((Map.Entry) obj[i]).getValue();
            if (value instanceof String && url.equals(value)) {// find out waiting
                                                               // view
                DrawableProxy drawableInner = null;
                // A passed proxy serves one view only, so the first match consumes it and every
                // further view waiting on the same url gets a fresh proxy from getDrawableInner.
                if (drawableProxy != null) {
                    drawableInner = drawableProxy;
                    drawableProxy = null;
                } else {
                    drawableInner = getDrawableInner(url);
                }
                if (drawableInner != null) {
                    View view = (View) ((Map.Entry) obj[i]).getKey();

                    // clear progress resource
                    Drawable progress = mProgressMap.get(view);
                    // Once the real image is here the view's progress image is no longer needed,
                    // so its pool handler is released.
                    if (progress != null && progress instanceof TBDrawable) {
                        ImagePool.instance().releaseImageHandler(
                                ((TBDrawable) progress).getImageHandler());
                        mProgressMap.remove(view);
                    }

                    boolean andled = false;
                    if (mImageBinderListener != null) { // add bind listener
                        andled = mImageBinderListener.onImageBind(url, isBackground,
                                (Drawable) drawableInner.getRealDrawable(), view);
                    }

                    // A listener that returns true takes over the binding, and the view leaves the
                    // map so the binder keeps no reference to it.
                    if (andled) {
                        map.remove(view);
                    } else {
                        if (isBackground) {
                            view.setBackgroundDrawable(drawableInner);
                        }else if(view instanceof ImageView){
                            ImageView image = (ImageView) view;
                            // Restores the scale type that setDrawable saved before the progress
                            // image changed it.
                            if(mScaleTypeMap.get(view) !=null){
                                image.setScaleType(mScaleTypeMap.get(view));
                            }
                            image.setImageDrawable(drawableInner);
                        }
                        if (mAnimId != 0) {
                            view.startAnimation(AnimationUtils.loadAnimation(mContext, mAnimId));
                            TaoLog.Logd("ImageBinder", "animation:" + view.toString());
                        }
                        // Linking the proxy to the view lets handleMessage see that it was used,
                        // and storing it marks the entry as bound so a later setDrawable with the
                        // same url returns early.
                        drawableInner.setBindedView(view);
                        map.put(view, drawableInner);
                        TaoLog.Logd("ImageBinder", "image download and bind:" + url);
                    }
                }
            }
        }
    }

    /**
     * UPDATE_IMG binds the downloaded proxy to waiting backgrounds first and then to waiting image
     * sources; UPDATE_PROGRESS shows the progress drawable on both kinds of waiting views.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean isDone = false;
        if (msg.what == UPDATE_IMG) {
            DrawableProxy drawableProxy = (DrawableProxy) msg.obj;
            if (drawableProxy != null) {
                bindImg(mBkgMap, drawableProxy.getUrl(), true, drawableProxy);
                if (drawableProxy.getBindedView() == null) {// in case
                                                            // bk and src
                                                            // bind
                                                            // images
                                                            // to
                                                            // same
                                                            // view
                    bindImg(mSrcMap, drawableProxy.getUrl(), false, drawableProxy);
                } else {
                    // The proxy already belongs to a background view, so bindImg fetches its own
                    // proxies for any image sources waiting on the same url.
                    bindImg(mSrcMap, drawableProxy.getUrl(), false, null);
                }
                // A proxy that no view took is recycled here rather than left held.
                if (drawableProxy.getBindedView() == null)// haven't been set
                    drawableProxy.recycle();
            }
            isDone = true;
        } else if (msg.what == UPDATE_PROGRESS) {
            String url = msg.getData().getString("url");
            Drawable so = (Drawable) msg.obj;
            bindProgressImg(mBkgMap, url, true, so);
            bindProgressImg(mSrcMap, url, false, so);
            isDone = true;
        }
        return isDone;
    }

    /**
     * For each view waiting on url, records the new progress drawable and releases the previous
     * TBDrawable's handler, then shows it unless the listener reports it did so itself.
     */
    private void bindProgressImg(Map map, final String url, final boolean isBackground,
            Drawable drawable) {
        if (drawable != null) {
            Object obj[] = map.entrySet().toArray();
            for (int i = 0; i < obj.length; i++) {
                Object value = ((Map.Entry) obj[i]).getValue();
                if (value instanceof String && url.equals(value)) {// find out waiting
                                                                   // resource
                    View view = (View) ((Map.Entry) obj[i]).getKey();

                    Drawable progress = mProgressMap.get(view);
                    if (progress != null && progress instanceof TBDrawable) {
                        ImagePool.instance().releaseImageHandler(
                                ((TBDrawable) progress).getImageHandler());
                    }
                    mProgressMap.put(view, drawable);

                    boolean andled = false;
                    if (mImageBinderListener != null) { // add bind listener
                        andled = mImageBinderListener.onProgressBind(url, drawable, view);
                    }

                    // An ImageView receives the progress drawable as its source with
                    // mProgressScaleType, even when it waits in mBkgMap; any other view receives
                    // it as background.
                    if (!andled) {
                        if (view instanceof ImageView) {
                            ((ImageView) view).setScaleType(mProgressScaleType);
                            ((ImageView) view).setImageDrawable(drawable);
                        } else {
                            view.setBackgroundDrawable(drawable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Memory-only lookup that lets setDrawable bind at once; a null result leads to a download.
     */
    private DrawableProxy getDrawableInMemInner(final String url) {
        DrawableProxy dp = null;
        Drawable d = getDrawableInMem(url);
        if (d != null) {
            dp = DrawableProxy.obtain(d, url, this);
        }
        return dp;
    }

    /**
     * Full lookup through the subclass's getDrawable, wrapped in a DrawableProxy tied to this
     * binder; null when the subclass returns no drawable.
     */
    private DrawableProxy getDrawableInner(final String url) {
        DrawableProxy dp = null;
        Drawable d = getDrawable(url);
        if (d != null) {
            dp = DrawableProxy.obtain(d, url, this);
        }
        return dp;
    }
    
    /**
     * Returns true when the view is settled without a download (in-memory hit, same url already
     * bound, or null url) and false while an image is pending.
     */
    private boolean setDrawable(String url, View view, Map map, boolean isBackground) {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())
            throw new CalledFromWrongThreadException();
        boolean isDone = false;
        // The view's previous entry decides what to undo: a bound proxy for another url, or a
        // recycled one, is detached and recycled, and a pending download for another url is
        // cancelled.
        Object res = map.get(view);
        if (res != null) {
            if (res instanceof DrawableProxy) {// drawable has been set
                // Same url with a live proxy means the image is already shown, as when a list row
                // is rebound to the same item, so nothing changes.
                if (url == null || !url.equals(((DrawableProxy) res).getUrl())
                        || ((DrawableProxy) res).isRecycled()) {
                    if (isBackground) {
                        view.setBackgroundDrawable(null);
                    } else {
                        ((ImageView) view).setImageDrawable(null);
                    }
                    ((DrawableProxy) res).recycle();
                } else {
                    TaoLog.Logi("ImageBinder", "rebind and loaded:" + url);
                    return true;
                }
            } else {// drawable is still being downloaded and hasn't been set to view
                // Same url still downloading: the pending entry stays and the call reports not
                // done.
                if (res.equals(url)) {
                    TaoLog.Logi("ImageBinder", "rebind and loading:" + url);
                    return false;
                } else {
                    cancelDownload((String) res);
                }
            }
        }
        // A null url leaves the view with no image from this binder; any earlier proxy was already
        // detached above.
        if (url == null) {
            TaoLog.Logi("ImageBinder", "url is null error");
            isDone = true;
            map.remove(view);
        } else {

            boolean andled = false;
            DrawableProxy dr = getDrawableInMemInner(url);
            // The proxy is linked to the view before the listener runs, and it goes into the map
            // even when the listener handled the binding, unlike bindImg, which removes the view
            // in that case.
            if (dr != null) {
                dr.setBindedView(view);
                if (mImageBinderListener != null) {
                    andled = mImageBinderListener.onImageBind(url, isBackground,
                            (Drawable) dr.getRealDrawable(), view);
                }
                if (!andled) {
                    TaoLog.Logd("ImageBinder", "done:" + url);
                    if (isBackground) {
                        view.setBackgroundDrawable(dr);
                    } else {
                        ((ImageView) view).setImageDrawable(dr);
                    }
                }
                map.put(view, dr);
                TaoLog.Logd("ImageBinder", "image binded:" + url);
                isDone = true;
            } else {
                TaoLog.Logd("ImageBinder", "image to be downloaded:" + url);
                // A progress image is shown only when progress is enabled and a maker is set, and
                // its first frame is requested at 0 percent.
                if (isShowProgress() && mPercentImageMaker != null) {
                    if (!isBackground && view instanceof ImageView) {
                        // The current scale type is saved before the progress image replaces it,
                        // so bindImg can restore it.
                        mScaleTypeMap.put(view, ((ImageView) view).getScaleType());
                    }
                    Drawable so = mPercentImageMaker.getProgressImage(0, url);
                    if (so != null) {

                        if (mImageBinderListener != null) { // add bind listener
                            andled = mImageBinderListener.onProgressBind(url, so, view);
                        }

                        if (!andled) {
                            if (isBackground) {
                                view.setBackgroundDrawable(so);
                            } else {
                                ((ImageView) view).setScaleType(mProgressScaleType);
                                ((ImageView) view).setImageDrawable(so);
                            }
                        }
                        // Putting the same drawable again keeps it; replacing it with a different
                        // one releases the old TBDrawable's pool handler.
                        Drawable oldProgress = mProgressMap.put(view, so);
                        if (oldProgress != null && oldProgress != so && oldProgress instanceof TBDrawable) {
                            ImagePool.instance().releaseImageHandler(
                                    ((TBDrawable) oldProgress).getImageHandler());
                        }
                    }
                }
                // Storing the url marks the view as waiting, which onImageDownloaded and bindImg
                // rely on, before the subclass starts the download.
                map.put(view, url);
                downloadImg(url);
            }
        }
        return isDone;
    }
    
    
    

    /**
     * true if show progress
     * 
     * @param show
     */
    public void showProgress(boolean show) {
        mShowProgress = show;
    }

    public boolean isShowProgress() {
        return mShowProgress;
    }

    /**
     * Returns null when no maker is set, which stops onImageProgress from posting.
     */
    private Drawable getPercentImage(int progress, String url) {
        if (mPercentImageMaker != null) {
            return mPercentImageMaker.getProgressImage(progress, url);
        }
        return null;
    }

    public void setProgressImageMaker(ProgressImageMaker maker) {
        mPercentImageMaker = maker;
    }

    public void setProgressScaleType(ImageView.ScaleType progressScaleType) {
        mProgressScaleType = progressScaleType;
    }

    public void setImageBinderListener(ImageBinderListener listener) {
        mImageBinderListener = listener;
    }
    
    /**
     * getDrawableInMem serves the immediate bind in setDrawable and getDrawable the bind after a
     * download; downloadImg is called on each setDrawable miss and cancelDownload when a view
     * switches to another url while its download is pending.
     */
    protected abstract Drawable getDrawableInMem(String url); 
    protected abstract Drawable getDrawable(String url); 
    /** call on main thread */
    protected abstract void releaseDrawable(Drawable t);
    protected abstract void downloadImg(String url); 
    /** call on main thread */
    protected abstract void cancelDownload(String url); 
    protected abstract void clearCache();
}
