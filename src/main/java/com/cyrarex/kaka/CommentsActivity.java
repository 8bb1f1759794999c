/*
 * Shows a product's comments in a list that fetches them in pages of ten. onCreate fills a header
 * from the intent extras and requests the first page. CommentsResponse turns each reply into a
 * Message for mHandler. mHandler appends the comments to mComments, swaps in CommentsAdapter when
 * the first page arrives and tells AutoLoadListView whether more remain. loadMoreResult asks for
 * the next page, starting at the count already loaded.
 */
package com.cyrarex.kaka;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.comment.LoadingAdapter;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.mtop.model.DetailComment;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.view.AutoLoadListView;
import com.cyrarex.kaka.view.KakaTopNavView;
import com.cyrarex.kaka.view.ListLoadListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsActivity extends KakaLoadActivity implements ListLoadListener {

    private String mTitle;
    private String mEpid;

    private AutoLoadListView mCommentsListView;
    private List<DetailComment> mComments;

    private CommentsAdapter mCommentsAdapter;
    private CommentsResponse mCommentResponse;

    private KakaApiProcesser mApiProcesser;
    private ApiID mApiId;
    private Handler mHandler;

    /**
     * Total reported by the server, set from the first successful page; while it is 0, each
     * arrival is handled as the first page.
     */
    private int mCommentTotalCount = 0;
    /**
     * Page size for every request.
     */
    private static final int COMMENT_STEP = 10;

    private LayoutInflater mInflater;

    /**
     * Keeps a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class CommentsItemHolder {
        TextView tvAuthor;
        TextView tvSource;
        TextView tvContent;
        RatingBar rbRate;
        TextView tvTime;
    }

    /**
     * Backs the list with mComments once the first page has arrived; until then a LoadingAdapter
     * is shown.
     */
    public class CommentsAdapter extends BaseAdapter {
        private SimpleDateFormat mDataFormat;

        public CommentsAdapter() {
            mDataFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        public int getCount() {
            return (mComments == null) ? 0 : mComments.size();
        }

        @Override
        public Object getItem(int position) {
            return mComments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentsItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_comment, null);
                holder = new CommentsItemHolder();
                holder.tvAuthor = (TextView)convertView.findViewById(R.id.comment_author);
                holder.tvSource = (TextView)convertView.findViewById(R.id.comment_source);
                holder.rbRate = (RatingBar)convertView.findViewById(R.id.comment_ratingBar);
                holder.tvTime = (TextView)convertView.findViewById(R.id.comment_time);
                holder.tvContent = (TextView)convertView.findViewById(R.id.comment_content);
                convertView.setTag(holder);
            }
            else {
                holder = (CommentsItemHolder)convertView.getTag();
            }
            DetailComment comment = mComments.get(position);
            holder.tvAuthor.setText(comment.author);
            holder.tvSource.setText(getResources().getString(R.string.comment_from) + comment.urlName);
            holder.tvContent.setText(comment.summary);
            holder.rbRate.setRating(comment.score);

            // ctime must hold epoch milliseconds as text and is shown as yyyy-MM-dd; surrounding
            // spaces are trimmed, but a non-numeric value throws NumberFormatException.
            if (comment.ctime != null) {
                String trimTime = comment.ctime.trim();
                Long.parseLong(trimTime);
                Date date = new Date(Long.parseLong(trimTime));

                holder.tvTime.setText(mDataFormat.format(date));
            }

            return convertView;
        }
    };

    /**
     * Turns each comment request result into a message with what=1. On success arg1 is 1, arg2 is
     * the total count and obj is the comment list; on failure arg1 is 0 and obj is the text to
     * toast.
     */
    private class CommentsResponse implements AsyncDataListener {

        @Override
        public void onProgress(String s, int i1, int i2) {
        }

        @Override
        public void onDataArrive(ApiResult result) {
            Message msg = mHandler.obtainMessage(1);
            if (result.isSuccess()) {
                msg.arg1 = 1; // 请求成功
                KakaApiResponse responce = new KakaApiResponse();
                responce.parseResult(new String(result.bytedata));
                if (responce.success) {
                    // The comments sit under "result" in the response data, and a resultCode of 0
                    // there means success.
                    JSONObject jsonResult = responce.data.getJSONObject("result");
                    int retCode = jsonResult.getIntValue("resultCode");
                    if (retCode == 0) {
                        int nTotalCount = jsonResult.getIntValue("totalCount");
                        // fastjson maps each element of the "comments" array to a DetailComment.
                        List<DetailComment> comments = JSON.parseArray(jsonResult.getString("comments"), DetailComment.class);
                        msg.arg2 = nTotalCount;
                        msg.obj = comments;
                    }
                    else {
                        msg.arg1 = 0;
                        msg.obj = getResources().getString(R.string.server_error);
                    }

                }
                else {
                    msg.arg1 = 0;
                    msg.obj = responce.errInfo;
                }
            }
            else {
                // A failed request is reported with the server error text, not the network one.
                msg.arg1 = 0;
                msg.obj = getResources().getString(R.string.server_error);
            }
            // sendToTarget hands the message to mHandler, so the handling below runs on the main
            // thread.
            msg.sendToTarget();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Page_Name = "Page_Product_Comment";
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_comments);
        KakaTopNavView topNav = (KakaTopNavView)findViewById(R.id.nav_comments);
        topNav.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCommentsListView = (AutoLoadListView)findViewById(R.id.commetsList);
        mCommentsListView.addListLoadListener(this);

        TextView tvScore = (TextView)findViewById(R.id.comments_score);
        TextView tvCommentCount = (TextView)findViewById(R.id.comment_count);
        RatingBar rb = (RatingBar)findViewById(R.id.comment_ratingBar);
        String mark_count = getResources().getString(R.string.marker_count);

        mCommentResponse = new CommentsResponse();
        mApiProcesser = KakaApiProcesser.getInstance();

        mTitle = getIntent().getStringExtra("title");
        mEpid = getIntent().getStringExtra("epid");
        float score = getIntent().getFloatExtra("score", 0);
        int nCount = getIntent().getIntExtra("count", 0);

        // The header shows the count and score from the intent, not from the server; for example,
        // score 3.8 displays as "3.8分".
        tvCommentCount.setText(nCount + mark_count);
        mComments = new ArrayList<DetailComment>();
        rb.setRating((float)(score));
        tvScore.setText(String.format("%.1f分", score));

        mCommentsAdapter = new CommentsAdapter();

        LoadingAdapter loadingAdapte = new LoadingAdapter(this);

        // A loading placeholder fills the list until the first page replaces it.
        mCommentsListView.setAdapter(loadingAdapte);

        // 处理评论请求结果
        mHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The loading indicators are cleared for failures and successes alike.
                    mCommentsListView.showLoadMoreView(false);
                    mCommentsListView.setLoading(false);
                    if (msg.arg1 == 0) {// 请求失败
                        String errorInfo = (String)msg.obj;
                        Utils.makeToast(errorInfo);
                    }
                    else if (msg.arg1 == 1) {
                        // Only the first page's total is kept, and the swap to the real adapter
                        // happens once, on that arrival.
                        if (mCommentTotalCount == 0) { // 第一页数据到达,更新Adapter
                            mCommentTotalCount = msg.arg2;
                            mCommentsListView.setAdapter(mCommentsAdapter);
                        }
                        List<DetailComment> list = (List<DetailComment>)msg.obj;
                        mComments.addAll(list);

                        // Once everything has been loaded, the list gets 20 pixels of bottom
                        // padding.
                        if (mCommentTotalCount == mComments.size()) {
                            int top = mCommentsListView.getPaddingTop();
                            int left = mCommentsListView.getPaddingLeft();
                            int right = mCommentsListView.getPaddingRight();

                            mCommentsListView.setPadding(left, top, right, 20);
                        }

                        // For a total of 25, the pages bring the count to 10, 20 and 25, and only
                        // the third ends paging.
                        mCommentsListView.setHasMore((mComments.size() < mCommentTotalCount));
                        mCommentsAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Without a network no request is made, and the list keeps showing the loading
        // placeholder.
        if (!Utils.checkNet()) {
            Utils.makeToast(R.string.net_error);
        }
        else {
            // The first request starts at offset 0 because mComments was just created empty.
            mApiId = mApiProcesser.requestComments(mTitle, mEpid, mComments.size(), COMMENT_STEP, mCommentResponse);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void loadMoreResult() {
        // Invoked through the ListLoadListener registered in onCreate. The offset is the number of
        // comments already held, so each page continues where the last one ended; unlike the first
        // request, no network check is made here.
        mApiId = mApiProcesser.requestComments(mTitle, mEpid, mComments.size(), COMMENT_STEP, mCommentResponse);
    }
}
