/*
 * Builds a product header card showing a title and an image slot that callers fill through
 * getProductImage. Tapping it opens the web view on a search URL built from the stored keyword,
 * which is URL-encoded as UTF-8.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProductHeadCard extends FrameLayout implements View.OnClickListener
{

    private ImageView mImageView;
    private Context mContext;
    private String mKeyword;

    public ProductHeadCard(Context context, AttributeSet atr)
    {
        super(context, atr);
    }

    public ProductHeadCard(Context context, String imgRef, String title, String keyWord)
    {
        super(context);
        mContext = context;
        mKeyword = keyWord;
        // The layout is inflated into this frame, so the views found below belong to the card. The
        // image view is left empty here.
        View container = LayoutInflater.from(getContext()).inflate(R.layout.card_product, this);

        TextView titleTextView = (TextView)container.findViewById(R.id.card_title);
        titleTextView.setText(title);

        mImageView = (ImageView)container.findViewById(R.id.card_img_ref);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(mContext, WebviewActivity.class);
        String keyWord = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this exception should not
            // happen. If it did, keyWord would stay null and the raw keyword would be used. As an
            // example of the encoding, "red shoes" becomes "red+shoes".
            keyWord = URLEncoder.encode(mKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        intent.putExtra("url", String.format("http://s.m.taobao.com/search.htm?q=%s", keyWord == null ? mKeyword : keyWord));
        mContext.startActivity(intent);
    }

    /**
     * This returns null for cards built with the XML constructor, which inflates nothing.
     */
    public ImageView getProductImage() {
        return mImageView;
    }
}
