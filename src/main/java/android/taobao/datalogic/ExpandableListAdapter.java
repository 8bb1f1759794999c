/*
 * Shows several data items side by side in each list row, with the registered RichListRowManager
 * deciding the row count, items per row, widths, spacing, padding and heights. getCount reports 0
 * until a manager is registered and inited, so getView, which uses the manager without a null
 * check, is not reached before then. getView builds a new row as a FrameLayout holding one
 * inflated item per column, positioned by left margin, and stores each item's holder in its tag
 * and in holders. It then binds consecutive data items to the columns, starting from the manager's
 * raw position for the row.
 */
package android.taobao.datalogic;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import java.util.List;

/**
 * 分层显示的listAdapter，该类继承自ListBaseAdapter
 */
public abstract class ExpandableListAdapter extends ListBaseAdapter {
    private RichListRowManager mListRowManager;
    private Context mContext;

    public ExpandableListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init(context);
    }

    public ExpandableListAdapter(Context context, int resource,
            List<?> objects) {
        super(context, resource, objects);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    // list的管理者
    public void registerRowManager(RichListRowManager manager) {
        mListRowManager = manager;
    }

    @Override
    public int getCount() {
        // The manager maps the raw item count to a row count, since each row holds several items.
        return mListRowManager != null && mListRowManager.isInited() ? mListRowManager
                .getListRowCount(super.getCount()) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            FrameLayout fl = new FrameLayout(mContext);
            // The same padding goes on the left and right, and no padding goes on the top or
            // bottom.
            fl.setPadding(mListRowManager.getRealRowPadding(), 0,
                    mListRowManager.getRealRowPadding(), 0);

            for (int x = 0; x < mListRowManager.getListItemCountOfRow(); x++) {
                // 填充列的layout
                View item = mInflater.inflate(mResource, null, false);
                int itemHeight = 0;
                // An item height of 0 means the item's own measured height is used; a freshly
                // inflated view has not been measured yet, so this starts at 0 and is corrected
                // after measure below.
                if (mListRowManager.getItemHeight() == 0) {
                    itemHeight = item.getMeasuredHeight();
                } else {
                    itemHeight = mListRowManager.getItemHeight();
                }
                FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(
                        mListRowManager.getRealItemWidth(), itemHeight);
                fl_lp.gravity = Gravity.LEFT;
                // 根据item在行中的位置设置margin
                fl_lp.leftMargin = mListRowManager.getRealItemWidth() * x
                        + mListRowManager.getColumnSpacing() * x;
                item.setLayoutParams(fl_lp);
                ViewHolder holder = view2Holder(item);
                item.setTag(holder);
                if (mListRowManager.getItemHeight() == 0) {
                    // measure(0, 0) passes an UNSPECIFIED spec in both directions, so the item
                    // reports its natural size. Changing fl_lp changes the params already set on
                    // the item, because they are the same object.
                    item.measure(0, 0);
                    fl_lp.height = item.getMeasuredHeight();
                }

                fl.addView(item);
                // 直接将新行中的holder加入集合中，这样，下面刷行的时候就不需要创建
                holders.add(holder);
            }
            // The row gets a fixed height when the manager gives one, and WRAP_CONTENT otherwise.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mListRowManager.getItemHeight() > 0 ? mListRowManager
                            .getItemHeight() : ViewGroup.LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(lp);
            view = fl;
        }

        /** 绑定数据 */
        // 1 获取行元素集合
        ViewGroup viewgroup = (ViewGroup) view;
        // 获取起始数据元素位置
        int startPos = mListRowManager.getRawPosition(position);
        // 2 遍历行元素
        for (int x = 0; x < mListRowManager.getListItemCountOfRow(); x++) {
            // Children were added in column order, so child x is column x. A recycled convertView
            // is assumed to have the same column count.
            View item = viewgroup.getChildAt(x);
            // 如果数据未超出范围
            if (startPos < mData.size()) {
                // 获取holder
                ViewHolder holder = (ViewHolder) item.getTag();
                // 取得数据对象
                ItemDataObject dataObject = (ItemDataObject) mData.get(startPos);
                // 如果holder绑定的数据和数据不同或者该数据有改变则进行重新绑定
                if (holder.bindedDo != dataObject || dataObject.isChanged()) {
                    // 重新绑定do
                    holder.bindedDo = dataObject;
                    // 将数据显示在游标所在的控件中
                    item.setVisibility(View.VISIBLE);
                    bindView(holder, dataObject);
                } else {
                    // 显示数据所占的界面
                    item.setVisibility(View.VISIBLE);
                }
                startPos++;
            } else {
                // 隐藏剩余不用的列，从而暂时腾出空间
                item.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
