package com.cyrarex.kaka.catchme.museum.notification;

import android.content.Context;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.ListLoadListener;

/**
 * ListView that asks its ListLoadListener for more rows when scrolled to the bottom. A footer view
 * shows while loading.
 */
public class CMMuseumNotificationCenterListView extends ListView {

	private View mLoadMoreView;
	public ListLoadListener mLoadListener;
	protected boolean mHasMore;
	protected boolean mIsLoading;
	protected boolean mNoMoreResult;
	
	public CMMuseumNotificationCenterListView(Context context) {
		super(context);
		init();
	}
	
	public CMMuseumNotificationCenterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public CMMuseumNotificationCenterListView(Context context, AttributeSet attrs,
			int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	

	/**
	 * Returns 0 with no adapter. With a footer added, getAdapter wraps the adapter, so the count
	 * includes the footer row.
	 */
	public int getListCount(){
		int iRet = 0;
		ListAdapter adapter = getAdapter();
		if(null != adapter){
			iRet = adapter.getCount();
		}
		
		return iRet;
	}
	public void init(){
		mHasMore = false;
		mNoMoreResult = false;
		mIsLoading = false;
		setScrollingCacheEnabled(true);
		setScrollbarFadingEnabled(true);
		setOnScrollListener(new OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				TaoLog.Logd("cm_museum_notification_listview", "onScroll");	

				int count = getListCount();
				
				TaoLog.Logd("cm_museum_notification_listview", "<<<<<count: " + String.valueOf(count) +
						"; firstVisibleItem: " + String.valueOf(firstVisibleItem) + 
						"; visibleItemCount: " + String.valueOf(visibleItemCount));

				if (mLoadListener == null) {
					TaoLog.Logd("cm_activity", "load listener null");
				}
				// 在用户滑动到最底端时才出发载入更多工作
				if((firstVisibleItem+visibleItemCount) == count && !mIsLoading && mHasMore && 
						null != mLoadListener){
					TaoLog.Logd("cm_museum_notification_listview", ">>>>>count: " + String.valueOf(count) +
							"; firstVisibleItem: " + String.valueOf(firstVisibleItem) + 
							"; visibleItemCount: " + String.valueOf(visibleItemCount));	
					// This fires only when the last row is visible, no load is running and more
					// rows exist. mIsLoading blocks repeat calls from further scroll events until
					// setLoading(false).
					mLoadListener.loadMoreResult();
					showLoadMoreView(true);
					mIsLoading = true;
				}
			}
		});
		
		// The footer must be created here, or showLoadMoreView and setNoMoreResult would
		// dereference a null view.
		setupListFooter();
	}
	
	public void showLoadMoreView(boolean bShow){
		if(bShow){
			mLoadMoreView.setVisibility(View.VISIBLE);
		}else{
			mLoadMoreView.setVisibility(View.GONE);
		}
	}
	
	public void setupListFooter(){
		LayoutInflater inflater = LayoutInflater.from(getContext());
        mLoadMoreView = inflater.inflate(R.layout.load_more, null);
        mLoadMoreView.setVisibility(View.VISIBLE);
        // The footer is added as not selectable, with no data.
        addFooterView(mLoadMoreView, null, false);
	}
	
	public void addListLoadListener(ListLoadListener listLoadListener){
		mLoadListener = listLoadListener;
	}
	
	public void setHasMore(boolean bHasMore){
		mHasMore = bHasMore;
	}
	public void setLoading(boolean bLoading){
		mIsLoading = bLoading;
	}
	/**
	 * true hides the footer. false leaves its visibility unchanged.
	 */
	public void setNoMoreResult(boolean bNoMore){
		mNoMoreResult = bNoMore;
		if(mNoMoreResult){
			mLoadMoreView.setVisibility(View.GONE);
		}
	}

}
