/*
 * Keeps a bounded window of list pages for an adapter, loading each page on a background task and
 * applying the result on the main thread. Each request bumps a shared token, and an ItemDownloader
 * built with that token asks the ParameterBuilder for the request parameter and fetches it from
 * the DataSource. It then posts a PAGE_FINSH message carrying the token and the request kind.
 * handleMessage drops messages whose token is no longer current and dispatches to the origin,
 * next, previous or new-previous handler. That handler updates pageDataList and the flat dataList
 * together, evicts a page at the far end once pageCapacity pages are held, and notifies the
 * adapter and the StateListener.
 */
package android.taobao.datalogic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.taobao.apirequest.ApiResult;
import android.taobao.cache.Cache;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.CalledFromWrongThreadException;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;

import java.util.ArrayList;

public class ListDataLogic implements Handler.Callback {
	public static final int PAGE_NEXT = 0;
	public static final int PAGE_PRE = 1;
	public static final int PAGE_ORIGIN = 3;
	public static final int PAGE_GET_NEWPRE = 4;

	protected DataSource source;
	private ParameterBuilder paramBuilder;
	/**
	 * Pages currently in the window, in list order; dataList holds the concatenation of their data
	 * arrays in the same order, so every page add or evict must touch both lists.
	 */
	private ArrayList<PageDataObject> pageDataList;
	private ArrayList<ItemDataObject> dataList;
	private ListBaseAdapter adapter;
	private StateListener listener;
	private ImageBinder imageBinder;
	/**
	 * Maximum number of pages held before the page at the opposite end is evicted.
	 */
	private int pageCapacity = 50;
	/**
	 * False while a request is in flight; nextPage and prePage return without starting a task
	 * then, and isReachBegin/isReachEnd report false.
	 */
	private boolean pageFinsh = true;
	private boolean rechEnd = false;
	private boolean rechBegin = true;
	/**
	 * Message what value for a finished download; the request kind travels separately in arg2, so
	 * this value need not differ from the PAGE_* constants.
	 */
	private final int PAGE_FINSH = 1;
	/**
	 * Appended to "ListDataLogic" to form the persisted-cache key for the first page.
	 */
	private String cacheKey = " ";
	private SafeHandler mainThreadHandler;
	/**
	 * Number of items evicted from the front by forward paging; prepending pages reduces it again,
	 * clamped at zero.
	 */
	private int preCachedNum;
	private ApiResult mResult;

	public ListDataLogic(ListBaseAdapter adt, DataSource source,
			ParameterBuilder paramBuilder, ImageBinder imgBinder) {
		this.paramBuilder = paramBuilder;
		this.adapter = adt;
		this.source = source;
		this.imageBinder = imgBinder;
		dataList = new ArrayList<ItemDataObject>();
		mainThreadHandler = new SafeHandler(Looper.getMainLooper(), this);
		pageDataList = new ArrayList<PageDataObject>();
		if (this.adapter != null) {
			this.adapter.setDataList(dataList);
			this.adapter.setImgBinder(imgBinder);
		}
		preCachedNum = 0;
	}

	/**
	 * Incremented by clear and by every request; a download message whose arg1 differs from the
	 * current value is ignored, so a clear or newer request supersedes older tasks.
	 */
	private int token = 0;

	/**
	 * pageMode 2, 1 and 3 select the page, index and id-page builders; any other value leaves
	 * paramBuilder null because the delegated constructor is passed null.
	 */
	public ListDataLogic(ListBaseAdapter adt, DataSource source, int pageMode,
			ImageBinder imgBinder) {
		this(adt, source, null, imgBinder);
		if (2 == pageMode) {
			paramBuilder = new PageParamBuilder();
		} else if (1 == pageMode) {
			paramBuilder = new IndexParamBuilder();
		} else if (3 == pageMode) {
			paramBuilder = new IdPageParamBuilder();
		}
	}

	public void setCacheKey(String key) {
		cacheKey = key;
	}

