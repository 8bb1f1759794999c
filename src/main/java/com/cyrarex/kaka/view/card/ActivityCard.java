/*
 * Shows a card with a title and body text taken from a layout, and opens the web view screen on
 * the stored link when tapped. The four-argument constructor does all of the setup. The
 * two-argument constructor, used when the card is inflated from XML, only stores the context, so
 * its text views and its link stay null.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;

public class ActivityCard extends FrameLayout implements View.OnClickListener
{
    private Context mContext;
    private TextView mTVTitle;
    private TextView mTVContent;
    private String mLink;

    public ActivityCard(Context context, AttributeSet atr)
    {
        super(context, atr);
        mContext = context;
    }

    public ActivityCard(Context context, String title, String content, String link)
    {
        super(context);
        mContext = context;
        mLink = link;
        // Inflating with this card as the root puts the layout's contents inside the card, so the
        // returned container is the card itself. The click listener set on it is the same one that
        // is set again at the end.
        View container = LayoutInflater.from(getContext()).inflate(R.layout.card_activity, this);
        container.setOnClickListener(this);

        mTVTitle = (TextView)container.findViewById(R.id.card_activity_title);
        mTVContent = (TextView)container.findViewById(R.id.card_activity_content);

        mTVTitle.setText(title);
        mTVContent.setText(content);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The link goes under the "url" extra, the same key that ExtendCard, OnlineCard and
        // ProductHeadCard use for their web view URLs.
        Intent intent = new Intent(mContext, WebviewActivity.class);
        intent.putExtra("url", mLink);
        mContext.startActivity(intent);
    }
}
