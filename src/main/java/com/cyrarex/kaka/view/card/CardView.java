/*
 * Builds a vertical card in two steps. The constructor first adds a header row with an icon on the
 * left, the title to its right and an optional icon on the far right. Subclasses then add body
 * rows through addListItem, which puts a dotted divider between rows that follow one another. The
 * shorter constructors look up the title from a string resource and default to a black title with
 * no right icon. The context is kept in a protected field so subclasses can start activities from
 * it.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.CardDotLineView;

public class CardView extends LinearLayout
{
    protected Context mContext;
    private int     mPaddingSize = 5;

    public CardView(Context context, int headerImgResource, String headerTitle, int headerTitleColor, int rightView)
    {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);

        // The padding is read from the dimension resource in pixels and applied the same on all
        // four sides.
        int paddingSize = context.getResources().getDimensionPixelOffset(R.dimen.card_padding);

        setBackgroundResource(R.drawable.bg_underside);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        this.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
        // The header is a RelativeLayout so the icons and the title can be placed against each
        // other and against the row's edges. It becomes child 0 of the card, which addListItem
        // depends on.
        RelativeLayout rl = new RelativeLayout(context);
        this.addView(rl,lp);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ImageView imgView = new ImageView(context);
        imgView.setImageResource(headerImgResource);
        // The title is placed with RIGHT_OF this id, so the icon must carry it. Without it that
        // rule has no anchor.
        imgView.setId(R.id.cardview_img_title);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.setMargins(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.card_icon_right_margin), 0);
        rl.addView(imgView,rlp);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(headerTitle);

        tvTitle.setTextColor(headerTitleColor);
        // The text size is in scale-independent pixels, the default unit for TextView.setTextSize.
        tvTitle.setTextSize(13.3f);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp2.addRule(RelativeLayout.RIGHT_OF , R.id.cardview_img_title);
        rl.addView(tvTitle,rlp2);

        // Zero or a negative value means no right-hand icon. Both shorter constructors pass 0.
        if(rightView > 0)
        {
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp3.addRule(RelativeLayout.CENTER_VERTICAL);
            ImageView imgRightView = new ImageView(context);
            imgRightView.setImageResource(rightView);
            imgRightView.setPadding(0,0,0,0);
            rl.addView(imgRightView,rlp3);
        }

    }

    public CardView(Context context, int headerImgResource, int headerTitleResource, int headerTitleColor, int rightView)
    {
        this(context, headerImgResource,
                context.getResources().getString(headerTitleResource), headerTitleColor, rightView);
    }

    public CardView(Context context, int headerImgResource, int headerTitleResource, int headerTitleColor)
    {
        this(context, headerImgResource, context.getResources().getString(headerTitleResource), headerTitleColor, 0);
    }

    public CardView(Context context, int headerImgResource, int headerTitleResource)
    {
        this(context, headerImgResource, context.getResources().getString(headerTitleResource), Color.BLACK, 0);

    }

    protected void addListItem(View v)
    {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        // Child 0 is the header. The first body row is added when the count is 1, so it gets no
        // divider. The second row finds a count of 2 and gets a divider first, giving header, row,
        // divider, row.
        if (getChildCount() > 1)
        {
            CardDotLineView dotline = new CardDotLineView(mContext);
            // The divider is 2 pixels tall and spans the full width, with card padding above and
            // below it.
            LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            lp2.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.card_padding), 0, mContext.getResources().getDimensionPixelSize(R.dimen.card_padding));
            addView(dotline,lp2);
        }
        addView(v, lp);
    }
}
