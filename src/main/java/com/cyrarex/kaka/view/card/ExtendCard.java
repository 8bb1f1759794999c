/*
 * Builds a single-row link card whose CardView header shows a fixed icon, the given title in black
 * and an arrow on the right. Tapping anywhere on the card opens the web view screen on the stored
 * link under the "url" extra.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;

public class ExtendCard extends CardView implements View.OnClickListener
{
    private Context mContext;
    private String mLink;

    public ExtendCard(Context context, String title, String link)
    {
        super(context, R.drawable.card_icon_tmall, title, Color.BLACK, R.drawable.arrow);
        mLink = link;
        mContext = context;
        mLink = link;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.putExtra("url", mLink);
        mContext.startActivity(intent);
    }

}
