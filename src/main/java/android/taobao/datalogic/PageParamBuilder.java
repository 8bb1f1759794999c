/*
 * Tracks which pages of a paged list are currently held, as a window from fstPageNo to lstPageNo,
 * and builds the request parameters for the next or previous page. The put and remove methods each
 * move one end of the window and then call setTotalPage, which recomputes totalPage, isFinished
 * and isBeginning. The get*PageParam methods write a page number and the page size into the one
 * shared param object and return that same object. clearState returns the builder to its empty
 * state, so a new list can be loaded from page 1.
 */
package android.taobao.datalogic;

import android.taobao.util.TaoLog;

public class PageParamBuilder extends ParameterBuilder {

	protected int totalPage = 0;//总共多少页
	private int lstPageNo = 0;//已经拉到第几页的数据
	private int fstPageNo = 0;//已经加载到第几页的数据
	
	/**
	 * Rounds up to whole pages; for example, totalNum 25 with pageSize 10 gives 3. When pageSize
	 * is 0, the previous totalPage is kept. The list counts as finished when totalPage is 0 or
	 * lstPageNo has reached totalPage.
	 */
	private void setTotalPage(int totalNum)
	{
		TaoLog.Logd("PageParamBuilder", "totalNum:"+totalNum+" fstPageNo:"+fstPageNo+" lstPageNo:"+lstPageNo);
		if (pageSize != 0)
		{
			if (totalNum % pageSize == 0) {
				totalPage = totalNum/pageSize;
			} else {
				totalPage = totalNum/pageSize + 1;
			}
		}
		if(totalPage != 0 && totalPage > lstPageNo)
			isFinished = false;
		else
			isFinished = true;
		if(fstPageNo <= 1)
			isBeginning = true;
		else
			isBeginning = false;	
		this.totalNum = totalNum;
	}
	
	@Override
	public boolean putLstPage(PageDataObject pageInfo) {
		// A zero total reported after the first page, or a list already finished, leaves the
		// window unchanged.
		if ((pageInfo.totalnum == 0 && lstPageNo > 1) || isFinished)
		{
			return false;
		}
		// With 25 items and a page size of 10, the first call moves both ends to 1 and gives
		// totalPage 3. The third call sets lstPageNo to 3, which marks the list finished.
		lstPageNo++;
		//第一次加载数据，fstPageNo=lstPageNo
		if(fstPageNo == 0)
			fstPageNo++;
		setTotalPage(pageInfo.totalnum);
		return true;
	}

	@Override
	public boolean removeLstPage(PageDataObject pageInfo) {
		// The window always keeps at least one page, so nothing is removed when lstPageNo is not
		// greater than fstPageNo.
		if((pageInfo.totalnum == 0 && lstPageNo > 1) || (lstPageNo < fstPageNo+1))//只剩一页了，不能再删除
		{
			return false;
		}
		lstPageNo--;
		TaoLog.Logd("PageParamBuilder", "lstPageNo:"+lstPageNo);
		// Recomputes from the stored total, because pageInfo is only checked for a zero total.
		setTotalPage(totalNum);	
		
		return true;
	}

	@Override
	public boolean putFstPage(PageDataObject pageInfo) {
		// The window cannot extend before page 1.
		if ((pageInfo.totalnum == 0 && lstPageNo > 1)|| fstPageNo <= 1)
		{
			return false;
		}
		fstPageNo--;
		TaoLog.Logd("PageParamBuilder", "fstPageNo:"+fstPageNo);
		setTotalPage(totalNum);	
		return true;
	}

	@Override
	public boolean removeFstPage(PageDataObject pageInfo) {
		if((pageInfo.totalnum == 0 && lstPageNo > 1)|| (lstPageNo < fstPageNo+1))//只剩一页不能再删除
		{
			return false;
		}
		fstPageNo++;
		setTotalPage(totalNum);	
		return true;
	}
	
	@Override
	public void clearState(){
		totalPage = 0;
		lstPageNo = 0;
		fstPageNo = 0;
		isFinished = false;
		isBeginning = true;
	}
	@Override
	public Parameter getPrePageParam() {
		// Returns null when the window already starts at page 1 or no page has been loaded.
		if (fstPageNo <= 1)
			return null;
		if (param != null)
		{
			param.putParam(mPageKey, Integer.toString(fstPageNo - 1));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}

	@Override
	public Parameter getNxtPageParam() {
		// Asks for the page after lstPageNo, or returns null when the last page has been reached.
		if (isFinished)
			return null;
		if (param != null)
		{
			param.putParam(mPageKey, Integer.toString(lstPageNo + 1));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}
	@Override
	public Parameter getFstPageParam() {
		// Reloads the current first page; returns null before any page has been loaded.
		if(fstPageNo <= 0)
			return null;
		if (param != null)
		{
			param.putParam(mPageKey, Integer.toString(fstPageNo));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}
	@Override
	public Parameter getLstPageParam() {
		if(lstPageNo <= 0)
			return null;
		if (param != null)
		{
			param.putParam(mPageKey, Integer.toString(lstPageNo));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}
	@Override
	protected Parameter getOriginPageParam() {
		// Always asks for page 1, whatever the window holds.
		if (param != null)
		{
			param.putParam(mPageKey, Integer.toString(1));
			param.putParam(mPageSizeKey, Integer.toString(pageSize));
		}
		return param;
	}

}
