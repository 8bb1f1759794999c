/*
 * Builds request parameters for paging through a list of ids in turn, where each id has its own
 * pages. The loaded window runs from (id_FstIndex, id_FstPageNo) to (id_LstIndex, id_LstPageNo).
 * pageSizeMap records each id's total page count once a page of that id is put, and those counts
 * let the window step across id boundaries. The get*Param methods write the id, page number and
 * pageSize into the shared param. putLstPage, putFstPage, removeFstPage and removeLstPage then
 * move the window after a page is added or dropped, and update isFinished and isBeginning.
 */
package android.taobao.datalogic;

import android.taobao.util.TaoLog;

import java.util.HashMap;

/**
 * 一种针对id分页的参数构造器
 * 
 * 
 */
public class IdPageParamBuilder extends ParameterBuilder {
    /**
     * Must be non-null and non-empty before any page parameter is built, since ids[0] and
     * ids[id_LstIndex] are read directly.
     */
    private String[] ids;

    private int id_LstIndex = 0;
    private int id_FstIndex = 0;
    protected int id_TotalPage = 0;
    private int id_LstPageNo = 0;
    private int id_FstPageNo = 0;
    // 已计入总数的id下标
    private int tN_addedIndex = 0;

    /**
     * Maps an id to its total page count, not to a page size.
     */
    private HashMap<String, Integer> pageSizeMap = new HashMap<String, Integer>();

    public IdPageParamBuilder() {
        super();
    }

    public IdPageParamBuilder(String[] id) {
        this();
        this.ids = id;
    }

    public void setIds(String[] id) {
        ids = id;
    }

    @Override
    protected Parameter getOriginPageParam() {

        // init cur page
        if (param != null) {
            // Requests page 1 of the first id. Nothing is written, and null is returned, when
            // param is null.
            param.putParam(mIDKey, ids[0]);
            param.putParam(mPageKey, Integer.toString(1));
            param.putParam(mPageSizeKey, Integer.toString(pageSize));
        }

        return param;
    }

    /**
     * Ceiling division with a minimum of 1. For example, 25 items at pageSize 10 give 2 + 1 = 3
     * pages, and 0 items or a pageSize of 0 give 1.
     */
    private int calculateTotalPage(int total) {
        // 按每页大小计算总页数，至少为1页
        int totalPage = 0;
        if (pageSize != 0) {
            if (total % pageSize == 0) {
                totalPage = total / pageSize;
            } else {
                totalPage = (total / pageSize) + 1;
            }
        }

        if (totalPage == 0) {
            totalPage = 1;
        }

        return totalPage;
    }

    @Override
    protected boolean putLstPage(PageDataObject pageObj) {
        if (isFinished)
            return false;

        // The page number advances first, and a rollover to the next id is detected below by
        // comparing it with the current id's page count.
        id_LstPageNo++;

        // The first page put also marks the window's first page as page 1.
        if (id_FstPageNo == 0)
            id_FstPageNo++;

        if (pageSizeMap.get(ids[id_LstIndex]) == null) {
            id_TotalPage = calculateTotalPage(pageObj.totalnum);
        } else {
            id_TotalPage = pageSizeMap.get(ids[id_LstIndex]).intValue();
        }

        // Going past the current id's last page means this page belongs to the next id. For
        // example, if id 0 has 3 pages, the fourth put finds 3 < 4 and moves to id 1, page 1, and
        // its page count comes from this page's totalnum.
        if (id_TotalPage < id_LstPageNo) {
            id_LstPageNo = 1;
            id_LstIndex++;

            id_TotalPage = calculateTotalPage(pageObj.totalnum);
        }

        // When the page has no data array, nothing is added and a warning is logged, but the id
        // still counts as added.
        if (tN_addedIndex <= id_LstIndex) {
            // Counts the server's total for this id, once per id.
            if (pageObj.data != null)
                totalNum += pageObj.totalnum;
            else
                TaoLog.Logw("IdPageParamBuilder", "bad total num");
            tN_addedIndex++;
        }
        // Done only on or past the last page of the last id.
        if (id_TotalPage <= id_LstPageNo && id_LstIndex >= ids.length - 1)
            isFinished = true;
        else
            isFinished = false;

        pageSizeMap.put(ids[id_LstIndex], id_TotalPage);

        return true;
    }

    @Override
    protected boolean putFstPage(PageDataObject pageObj) {
        // The window already starts at page 1 of the first id, so there is no earlier page.
        if (id_FstIndex <= 0 && id_FstPageNo <= 1) {
            return false;
        }

        // From page 1 of an id, the window steps back to the last page of the previous id, whose
        // count was stored when that id was paged forward.
        if (id_FstPageNo <= 1) {
            id_FstIndex--;
            id_FstPageNo = pageSizeMap.get(ids[id_FstIndex]).intValue();
        } else {
            id_FstPageNo--;
        }

        if (id_FstIndex == 0 && id_FstPageNo <= 1) {
            isBeginning = true;
        } else {
            isBeginning = false;
        }

        return true;
    }