	public ParameterBuilder getParameterBuilder() {
		return paramBuilder;
	}

	public ArrayList<PageDataObject> getPageDataList() {
		return pageDataList;
	}

	public int getMemItemCount() {
		return dataList.size();
	}

	public ImageBinder getImageBinder() {
		return imageBinder;
	}

	public StateListener getStateListener() {
		return listener;
	}

	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * The image binder is recycled before the swap, and the new adapter is given this object's
	 * dataList and image binder.
	 */
	public void setAdapter(ListBaseAdapter adapter) {
		if (this.imageBinder != null) {
			imageBinder.recycle();
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.setDataList(dataList);
			this.adapter.setImgBinder(imageBinder);
		} else {
			TaoLog.Logw("ListDataLogic", "set a null adapter？");
		}
	}

	public ListBaseAdapter getAdapter() {
		return adapter;
	}

	public int getPreCacheItemNum() {
		return preCachedNum;
	}

	public void setPageCapacity(int pageCapacity) {
		this.pageCapacity = pageCapacity;
	}

	public int getTotalNum() {
		return paramBuilder.getTotalNum();
	}

	/**
	 * Must run on the main looper's thread, since it mutates the lists the adapter reads;
	 * otherwise it throws CalledFromWrongThreadException.
	 */
	public void clear() {
		if (Thread.currentThread().getId() != Looper.getMainLooper().getThread()
				.getId()) {
			throw new CalledFromWrongThreadException();
		}
		preCachedNum = 0;
		rechEnd = false;
		rechBegin = true;
		this.pageFinsh = true;
		// 每做一次clear动作就会使token变化一次，因为clear动作会清除上次的任务
		++token;
		dataList.clear();
		pageDataList.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (imageBinder != null) {
			imageBinder.recycle();
		}
		this.paramBuilder.clearState();
		source.clearCache();
	}

