/*
 * Abstract base for paging strategies. It holds the configurable request keys, the page size, the
 * end-of-list flags and the shared Parameter that subclasses fill in. Subclasses implement the
 * moves of the page window (put and remove at either end) and the building of parameters for the
 * next, previous, first, last and origin pages. Callers read the flags through isFinish and
 * isRechBegin.
 */
package android.taobao.datalogic;

/**
 * 封装自己的Parameters、清除参数标记（段解决有些有用户点击动作的时候isFinished的状态）、设置自己的pageSize、和自己的特殊约定的key值
 */
public abstract class ParameterBuilder{
	
	public static final int PAGEMODE_INDEX = 1;
	public static final int PAGEMODE_NUM = 2;
	public static final int PAGEMODE_IDNUM = 3;
    public static final String PAGE = "page"; 
    public static final String PAGEEX = "timestamp"; 
    public static final String PAGE_SIZE = "n";
    public static final String NEXTINDEX = "nextIndex";
	public static final String ID = "id";
	//翻页的Key
	protected String mPageKey = PAGE;
	
	protected String mPageKeyEx = PAGEEX;
	
	protected String mPageSizeKey = PAGE_SIZE;
	
	protected String mNextIndexKey = NEXTINDEX;
	
	protected String mIDKey = ID;
	
	/**
	 * Set by subclasses after each window change. getNxtPageParam in PageParamBuilder returns null
	 * while this is true.
	 */
	protected boolean isFinished = false;////是否拉到最后一页
	
	/**
	 * A value of 0 makes PageParamBuilder skip the page-count step.
	 */
	protected int pageSize = 10;//每页的大小，
	
	protected boolean isBeginning = true;//是否是第一页
	
	protected abstract Parameter getPrePageParam();
	
	protected abstract Parameter getNxtPageParam();
	
	protected abstract Parameter getFstPageParam();
	
	protected abstract Parameter getLstPageParam();
	
	protected abstract Parameter getOriginPageParam();
	
	public String getPageKey()
	{
		return mPageKey;
	}
	
	public void setPageKey(String key)
	{
		mPageKey = key;
	}
	public String getPageSizeKey()
	{
		return mPageSizeKey;
	}
	
	public void setPageSizeKey(String key)
	{
		mPageSizeKey = key;
	}
	
	public String getNextIndexKey()
	{
		return mNextIndexKey;
	}
	
	public void setNextIndexKey(String key)
	{
		mNextIndexKey = key;
	}
	
	public String getIDKey()
	{
		return mIDKey;
	}
	
	public String getmPageKeyEx() {
		return mPageKeyEx;
	}



	public void setmPageKeyEx(String mpagekeyex) {
		this.mPageKeyEx = mpagekeyex;
	}



	public void setIDKey(String key)
	{
		mIDKey = key;
	}
	
	protected int totalNum = 0;//数据的总数量
	protected abstract boolean putLstPage (PageDataObject pageInfo);
	
	protected abstract boolean removeLstPage(PageDataObject pageInfo);
	
	protected abstract boolean putFstPage(PageDataObject pageInfo);
	
	protected abstract boolean removeFstPage(PageDataObject pageInfo);
	
	/**
	 * Does nothing here; subclasses may override it to react when page data arrives.
	 */
	public void onPageDataFinsh(PageDataObject pageInfo,int orientation){};
	
	protected abstract void clearState();
	
	public int getTotalNum()
	{
		return totalNum;
	}
	
	protected boolean isFinish(){
		return isFinished;
	}
	
	protected boolean isRechBegin(){
		return isBeginning;
	}
	
	/**
	 * Filled and returned by the get*PageParam methods. In PageParamBuilder, they return null
	 * until setParam supplies an object.
	 */
	protected Parameter param;
	public void setPageSize(int size)
	{
		pageSize = size;
	}
	
	public int getPageSize()
	{
		return pageSize;
	}
	
	protected void setParam(Parameter param)
	{
		this.param = param;
	}


}
