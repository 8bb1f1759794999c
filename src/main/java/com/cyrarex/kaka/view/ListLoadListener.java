package com.cyrarex.kaka.view;

/**
 * Callback for list views that load more items on demand.
 */
public interface ListLoadListener {
	/**
	 * 当LoadMore View 可视后的回调方法
	 */
	void loadMoreResult();
}
