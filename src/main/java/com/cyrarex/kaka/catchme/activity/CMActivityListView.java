/*
 * Adds paged loading to a list view: a footer sits below the rows, and a scroll listener asks the
 * registered load listener for more rows when the end of the list comes into view. A request needs
 * mHasMore true, mIsLoading false and a listener set, and it sets mIsLoading to true. The owner
 * then has to call setLoading(false), and setHasMore or setNoMoreResult, when results arrive, or
 * no further request fires. Every constructor runs init, so the footer is added before any adapter
 * can be set.
 */
package com.cyrarex.kaka.catchme.activity;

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

public class CMActivityListView extends ListView {
	public ListLoadListener mLoadListener;
	protected boolean mHasMore;
	protected boolean mIsLoading;
	protected boolean mNoMoreResult;
	
	private View mLoadMoreView;
	
	public CMActivityListView(Context context) {
		super(context);
		
		init();
	}
	
	public CMActivityListView(Context context, AttributeSet attrs) {
		super(context, attrs);

        init();
	}
	
	public CMActivityListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        init();
	}
	
	/**
	 * ListView wraps its adapter once a footer exists, so this count includes the footer row; it
	 * is 0 while no adapter is set.
	 */
	public int getListCount() {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        
        return count;
    }

	public void init() {
		mHasMore = false;
		mNoMoreResult = false;
		mIsLoading = false;
		setScrollingCacheEnabled(true);
		setScrollbarFadingEnabled(true);
        
		setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int CurrentScrollState) {}
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TaoLog.Logd("cm_activity_dal_helper", "onScroll");
                boolean isLoadingData =  false;
                
                // Number in adapter
                int count = getListCount();
				TaoLog.Logd("cm_activity_dal_helper", "<<<<<count: " + String.valueOf(count) + "; firstVisibleItem: " + String.valueOf(firstVisibleItem) + "; visibleItemCount: " + String.valueOf(visibleItemCount));
				if(mLoadListener == null)
				{
					TaoLog.Logd("cm_activity","load listener null");
				}
                // Fires when the visible window reaches the last item, footer included: with 10
                // rows plus the footer, count is 11, and a first visible item of 5 with 6 visible
                // gives 11. onScroll runs on every scroll step, so mIsLoading is what blocks
                // repeat requests.
                if (firstVisibleItem + visibleItemCount == count
                    && !mIsLoading && mHasMore
                    && mLoadListener != null) {
                    TaoLog.Logd("cm_activity_dal_helper", ">>>>>count: " + String.valueOf(count) + "; firstVisibleItem: " + String.valueOf(firstVisibleItem) + "; visibleItemCount: " + String.valueOf(visibleItemCount));
                    mLoadListener.loadMoreResult();
            		showLoadMoreView(true);
            		
                    isLoadingData = true;
                }
                
                // The flag is set after loadMoreResult returns, so if a listener calls
                // setLoading(false) inside loadMoreResult, that call is overwritten here.
                if (isLoadingData) {
                    mIsLoading = true;
                }
            }
		});
		
		setupListFooter();
	}
	
	/**
	 * Show "loading" or "load more"
	 */
	public void showLoadMoreView(boolean bShow) {
		// Relies on mLoadMoreView, which setupListFooter creates during construction.
		if (bShow) {
			mLoadMoreView.setVisibility(View.VISIBLE);
		} else {
			mLoadMoreView.setVisibility(View.GONE);
		}
	}
	
	public void setupListFooter() {
    	// The footer is inflated without a parent and added with no data and as not selectable, so
    	// it cannot be chosen as a list item.
    	mLoadMoreView = LayoutInflater.from(getContext()).inflate(R.layout.load_more, null);
    	mLoadMoreView.setVisibility(View.VISIBLE);
        addFooterView(mLoadMoreView, null, false);
    }
	
	public void addListLoadListener(ListLoadListener loadListLoadListener) {
		mLoadListener = loadListLoadListener;
	}
	/**
	 * Only makes the footer visible; passing false leaves its visibility as it was.
	 */
	public void setHasMore(boolean value)
	{
		mHasMore = value;
		if(value)
		{
			mLoadMoreView.setVisibility(View.VISIBLE);
		}
	}
	public void setLoading(boolean value)
	{
		mIsLoading = value;
	}
	/**
	 * Hides the footer when true; the scroll check does not read mNoMoreResult, so only mHasMore
	 * stops new requests.
	 */
	public void setNoMoreResult(boolean value)
	{
		mNoMoreResult = value;
		if(value)
		{
			mLoadMoreView.setVisibility(View.GONE);
		}
			
	}
}
