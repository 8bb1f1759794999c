/*
 * Builds request parameters that page by item offset. fstIndex is the offset of the first loaded
 * item and lstIndex is the offset just past the last one, which is where the next page starts.
 * realPage maps a page's end offset to its item count, so the start of a loaded page can be
 * recovered. After every put or remove, setTotalNum recomputes isFinished and isBeginning from
 * these offsets. For example, pages of 20, 20 and 15 items with totalnum 55 give lstIndex 20, 40
 * and then 55, and at 55 isFinished becomes true.
 */
package android.taobao.datalogic;

import android.taobao.util.TaoLog;
import android.util.SparseIntArray;

/**
 * 一种对索引下标进行分页的参数构造器
 */
public class IndexParamBuilder extends ParameterBuilder {
    /**
     * lstIndex和fstIndex分别是下一页数据的位置与头一页数据的位置
     */
    private int lstIndex = 0;
    private int fstIndex = 0;
    /**
     * Entries are added by putLstPage and are cleared only by clearState.
     */
    private SparseIntArray realPage = new SparseIntArray();

    private void setTotalNum(int totalNum) {
        TaoLog.Logd("IndexParamBuilder",  "totalNum:" + totalNum + " fstIndex:" + fstIndex + " lstIndex:" + lstIndex);

        this.totalNum = totalNum;
        if (totalNum != 0) {
            // Finished once the loaded end offset has reached the total, or when the total is 0.
            if (totalNum > lstIndex)
                isFinished = false;
            else
                isFinished = true;
        } else {
            isFinished = true;
        }
        if (fstIndex < 1)
            isBeginning = true;
        else
            isBeginning = false;

        this.totalNum = totalNum;
    }

    /**
     * 添加一个新的页，页只在队尾增加
     */
    @Override
    public boolean putLstPage(PageDataObject pageObj) {
        // After some items are loaded, a page that reports a total of 0 is rejected and the state
        // is left unchanged.
        if (pageObj.totalnum == 0 && lstIndex > 0)
            return false;

        if (isFinished)
            return false;
        // pageObj.data must be non-null, since its length moves the end offset.
        lstIndex += pageObj.data.length;
        // Keyed by the new end offset. For example, a 15-item page ending at 55 is stored as 55 ->
        // 15.
        realPage.put(lstIndex, pageObj.data.length);
        setTotalNum(pageObj.totalnum);

        return true;
    }

    /**
     * 添加一个新的页，页的数据在队头
     * 
     * @param pageObj
     */
    @Override
    public boolean putFstPage(PageDataObject pageObj) {
        if (pageObj.totalnum == 0 && lstIndex > 0)
            return false;
        if (fstIndex < 1)
            return false;
        // The offset moves back by the page's own length, and the stored total is kept.
        fstIndex -= pageObj.data.length;
        TaoLog.Logd("PageParamBuilder", "fstPageNo:" + fstIndex);
        setTotalNum(totalNum);

        return true;
    }

    /**
     * 移除头页 注意：如果头页与尾页是同一页，那么不删除
     */
    @Override
    public boolean removeFstPage(PageDataObject pageObj) {
        if (pageObj.totalnum == 0 && lstIndex > 0)
            return false;
        // Refuses when no items lie between fstIndex and lstIndex.
        if (lstIndex < fstIndex + 1)
            return false;

        fstIndex += pageObj.data.length;
        setTotalNum(totalNum);

        return true;
    }

    /**
     * 移除尾页
     */
    @Override
    public boolean removeLstPage(PageDataObject pageObj) {
        if (pageObj.totalnum == 0 && lstIndex > 0)
            return false;
        if (lstIndex < fstIndex + 1)
            return false;

        // The realPage entry for the old end offset is kept, and isFinished can turn false again.
        lstIndex -= pageObj.data.length;
        TaoLog.Logd("PageParamBuilder", "lstPageIndex:" + lstIndex);
        setTotalNum(totalNum);

        return true;
    }

    @Override
    public void clearState() {
        realPage.clear();
        totalNum = 0;
        lstIndex = 0;
        fstIndex = 0;
        isFinished = false;
        isBeginning = true;
    }

    @Override
    public Parameter getPrePageParam() {
        if (fstIndex <= 0) {
            return null;
        }
        // The previous page's size is taken from realPage when a page ended exactly at fstIndex,
        // and from pageSize otherwise. For example, fstIndex 40 with an entry 40 -> 20 requests
        // offset 20.
        if (realPage.get(fstIndex, -1) != -1)
            param.putParam(mNextIndexKey, Integer.toString(fstIndex
                    - realPage.get(fstIndex)));
        else
            param.putParam(mNextIndexKey, Integer.toString(fstIndex - pageSize));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    public Parameter getNxtPageParam() {
        if (isFinished) {
            return null;
        }
        // The next page starts exactly at the current end offset.
        param.putParam(mNextIndexKey, Integer.toString(lstIndex));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    public Parameter getFstPageParam() {
        if (fstIndex <= 0)
            return null;
        // Requests the page that starts at the first loaded item again.
        param.putParam(mNextIndexKey, Integer.toString(fstIndex));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    public Parameter getLstPageParam() {
        if (lstIndex <= 0)
            return null;
        // Requests the last loaded page again from its start offset. For example, 55 - 15 gives
        // 40. SparseIntArray.get returns 0 for a missing key, which leaves the offset at lstIndex.
        param.putParam(mNextIndexKey, Integer.toString(lstIndex
                - realPage.get(lstIndex)));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }

    @Override
    protected Parameter getOriginPageParam() {
        // The first request always starts at offset 0.
        param.putParam(mNextIndexKey, Integer.toString(0));
        param.putParam(mPageSizeKey, Integer.toString(pageSize));
        return param;
    }
}
