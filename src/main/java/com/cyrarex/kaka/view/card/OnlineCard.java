/*
 * Lists online offers, one body row per Auction with title, seller, price and optional coupon and
 * rebate badges. A tap reads the Auction back from the row's tag and chooses where to go. Offers
 * with a coupon or rebate open the web view on rebateUrl or link, and when a session exists the
 * coupon is first claimed through KakaApiProcesser. Other offers open the web view for wap items
 * or the auction detail screen otherwise, and either way a button click is logged through TBS.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.StringUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.AuctionDetailActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.Auction;
import com.cyrarex.kaka.privilege.Quan;
import com.cyrarex.kaka.util.Utils;
import com.taobao.statistic.TBS;

import java.util.List;

public class OnlineCard extends CardView implements View.OnClickListener
{
    private LayoutInflater mInflater;

    public OnlineCard(Context context,
                      int headerImgResource, int headerTitleResource, int headerTitleColor,
                      List<Auction> card)
    {
        super(context, headerImgResource, headerTitleResource, headerTitleColor);
        mInflater = LayoutInflater.from(context);

        for(Auction i : card)
        {
            addTaobaoItem(i);
        }
    }

    private void addTaobaoItem(final Auction auction)
    {
        View view = mInflater.inflate(R.layout.listitem_card_taobao, null);
        TextView tvTitle = (TextView)view.findViewById(R.id.online_card_item_title);
        TextView tvSeller = (TextView)view.findViewById(R.id.online_card_item_seller);
        TextView tvPrice = (TextView)view.findViewById(R.id.online_card_item_price);
        TextView tvQuan = (TextView)view.findViewById(R.id.online_card_item_tvYouhuoquan);
        ImageView imgQuan = (ImageView)view.findViewById(R.id.imgYouhuiquan);
        TextView tvJifengbao = (TextView)view.findViewById(R.id.online_card_item_tvJifengbao);
        ImageView imgJifengbao = (ImageView)view.findViewById(R.id.imgJifengbao);
        // A non-null quanId marks a coupon. The coupon views are only ever made visible here and
        // never hidden, so otherwise their state comes from the layout.
        if (auction.quanId != null) {
            tvQuan.setVisibility(View.VISIBLE);
            imgQuan.setVisibility(View.VISIBLE);
            tvQuan.setText(auction.quanTitle);
        }

        if (auction.rebate > 0.0f) {
            // The rebate is multiplied by 100 and then cut off at the decimal point, so 0.125
            // becomes 12.5 and shows as 12.
            int iRebate = (int)(auction.rebate * 100);
            String strRebate = String.format("返利%d个", iRebate);
            tvJifengbao.setVisibility(View.VISIBLE);
            imgJifengbao.setVisibility(View.VISIBLE);
            tvJifengbao.setText(strRebate);
        }
        // Only a lowest value of exactly 1 turns the price red. Any other value keeps the layout's
        // colour.
        if(auction.lowest == 1)
            tvPrice.setTextColor(Color.RED);
        tvTitle.setText(auction.title);
        tvSeller.setText(auction.seller);
        tvPrice.setText("￥" + auction.price + "");
        view.setOnClickListener(this);

        view.setTag(auction);
        view.setBackgroundResource(R.drawable.bg_listcard_item);
        // addListItem puts a dotted divider before every row after the first.
        super.addListItem(view);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        final Auction card = (Auction)v.getTag();
        if(card != null)
        {
            // Having either a coupon or a rebate sends the tap down the web view path. Only items
            // with neither reach the wap or detail branch.
            if (card.quanId != null || card.rebate > 0.0f) {
                String sid = Login.getInstance(mContext).getSid();
                // A null session id is treated as logged out. The coupon data is handed to the
                // Quan singleton when nid is present, and the page opens without a claim request.
                if(sid == null) {
                    if (card.nid != null) {
                        Quan.getInstance().setData(card.nid, card.quanId, card.sellerId);
                    }
                    if(card.rebateUrl != null)
                        openWebActivity(card.rebateUrl);
                    else
                        openWebActivity(card.link);
                } else {
                    // A claim is sent only when quanId, source and sellerId are all non-null.
                    // Otherwise the page opens straight away.
                    if (card.quanId != null && card.source != null && card.sellerId != null)
                    {
                        KakaApiProcesser.getInstance().quanGet(card.quanId, card.source, card.sellerId, Login.getInstance(mContext).getUserId(), new AsyncDataListener() {
                            @Override
                            public void onProgress(String tag, int curPage, int totalPage)
                            {
                            }

                            @Override
                            public void onDataArrive(ApiResult apiResult)
                            {
                                // A failed claim shows a toast, using the server's description
                                // when there is one. Navigation still goes ahead, so the page
                                // opens whether the claim succeeded or failed.
                                if(!apiResult.isSuccess())
                                {
                                    if (StringUtils.isEmpty(apiResult.errDescription))
                                        Utils.makeToast(R.string.quan_get_failed);
                                    else
                                        Utils.makeToast(apiResult.errDescription);
                                }
                                if(card.rebateUrl != null)
                                    openWebActivity(card.rebateUrl);
                                else
                                    openWebActivity(card.link);
                            }
                        });
                    } else {
                        if (card.rebateUrl != null)
                            openWebActivity(card.rebateUrl);
                        else
                            openWebActivity(card.link);
                    }
                }
            } else {
                // Wap items open their link in the web view. Other items open the detail screen
                // with type, seller, nid and engineSrc as extras.
                if(card.wap) {
                    TBS.Page.buttonClicked("WebMobile_Button");
                    openWebActivity(card.link);
                } else {
                    TBS.Page.buttonClicked("WebPC_Button");
                    Intent intent = new Intent(mContext, AuctionDetailActivity.class);
                    intent.putExtra("type", card.type);
                    intent.putExtra("seller", card.seller);
                    intent.putExtra("nid", card.nid);
                    intent.putExtra("engineSrc", card.engineSrc);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * This is the shared exit for every web-bound branch. Callers prefer rebateUrl when it is
     * non-null, except the wap branch, which always uses link.
     */
    private void openWebActivity(String url) {
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }
}