	/**
	 * Unlike nextPage, this does not check pageFinsh; bumping the token makes any in-flight result
	 * stale, and the result is applied by _handlePageOrigin, which rebuilds the window.
	 */
	public void refresh() {
		this.pageFinsh = false;
		ItemDownloader cmd = new ItemDownloader(++token, PAGE_ORIGIN,
				source.getCacheType());
		SingleTask st = new SingleTask(cmd, 2);
		st.start();
		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * Also skips the pageFinsh check; the result goes through _handlePageRefreshNew and is fetched
	 * with the origin parameter.
	 */
	public void getNewPrePage() {
		this.pageFinsh = false;
		ItemDownloader cmd = new ItemDownloader(++token, PAGE_GET_NEWPRE,
				source.getCacheType());
		SingleTask st = new SingleTask(cmd, 3);
		st.start();
		if (listener != null) {
			listener.startReceive();
		}
	}

	public void flushImg2Cache() {
		if (imageBinder != null) {
			imageBinder.flushImg2Cache();
		}
	}

	/**
	 * When the end has been reached this only repeats loadFinish to the listener; while a request
	 * is in flight it does nothing.
	 */
	public void nextPage() {

		if (rechEnd || !this.pageFinsh) {
			if (rechEnd && listener != null) {
				this.listener.loadFinish();
			}
			return;
		}
		TaoLog.Logd("ListDataLogic", "nextPage start");
		this.pageFinsh = false;
		// firstData is true only when no page is held yet, which lets the downloader try the
		// persisted first-page cache.
		ItemDownloader cmd = new ItemDownloader(++token, PAGE_NEXT,
				source.getCacheType(), pageDataList.size() == 0);

		SingleTask st = new SingleTask(cmd, 2);
		st.start();

		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * Ignored at the beginning of the data or while a request is in flight.
	 */
	public void prePage() {
		if (rechBegin || !this.pageFinsh) {
			return;
		}
		TaoLog.Logd("ListDataLogic", "prePage start");
		this.pageFinsh = false;
		ItemDownloader cmd = new ItemDownloader(++token, PAGE_PRE,
				source.getCacheType());
		SingleTask st = new SingleTask(cmd, 2);
		st.start();
		if (listener != null) {
			listener.startReceive();
		}
	}

	/**
	 * Because this calls clear, it must also run on the main thread.
	 */
	public void setParam(Parameter param) {
		paramBuilder.setParam(param);
		clear();
	}

	public void setPageSize(int sz) {
		paramBuilder.setPageSize(sz);
	}

	public int getPageSize() {
		return paramBuilder.getPageSize();
	}

	public void pauseImgDl() {
		if (imageBinder != null) {
			imageBinder.pauseDownload();
		}
	}

	public void resumeImgDl() {
		if (imageBinder != null) {
			imageBinder.resumeDownload();
		}
	}

	public void destroy() {
		clear();
		if (adapter != null) {
			adapter.destroy();
		}
		if (imageBinder != null) {
			imageBinder.recycle();
			imageBinder.destroy();
			imageBinder = null;
		}
	}

	/**
	 * An out-of-range position is caught and yields null rather than throwing.
	 */
	public ItemDataObject getItem(int p) {
		try {
			return dataList.get(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int indexOf(Object obj) {
		try {
			return dataList.indexOf(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void removeMemItem(int p) {
		try {
			dataList.remove(p);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeMemItem(ItemDataObject itemData) {
		dataList.remove(itemData);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void addMemItem(int p, ItemDataObject itemData) {
		try {
			dataList.add(p, itemData);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the whole window and builder state before installing the page, so a reload never
	 * mixes with older pages. If the builder rejects the page, the window stays empty and only an
	 * error is reported.
	 */
	private boolean _handlePageOrigin(PageDataObject pageData, Message msg) {
		preCachedNum = 0;
		rechEnd = false;
		rechBegin = true;
		dataList.clear();
		pageDataList.clear();
		if (imageBinder != null) {
			imageBinder.recycle();
		}
		paramBuilder.clearState();
		source.clearCache();

		if (!paramBuilder.putLstPage(pageData)) {
			// error
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
			return true;
		}

		if (pageData != null && pageData.data != null) {
			pageDataList.add(pageData);
			for (int i = 0; i < pageData.data.length; ++i) {
				dataList.add(pageData.data[i]);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		pageFinsh = true;
		if (listener != null) {
			listener.dataReceived();
		}

		// rechBegin is only cleared here, never set; clear and the start of this method set it to
		// true.
		if (!paramBuilder.isRechBegin()) {
			TaoLog.Logd("ListDataLogic", "reach beginning");
			rechBegin = false;
		}
		if (paramBuilder.isFinish()) {
			TaoLog.Logd("ListDataLogic", "reach end");
			rechEnd = true;

			if (listener != null) {
				listener.loadFinish();
			}
		} else {
			rechEnd = false;
		}
		return true;
	}

	/**
	 * Appends a page. When the window is full it first evicts the front page and re-posts the same
	 * message so the append happens in a second pass.
	 */
	private boolean _handlePageNext(PageDataObject pageData, Message msg) {
		// dealedTime is nonzero on the re-posted pass, which keeps putLstPage from registering the
		// same page twice.
		if (pageData.dealedTime == 0 && !paramBuilder.putLstPage(pageData)) {
			// error
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
			return true;
		}

		// Example: capacity 50 with 20-item pages; the 51st page evicts the first page, removes
		// its 20 front items, adds 20 to preCachedNum, and asks the listener to shift the
		// selection by -20.
		if (pageDataList.size() >= pageCapacity) {
			TaoLog.Logd("ListDataLogic", "remove pre page");
			PageDataObject tmp = (PageDataObject) pageDataList.get(0);

			paramBuilder.removeFstPage(tmp);

			pageDataList.remove(0);
			for (int i = 0; i < tmp.data.length; ++i) {
				dataList.remove(0);
			}

			if(listener!=null){
				listener.needUpdateSelection(-tmp.data.length, 0, dataList.size()-1);
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}

			if (preCachedNum < 0) {
				preCachedNum = 0;
			}
			preCachedNum += tmp.data.length;

			pageData.dealedTime++;
			// The copy keeps arg1, so if a clear or new request bumps the token before it is
			// handled, the deferred append is dropped.
			Message msg1 = Message.obtain(msg);
			mainThreadHandler.sendMessage(msg1);
		} else {
			pageDataList.add(pageData);
			if (pageData != null && pageData.data != null) {
				for (int i = 0; i < pageData.data.length; ++i) {
					dataList.add(pageData.data[i]);
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			pageFinsh = true;
			if (listener != null) {
				listener.dataReceived();
			}

			if (!paramBuilder.isRechBegin()) {
				TaoLog.Logd("ListDataLogic", "reach beginning");
				rechBegin = false;
			}
			if (paramBuilder.isFinish()) {
				TaoLog.Logd("ListDataLogic", "reach end");
				rechEnd = true;

				if (listener != null) {
					listener.loadFinish();
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				rechEnd = false;
			}
		}
		return true;
	}

	/**
	 * Prepends a page, evicting the last page first when the window is full, and reduces
	 * preCachedNum by the page's item count.
	 */
	private boolean _handlePagePrev(PageDataObject pageData, Message msg) {
		if (!paramBuilder.putFstPage(pageData)) {
			// error
			pageFinsh = true;
			if (listener != null) {
				listener.error(pageData.errorCode, pageData.errStr);
			}
			return true;
		}
		if (pageDataList.size() >= pageCapacity) {
			PageDataObject tmp = (PageDataObject) pageDataList.get(pageDataList
					.size() - 1);

			paramBuilder.removeLstPage(tmp);

			pageDataList.remove(pageDataList.size() - 1);
			for (int i = 0; i < tmp.data.length; ++i) {
				dataList.remove(dataList.size() - 1);
			}
		}
		pageDataList.add(0, pageData);
		// Items are inserted at index 0 from last to first, so page [a,b,c] ends up as a,b,c ahead
		// of the existing items.
		for (int i = 0; i < pageData.data.length; ++i) {
			dataList.add(0, pageData.data[pageData.data.length - i - 1]);
		}

		// Example: preCachedNum 10 and a 20-item page give -10, which is clamped to 0.
		preCachedNum -= pageData.data.length;
		if (preCachedNum < 0) {
			preCachedNum = 0;
		}

		if(listener!=null){
			listener.needUpdateSelection(pageData.data.length, 1, pageData.data.length);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		pageFinsh = true;
		if (listener != null) {
			listener.dataReceived();
		}

		if (paramBuilder.isRechBegin()) {
			TaoLog.Logd("ListDataLogic", "reach beginning");
			rechBegin = true;
		} else {
			rechBegin = false;
		}
		if (!paramBuilder.isFinish()) {
			rechEnd = false;
		}
		return true;
	}

	/**
	 * 处理新的prePage数据 这个一个从空页面 获取新的prePage
	 * */
	private boolean _handlePageRefreshNew(PageDataObject pageData, Message msg) {
		rechEnd = false;

		if (pageData != null && pageData.data != null) {
			// A page with at least pageSize items replaces the whole window and clears the builder
			// state; a shorter page is simply prepended to the existing pages.
			if (pageData.data.length >= paramBuilder.pageSize) {
				preCachedNum = 0;
				rechEnd = false;
				pageDataList.clear();
				dataList.clear();
				if (imageBinder != null) {
					imageBinder.recycle();
				}
				paramBuilder.clearState();
			}
			pageDataList.add(0, pageData);
		}

		// The new page is already counted in pageDataList here, so eviction of the last page
		// happens one page earlier than in the other handlers.
		if (pageDataList.size() >= pageCapacity) {
			PageDataObject tmp = (PageDataObject) pageDataList.get(pageDataList
					.size() - 1);

			paramBuilder.removeLstPage(tmp);

			pageDataList.remove(pageDataList.size() - 1);
			for (int i = 0; i < tmp.data.length; ++i) {
				dataList.remove(dataList.size() - 1);
			}
		}

		if (pageData != null && pageData.data != null && pageData.data.length > 0) {
			for (int i = pageData.data.length - 1; i >= 0; --i) {
				dataList.add(0, pageData.data[i]);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		pageFinsh = true;
		if (listener != null) {
			listener.dataReceived();
		}

		if (!paramBuilder.isRechBegin()) {
			TaoLog.Logd("ListDataLogic", "reach beginning");
			rechBegin = false;
		}
		if (paramBuilder.isFinish()) {
			TaoLog.Logd("ListDataLogic", "reach end");
			rechEnd = true;

			if (listener != null) {
				listener.loadFinish();
			}
		} else {
			rechEnd = false;
		}

		return true;
	}

	/**
	 * Runs on the main thread through mainThreadHandler. It returns true on the early-exit paths
	 * and false once a page handler has run.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handleSuccess = true;
		switch (msg.what) {
		case PAGE_FINSH:
			// A stale task's message is discarded without touching pageFinsh, so the current
			// request stays marked in flight.
			if (msg.arg1 != token) {// old
				TaoLog.Logd("ListDataLogic", "valid token");
				return handleSuccess;
			}
			PageDataObject pageData = (PageDataObject) msg.obj;
			pageFinsh = true;
			// A null page is reported as error code "-2", "timeout".
			if (pageData == null) {
				if (listener != null) {
					listener.error(String.valueOf(-2),
							"timeout");
				}
				return handleSuccess;
			}

			if(!pageData.isSuccess()){
				if(listener==null){
					return handleSuccess;
				}
				listener.error(pageData.errorCode, pageData.errStr);
				return handleSuccess;
			}
			
			// Empty next/previous results only report completion and leave the window and rechEnd
			// unchanged; origin and new-previous results still go to their handlers so the window
			// is reset or prepended.
			if (pageData.data == null || pageData.totalnum == 0) {
				if (msg.arg2 == PAGE_GET_NEWPRE || msg.arg2 == PAGE_ORIGIN) {
					// do nothing ,进入之前的方法。
				} else {
					if (listener != null) {
						listener.dataReceived();
						listener.loadFinish();
					}
					return handleSuccess;
				}
			}
			if (msg.arg2 == PAGE_PRE) {
				_handlePagePrev(pageData, msg);
			} else if (msg.arg2 == PAGE_NEXT) {
				_handlePageNext(pageData, msg);
			} else if (msg.arg2 == PAGE_GET_NEWPRE) {
				_handlePageRefreshNew(pageData, msg);
			} else {
				_handlePageOrigin(pageData, msg);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Background task for one request; its token and kind are fixed at creation, except that the
	 * kind may switch to PAGE_ORIGIN after a persisted first page is posted.
	 */
	class ItemDownloader implements Runnable {
		private int taskToken;
		private int loadNextPage;// 0=下一页，1=上一页，3=从0页开始，4=获取新的prePage
		private int cacheType;
		private boolean firstData = false; // 读取第一页

		public ItemDownloader(int token, int page, int cacheType,
				boolean firstData) {
			this.taskToken = token;
			this.loadNextPage = page;
			this.cacheType = cacheType;
			this.firstData = firstData;
		}

		public ItemDownloader(int token, int page, int cacheType) {
			this(token, page, cacheType, false);

		}

		/**
		 * Called on the worker thread. Under the outer instance's lock it compacts the page and
		 * picks the page that the main thread will evict; it posts the result, then hands that
		 * evicted page to the data source outside the lock.
		 */
		private void _dealPageData(PageDataObject pageData, Parameter param) {
			PageDataObject needCachedPageData = null;
			Parameter needCachedPageParam = null;
			synchronized (ListDataLogic.this) {
				// Null items are dropped, e.g. [a, null, b] becomes [a, b], so the handlers can
				// use data.length as the item count.
				if (taskToken == token && pageData != null && pageData.data != null) {
					TaoLog.Logd("ListDataLogic", "ItemDownloader getData success");
					ArrayList<ItemDataObject> arr = new ArrayList<ItemDataObject>(
							pageData.data.length);
					for (ItemDataObject f : pageData.data) {
						if (f != null) {
							arr.add(f);
						}
					}
					pageData.data = arr.toArray(new ItemDataObject[arr.size()]);
					pageData.dealedTime = 0;
					// Forward paging evicts the first page with the first-page parameter; any
					// other kind evicts the last page with the last-page parameter.
					if (pageDataList.size() >= pageCapacity) {
						TaoLog.Logd("ListDataLogic", "ItemDownloader need to cache");

						if (loadNextPage == PAGE_NEXT) {
							needCachedPageData = (PageDataObject) pageDataList
									.get(0);
							needCachedPageParam = paramBuilder
									.getFstPageParam();
						} else {
							needCachedPageData = (PageDataObject) pageDataList
									.get(pageDataList.size() - 1);
							needCachedPageParam = paramBuilder
									.getLstPageParam();
						}
					}
				}
			}
			// Posted even when the token is stale; handleMessage discards it there.
			Message msg = Message.obtain();
			msg.what = PAGE_FINSH;
			msg.obj = pageData;
			msg.arg1 = taskToken;
			msg.arg2 = loadNextPage;
			mainThreadHandler.sendMessage(msg);
			// isCached keeps a page from being written to the source more than once across
			// evictions.
			if (needCachedPageData != null && needCachedPageParam != null
					&& !needCachedPageData.isCached) {
				needCachedPageData.isCached = true;
				source.putCacheData(needCachedPageParam, needCachedPageData);
			}
		}

		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Parameter param;
			PageDataObject pageData = null;
			// Origin and new-previous requests both use the origin parameter.
			if (loadNextPage == PAGE_NEXT) {
				param = paramBuilder.getNxtPageParam();
			} else if (loadNextPage == PAGE_PRE) {
				param = paramBuilder.getPrePageParam();
			} else {
				param = paramBuilder.getOriginPageParam();
			}
			// 首页先读持久化缓存，再取数据，最后刷新持久化缓存
			int policy = source.getCachePolicyFlag();
			// Flag 0x40 from the source, together with firstData, enables the persisted first-page
			// path: post the cached page, post the live page, then fetch again and persist that
			// result.
			boolean dealingFirstCache = ((policy & 0x40) != 0)
					&& firstData;
			if (dealingFirstCache) {
				try {
					pageData = (PageDataObject) Cache
							.getPersistedCache("ListDataLogic" + cacheKey);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if (pageData != null) {
					// The cached page is posted with the same token as the live result that
					// follows; the live one is posted as a full reload so it replaces the cached page.
					_dealPageData(pageData, param);
					loadNextPage = PAGE_ORIGIN;
				}
			}
			pageData = (PageDataObject) source.getData(param);
			if (pageData != null) {
				mResult = pageData.result;
			}
			_dealPageData(pageData, param);
			// Only results with errorCode "SUCCESS", case-insensitive, are persisted; a null page
			// or any other code leaves the stored page unchanged.
			if (dealingFirstCache) {
				pageData = (PageDataObject) source.getData(param);
				if (pageData != null
						&& "SUCCESS".equalsIgnoreCase(pageData.errorCode)) {
					pageData.isCached = true;
					Cache.putPersistedCache("ListDataLogic" + cacheKey, pageData);
				}
			}
		}
	}

	/**
	 * Both checks require no request in flight, so they read false while loading.
	 */
	public boolean isReachBegin() {
		return rechBegin && pageFinsh;
	}

	public boolean isReachEnd() {
		return rechEnd && pageFinsh;
	}

	public DataSource getSource() {
		return source;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}
	
	public ApiResult getApiResult() {
		return mResult;
	}

}
