/*
 * Shows an inflated layout as a full-width, wrap-height popup and lets callers append styled
 * buttons into a container inside that layout. The layout must contain the staging-area id for
 * addButton to work. A cancel button, when the layout has one, dismisses the popup.
 */
package com.cyrarex.kaka.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyrarex.kaka.R;

public final class KakaActionSheet extends PopupWindow {
    
    Context mCtx;
    
    LinearLayout mContainer;
    
    LinearLayout.LayoutParams mLp;
    
    public KakaActionSheet(Context ctx, LayoutInflater li) {
        // Uses the photo-picking layout when no layout id is given.
        this(ctx, li, R.layout.actionsheet_pickphoto);
    }
    
    public KakaActionSheet(Context ctx, LayoutInflater li, int sheetBodyLayout) {
        this(ctx, li.inflate(sheetBodyLayout, null));
    }
    
    public KakaActionSheet(Context ctx, View sheetBody) {
        super(sheetBody, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOutsideTouchable(false);
        mCtx = ctx;
        mContainer = (LinearLayout) sheetBody.findViewById(R.id.layout_actionSheet_stagingArea);
        // One LayoutParams instance is shared by all added buttons, so the margins from the latest
        // addButton call apply to every button.
        mLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button c = (Button) sheetBody.findViewById(R.id.btn_actionSheet_pickPhoto_cancel);
        if (c != null) {
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KakaActionSheet.this.dismiss();
                }
            });
        }
    }
    
    /**
     * Margin and padding are in pixels and apply vertically only; the label comes from the string
     * resource id.
     */
    public void addButton(int margin, int padding, int textStrId, View.OnClickListener l) {
        mLp.setMargins(0, margin, 0, margin);
        Button _b = new Button(mCtx);
        _b.setLayoutParams(mLp);
        _b.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.global_btnbg_slimlight));
        _b.setTextColor(0xFF4C5159);
        String _g_text = mCtx.getString(textStrId);
        _b.setText(_g_text.toCharArray(), 0, _g_text.length());
        mContainer.addView(_b);
        _b.setPadding(0, padding, 0, padding);
        _b.setOnClickListener(l);
    }

}
