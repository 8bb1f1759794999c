/*
 * Lists offline sellers, one body row per Auction showing the seller name and price. Tapping a row
 * opens the store map screen keyed by that seller's name. Only the first entry's price is drawn in
 * red. The list is not sorted here, so the caller's order decides which row that is.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.StoreMapViewActivity;
import com.cyrarex.kaka.mtop.model.Auction;

import java.util.List;

public class OfflineCard extends CardView implements View.OnClickListener
{
    private LayoutInflater mInflater;

    public OfflineCard(Context context, List<Auction> card)
    {
        super(context, R.drawable.card_icon_offline, R.string.card_title_offline, 0xff5d6875, 0);
        mInflater = LayoutInflater.from(context);

        for(int i = 0 ; i < card.size(); i ++)
        {
            if(i == 0)
                addOfflineItem(card.get(i),true);
            else
                addOfflineItem(card.get(i),false);
        }
    }

    private void addOfflineItem(Auction auction,boolean bLowest)
    {
        // The row is inflated without a parent so that addListItem supplies its layout params and
        // any divider before it.
        View view = mInflater.inflate(R.layout.listitem_card_offline, null);
        TextView tvSeller = (TextView)view.findViewById(R.id.offline_card_item_seller);
        View view1 = view.findViewById(R.id.offline_card_item_price);
        view1.getBottom();
        TextView tvPrice = (TextView)view.findViewById(R.id.offline_card_item_price);
        view.setOnClickListener(this);
        if(bLowest)
            tvPrice.setTextColor(Color.RED);
        // The price is appended as it is after the currency sign, so its text comes straight from
        // the value of Auction.price.
        tvPrice.setText("￥" + auction.price + "");
        tvSeller.setText(auction.seller);
        // The tag carries the Auction to onClick, which reads it back from the tapped view instead
        // of keeping a list.
        view.setTag(auction);
        view.setBackgroundResource(R.drawable.bg_listcard_item);
        addListItem(view);
    }

    @Override
    public void onClick(View v)
    {
        // mContext here is the protected field inherited from CardView.
        Auction card = (Auction)v.getTag();
        if(card != null)
        {
            Intent intent = new Intent(mContext, StoreMapViewActivity.class);
            intent.putExtra("key", card.seller);
            mContext.startActivity(intent);
        }
    }
}