    /**
     * 移除头页
     */
    @Override
    protected boolean removeFstPage(PageDataObject pageObj) {
        // Refuses when the window holds a single page, that is, when both ends are on the same id
        // and the last page number is not greater than the first.
        if (id_LstPageNo < id_FstPageNo + 1 && id_LstIndex == id_FstIndex)
            return false;

        id_FstPageNo++;

        // Moving past the current id's last page continues at page 1 of the next id.
        if (id_FstPageNo > pageSizeMap.get(ids[id_FstIndex]).intValue()) {
            id_FstPageNo = 1;
            id_FstIndex++;
        }

        isBeginning = false;

        return true;
    }

    /**
     * 移除尾页
     */
    @Override
    protected boolean removeLstPage(PageDataObject pageObj) {
        if (id_LstPageNo < id_FstPageNo + 1 && id_LstIndex == id_FstIndex)
            return false;

        // Mirrors putFstPage: from page 1, the window steps back to the previous id's last
        // recorded page.
        if (id_LstPageNo <= 1) {
            id_LstIndex--;
            id_LstPageNo = pageSizeMap.get(ids[id_LstIndex]).intValue();
        } else {
            id_LstPageNo--;
        }

        // id_TotalPage here is the value last set by putLstPage.
        if (id_TotalPage <= id_LstPageNo && id_LstIndex >= ids.length - 1) {
            isFinished = true;
        } else {
            isFinished = false;
        }

        return true;
    }

    @Override
    protected void clearState() {
        id_LstIndex = 0;
        id_FstIndex = 0;
        id_TotalPage = 0;
        id_LstPageNo = 0;
        id_FstPageNo = 0;
        isFinished = false;
        isBeginning = true;
        tN_addedIndex = 0;

        // The page counts are dropped too, so page counts from an earlier id list are not reused.
        if (pageSizeMap != null)
            pageSizeMap.clear();
    }

    /**
     * 取出前页参数
     */
    @Override
    protected Parameter getPrePageParam() {
        if (id_FstIndex <= 0 && id_FstPageNo <= 1) {
            return null;
        }

        // init cur page
        if (param != null) {
            // The page before the window's first page is either the last page of the previous id
            // or the previous page of the same id.
            if (id_FstPageNo <= 1) {
                param.putParam(mIDKey, ids[id_FstIndex - 1]);
                param.putParam(mPageKey, pageSizeMap.get(ids[id_FstIndex - 1])
                        .toString());
            } else {
                param.putParam(mIDKey, ids[id_FstIndex]);
                param.putParam(mPageKey, Integer.toString(id_FstPageNo - 1));
            }
            param.putParam(mPageSizeKey, Integer.toString(pageSize));
        }

        return param;
    }

    @Override
    protected Parameter getNxtPageParam() {

        if (isFinished)
            return null;

        // init cur page
        if (param != null) {
            // An id with no recorded page count, or one not yet at its last page, gets its next
            // page; otherwise page 1 of the next id is requested. Before anything is loaded, this
            // asks for ids[0] page 1.
            if (pageSizeMap.get(ids[id_LstIndex]) == null
                    || id_LstPageNo < pageSizeMap.get(ids[id_LstIndex])
                            .intValue()) {
                param.putParam(mIDKey, ids[id_LstIndex]);
                param.putParam(mPageKey, Integer.toString(id_LstPageNo + 1));
                param.putParam(mPageSizeKey, Integer.toString(pageSize));
            } else {
                param.putParam(mIDKey, ids[id_LstIndex + 1]);
                param.putParam(mPageKey, Integer.toString(1));
                param.putParam(mPageSizeKey, Integer.toString(pageSize));
            }
        }

        return param;
    }

    @Override
    protected Parameter getFstPageParam() {
        // Before any page is put, id_FstPageNo is 0 and there is no first page to request again.
        if (id_FstPageNo <= 0) {
            return null;
        }

        if (param != null) {
            param.putParam(mIDKey, ids[id_FstIndex]);
            param.putParam(mPageKey, Integer.toString(id_FstPageNo));
            param.putParam(mPageSizeKey, Integer.toString(pageSize));
        }

        return param;
    }

    @Override
    protected Parameter getLstPageParam() {
        // Returns null only when nothing has been loaded yet; otherwise the window's current last
        // page is requested again.
        if (id_LstPageNo <= 0 && id_LstIndex <= 0)
            return null;

        if (param != null) {
            param.putParam(mIDKey, ids[id_LstIndex]);
            param.putParam(mPageKey, Integer.toString(id_LstPageNo));
            param.putParam(mPageSizeKey, Integer.toString(pageSize));
        }

        return param;
    }
}
