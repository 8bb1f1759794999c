/*
 * Shows the saved scan history as a list and opens a screen suited to each entry's type when it is
 * tapped. The list is reloaded from the database by a background task on every resume. Express
 * entries are queried again over the network and shown in a dialog. A handler that only acts while
 * the fragment is active ties the steps together: message 9 stores a pending express result and
 * opens login, a positive login result sets a flag, and the next loadHistory posts message 10,
 * which uses up that stored result.
 */
package com.cyrarex.kaka;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.imagebinder.ImageBinder;
import android.taobao.imagebinder.ImagePoolBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.kaka.db.HistoryModel;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.express.ExpressCodeResolver;
import com.cyrarex.kaka.express.ExpressResult;
import com.cyrarex.kaka.login.LoginActivity;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.OrderCell;
import com.cyrarex.kaka.mtop.model.OrderInfo;
import com.cyrarex.kaka.posterscanning.KakaPosterScanningResActivity;
import com.cyrarex.kaka.posterscanning.KakaScanningModel;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.ExpressDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends KakaListItemFragment implements AdapterView.OnItemClickListener {

    /**
     * Stays hidden while mModels is null and is swapped with mHisTip when the list has nothing to
     * show.
     */
    private ListView mHisListView;
    private HisAdapter mAdapter;
    /**
     * Null until the first HistoryTask load finishes; the adapter reports zero rows meanwhile.
     */
    private List<HistoryModel> mModels;
    private KakaDbAdapter mDbAdpater;
    private View mHisTip;
    private ImageBinder mImageBinder;

    private Handler mHandler;
    
    /**
     * Set only by onActivityResult after a login; loadHistory reads it, and the handler clears it
     * once the deferred order request has run.
     */
    boolean needRequestExpressCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.activity_history, container, false);
        mDbAdpater = KakaDbAdapter.getInstance();
        mHisListView = (ListView) v.findViewById(R.id.his_listview);
        mImageBinder = new ImagePoolBinder(R.anim.image_load, "history", (Application) KakaApplication.getContext(), 1,
                3);
        mAdapter = new HisAdapter(getActivity());
        mHisTip = v.findViewById(R.id.history_tip);
        mHisListView.setAdapter(mAdapter);
        mHisListView.setOnItemClickListener(this);
        mHisListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // getItemId returns the position, so the menu info id is the row index into
                // mModels.
                int position = (int) info.id;
                HistoryModel model = mModels.get(position);
                menu.setHeaderTitle(model.title);
                menu.add(R.string.delete);
            }
        });

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                // Messages that arrive after onPause are dropped, not queued for later.
                if (getIsActive()) {
                    switch (what) {
                        case 7:
                            showProgressDialog();
                            break;
                        case 8:
                            // A response that comes after the progress dialog has closed is
                            // ignored, and removeMessages drops any queued duplicates so only one
                            // response is handled.
                            if (isProgressing) {
                                handleTaoApiResponse(msg);
                                removeMessages(8);
                            }
                            break;
                        case 9: {// 跳转登录页面
                            ExpressResult result = (ExpressResult) msg.obj;
                            startLoginActivityForTaoExpressValid(result);
                            break;
                        }
                        case 10:// 进行请求快递单号操作
                            requestTaoExpressOrder();
                            // Cleared here rather than in requestTaoExpressOrder, so a message 10
                            // that arrives while inactive leaves the flag set and it is retried on
                            // the next resume.
                            needRequestExpressCode = false;
                            break;
                    }
                }
            }
        };

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which reports the page name to TBS only when it is
        // non-null.
        Page_Name = "Page_History";
        super.onCreate(savedInstanceState);
    }

    private void startLoginActivityForTaoExpressValid(ExpressResult result) {
        expressResult = result;
        // startActivityForResult跳转登录页面
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Request code 1 is the value that onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    /**
     * Holds the express result across the login screen; requestTaoExpressOrder reads it once and
     * sets it back to null.
     */
    ExpressResult expressResult;

    private void requestTaoExpressOrder() {
        // 取出待处理的快递结果并清空
        ExpressResult result = expressResult;
        expressResult = null;
        if (result != null) {
            showProgressDialog();
            ExpressCodeResolver resolver = new ExpressCodeResolver();
            resolver.handleTaoExpress(result, getActivity(), mHandler);
        }
    }

    /**
     * 处理淘宝订单查询返回的结果参数
     * 
     * @param msg
     */
    private void handleTaoApiResponse(Message msg) {
        // The dialog is closed for every result code, including codes other than 0, 1 and 2, which
        // do nothing else.
        dismissProgressDialog();

        int ret = msg.arg1;
        if (ret == 0) { // 调用成功
            CodeApiResponse apiResponse = (CodeApiResponse) msg.obj;
            OrderInfo info = (OrderInfo) apiResponse.parseObj;
            List<OrderCell> list = info.orderList;
            ExpressResult result = info.result;
            // 跳转到订单明细页
            Intent intent = new Intent(getActivity(), ExpressOrderActivity.class);
            // The cast assumes the parsed order list is an ArrayList, since only that type can be
            // put into an Intent as a Serializable list here.
            intent.putExtra("ordercell_list", (ArrayList<OrderCell>) list);
            intent.putExtra("section", result.selections);
            intent.putExtra("shopname", info.shopName);// 店铺名称
            intent.putExtra("orderId", info.orderId);// 淘宝对应的信息
            KakaLog.logDebug("orderId:" + info.orderId);
            intent.putExtra("orderStatusCode", info.orderStatus);// 订单状态
            KakaLog.logDebug("orderStatusCode:" + info.orderStatus);
            intent.putExtra("company", result.companyName);// 物流公司
            intent.putExtra("expressno", result.mExpressCode);// 物流单号
            startActivity(intent);
        } else if (ret == 1) { // 调用失败
            Utils.makeToast(R.string.server_error);
        } else if (ret == 2) {
            // 尝试直接跳转到物流单详情页面
            ExpressResult result = (ExpressResult) msg.obj;
            Intent intent = new Intent(getActivity(), ExpressActivity.class);
            intent.putExtra("section", result.selections);
            intent.putExtra("company", result.companyName);// 物流公司
            intent.putExtra("expressno", result.mExpressCode);// 物流单号
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, including coming back from the login screen.
        loadHistory();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = (int) info.id;
        // Uses the row index taken from info.id; the row is removed from memory first, and its
        // database record is deleted by model.id.
        HistoryModel model = mModels.remove(position);
        mDbAdpater.deleteHistory(model.id);
        // Only product entries (type 0) own a stored image, and a failure to delete it is ignored
        // so the history row is still removed.
        if (model.type == 0 && model.imgRef != null) {
            try {
                Utils.delImg(model.imgRef, 3);
            } catch (Exception e) {

            }

        }

        mAdapter.notifyDataSetChanged();
        // The tip appears only when the last row is deleted.
        if (mModels.size() == 0) {
            mHisTip.setVisibility(View.VISIBLE);
            mHisListView.setVisibility(View.GONE);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Types 1, 10 and 15 open data as a URL, 3 shows it as text, 12 builds a poster result,
        // and 0 and 13 are looked up again; any other type does nothing.
        int type = mModels.get(position).type;
        switch (type) {
            case 0:
                processProductHistory(mModels.get(position));
                break;
            case 1:
            case 10:
            case 15: {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("url", mModels.get(position).data);
                startActivity(intent);
            }
                break;
            case 3:
                startTextItemActivity(mModels.get(position).data);
                break;
            case 12:
                KakaScanningModel m = new KakaScanningModel(mModels.get(position).data);
                Intent i = new Intent(getActivity(), KakaPosterScanningResActivity.class);
                i.putExtra("kakaPosterScanningModel", m);
                startActivity(i);
                break;
            case 13:
                processExpressHistory(mModels.get(position));
                break;

        }
    }

    private void startTextItemActivity(String text) {
        Intent intent = new Intent(getActivity(), HistoryItemActivity.class);
        intent.putExtra("text", text);
        startActivity(intent);
    }

    private void processProductHistory(HistoryModel model) {
        // supInfo must hold a decimal integer, otherwise parseInt throws NumberFormatException.
        int type = Integer.parseInt(model.supInfo);
        requestBarCode(type, model.data, model.imgRef, model.title);
    }

    private void processExpressHistory(final HistoryModel model) {
        // The progress dialog stays open until the search reply reports arg1 0 or 1.
        showProgressDialog();
        // 需要重新请求下数据，并且显示dialog
        ExpressCodeResolver.ExpresResponse1 resp = new ExpressCodeResolver.ExpresResponse1(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 0 shows the plain express dialog in mode 0 with no handler; arg1 1 shows
                // the returned ExpressResult list in mode 1 and hands over mHandler.
                if (msg.arg1 == 0) {
                    dismissProgressDialog();
                    // 提供了卡卡支持的几个物流公司，开始进行网络查询
                    ExpressDialogFragment expressFragment = ExpressDialogFragment.newInstance(null, model.data, null,
                            0, false);
                    showKaFragmentDialog(expressFragment);
                } else if (msg.arg1 == 1) {
                    dismissProgressDialog();
                    // 显示淘宝物流相关数据
                    ExpressDialogFragment expressFragment = ExpressDialogFragment.newInstance(mHandler, model.data, (ArrayList<ExpressResult>) msg.obj,
                            1, false);
                    showKaFragmentDialog(expressFragment);
                }
            }

        });

        KakaApiProcesser.getInstance().searchExpress(model.data, resp);
    }

    private void alertClearAllHistorys(View v) {
        new AlertDialog.Builder(getActivity()).setTitle("删除历史").setMessage("确定要删除所有历史记录吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // -1 is the value of Activity.RESULT_OK.
                        getActivity().setResult(-1);
                        // Task parameter 0 deletes product images and clears the database; it
                        // returns null, so the empty tip is shown.
                        new HistoryTask().execute(0);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the image pool created in onCreateView.
        mImageBinder.destroy();
    }

    public class HisAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public HisAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Guards against the time before the first load has finished.
            return mModels == null ? 0 : mModels.size();
        }

        /**
         * Returns the history model at the given position.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return mModels.get(position);
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The position is used as the id; both the context menu handlers depend on this.
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            HisItemHolder holder;

            // Rows are recycled; the holder stored in the tag avoids calling findViewById again
            // for a reused view.
            if (convertView == null) {
                // Inflate the view
                convertView = mInflater.inflate(R.layout.listitem_his, null);

                // Creates a ViewHolder and store references to the child
                // views
                holder = new HisItemHolder();
                holder.imgView = ((ImageView) convertView.findViewById(R.id.his_imgref));
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.his_title));
                holder.tvSubTitle = ((TextView) convertView.findViewById(R.id.his_subtitle));
                holder.tvTime = ((TextView) convertView.findViewById(R.id.his_time));
                convertView.setTag(holder);
            } else {
                holder = (HisItemHolder) convertView.getTag();
            }
            holder.imgRef = mModels.get(position).imgRef;
            holder.tvTitle.setText(mModels.get(position).title);
            holder.tvSubTitle.setText(mModels.get(position).subTitle);
            holder.tvTime.setText(Utils.history_SinceNow(mModels.get(position).dateTime));
            switch (mModels.get(position).type) {
                case 3:
                    holder.imgView.setImageResource(R.drawable.text_icon);
                    break;
                case 12:
                    holder.imgView.setImageResource(R.drawable.global_logo_hisposter);
                    break;
                case 13:
                    holder.imgView.setImageResource(R.drawable.express_icon);
                    break;
                default:
                    // The goods icon is set first as a placeholder, and the binder then loads the
                    // row's image reference on top of it when one exists.
                    holder.imgView.setImageResource(R.drawable.goods_icon);
                    if (mModels.get(position).imgRef != null) {
                        mImageBinder.setImageDrawable((String) null, holder.imgView);
                        mImageBinder.setImageDrawable(mModels.get(position).imgRef, holder.imgView);
                    }
                    break;
            }
            return convertView;
        }
    }

    private class HisItemHolder {

        public ImageView imgView;
        public TextView tvTitle;
        public TextView tvSubTitle;
        public TextView tvTime;
        public String imgRef;
    }

    /**
     * The Integer parameter picks the job: 1 loads the history, 0 clears it, and any other value
     * returns null without touching the database.
     */
    private class HistoryTask extends AsyncTask<Integer, Void, List<HistoryModel>> {

        @Override
        protected void onPostExecute(List<HistoryModel> result) {
            super.onPostExecute(result);
            // Runs on the UI thread; only a null result shows the tip, so a non-null empty list
            // keeps the list view visible.
            mModels = result;
            if (mModels != null) {
                mHisListView.setVisibility(View.VISIBLE);
                mHisTip.setVisibility(View.GONE);
            } else {
                mHisTip.setVisibility(View.VISIBLE);
                mHisListView.setVisibility(View.GONE);
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected List<HistoryModel> doInBackground(Integer... params) {
            List<HistoryModel> list = null;
            if (params[0] == 1) {
                list = mDbAdpater.getHistorys();
            } else {
                if (params[0] == 0) {
                    // Reads the list from the background thread, so a clear needs mModels to have
                    // been loaded first.
                    int size = mModels.size();
                    for (int i = 0; i < size; ++i) {
                        HistoryModel model = mModels.get(i);
                        if (model.type == 0 && model.imgRef != null) {
                            try {
                                Utils.delImg(model.imgRef, 3);
                            } catch (Exception e) {
                            }

                        }
                    }
                    mDbAdpater.clearHistory();
                }
            }
            return list;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KakaLog.logDebug("request:" + requestCode + "-result:" + resultCode);
        // Matches the request code used by startLoginActivityForTaoExpressValid.
        if (requestCode == 1) {// 跳转至登录界面返回
            // 如果登录成功
            if (resultCode > 0) {
                needRequestExpressCode = true;
            } else {
                needRequestExpressCode = false;
            }
        }
    }

    public void loadHistory() {
        new HistoryTask().execute(1);
        if (needRequestExpressCode) {
            // The 300 ms delay lets the fragment finish resuming so that getIsActive is true when
            // message 10 is handled.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(10), 300);
        }
    }

}
