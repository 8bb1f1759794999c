/*
 * Shows a dialog for a scanned web link, records it in history, and offers share, copy and open
 * actions. It takes the card's title and icon where present and fills empty ones with per-site
 * defaults, chosen by the first domain check the link passes. The factory methods pack icon, title
 * and link into the argument Bundle, and onCreateView reads them back, so the values survive
 * fragment recreation. onClick relies on the fields and qrTypeImg that onCreateView sets.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.taobao.chardet.StringUtils;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.util.TbCdn;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.utshare.DefaultShareView;
import com.ut.share.ShareAPI;
import com.ut.share.view.ShareView;

public class QrInternetDailogFragment extends KaDialogFragment implements
        View.OnClickListener {
    private ImageView qrTypeImg;
    private int mContetType;
    private String mLink;
    private String mIconLink;
    private String mStrTitle;
    public String mStrContent;

    /**
     * Keys missing from the card come back as null from fastjson's getString, and the other
     * factory stores them unchanged.
     */
    public static QrInternetDailogFragment newInstance(JSONObject card) {
        String icon = card.getString("icon");
        String title = card.getString("title");
        String link = card.getString("link");
        return newInstance(icon, title, link);
    }

    public static QrInternetDailogFragment newInstance(String icon,
            String title, String link) {
        QrInternetDailogFragment f = new QrInternetDailogFragment();
        Bundle args = new Bundle();
        args.putString("icon", icon);
        args.putString("title", title);
        args.putString("link", link);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The fields are refilled from the arguments each time a view is built, so a default title
        // chosen for an earlier view does not carry over.
        mIconLink = getArguments().getString("icon");
        mStrTitle = getArguments().getString("title");
        mLink = getArguments().getString("link");

        init();

        View v = inflater.inflate(R.layout.dialog_qr_interest_result, container);
        // Colour 0 is fully transparent ARGB, so only the layout's own background shows around the
        // dialog content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        qrTypeImg = (ImageView) v.findViewById(R.id.qr_product_img);
        TextView qrTitle = (TextView) v.findViewById(R.id.dialog_qr_title);
        TextView qrContent = (TextView) v.findViewById(R.id.dailog_qr_content);

        // A null icon skips loading here and leaves the domain branches below to supply a built-in
        // drawable. A non-null icon gets the TbCdn suffix before loading, so history also stores
        // the suffixed URL.
        if (mIconLink != null) {
            mIconLink = TbCdn.appendingCdnType(mIconLink, 7);
            mImageBinder.setImageDrawable(mIconLink, qrTypeImg);
        }
        shareButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_share);
        shareButton.setOnClickListener(this);

        copyButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_copy);
        copyButton.setOnClickListener(this);

        qrContent.setText(mLink);
        // The checks run in order and the first match wins. A title or icon given by the card is
        // kept and only an empty one is replaced; for example, a link that passes the taobao.com
        // check with a null title gets R.string.qr_taobao.
        if (Utils.isValidUrl(mLink, "taobao.com")) {// 淘宝
            if (StringUtils.isEmpty(mStrTitle)) {
                mStrTitle = getActivity().getResources().getString(
                        R.string.qr_taobao);
            }
            if (StringUtils.isEmpty(mIconLink)) {
                qrTypeImg.setImageResource(R.drawable.taobao_icon);
            }
        } else if (Utils.isValidUrl(mLink, "alipay.com")) {// 支付宝
            if (StringUtils.isEmpty(mStrTitle)) {
                mStrTitle = getActivity().getResources().getString(
                        R.string.qr_alipay);
            }
            if (StringUtils.isEmpty(mIconLink)) {
                qrTypeImg.setImageResource(R.drawable.alipay_icon);
            }
        } else if (Utils.isValidUrl(mLink, "tmall.com")) {// 天猫商城
            if (StringUtils.isEmpty(mStrTitle)) {
                mStrTitle = getActivity().getResources().getString(
                        R.string.qr_tmall);
            }
            if (StringUtils.isEmpty(mIconLink)) {
                qrTypeImg.setImageResource(R.drawable.tmall_icon);
            }

        } else {// 网址
            // No domain check matched, so the generic internet title and icon are the fallbacks.
            if (StringUtils.isEmpty(mStrTitle)) {
                mStrTitle = getActivity().getResources().getString(
                        R.string.qr_internet);
            }

            if (StringUtils.isEmpty(mIconLink)) {
                qrTypeImg.setImageResource(R.drawable.internet_icon);
            }
        }

        // This runs after the defaults so that history gets the resolved title. The link is passed
        // twice, and the possibly suffixed icon URL goes last.
        KakaDbAdapter.getInstance().addHistory(
                10, mStrTitle, mLink, mLink,
                null, mIconLink);

        qrTitle.setText(mStrTitle);

        // A click on the dialog body falls through to onClick's last branch, which opens the link
        // in WebviewActivity.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Each share click builds a new ShareAPI, turns off the platforms returned by
        // Utils.getUTShareDisabledPlatforms, and then dismisses the dialog.
        if (R.id.qr_dialog_share_component_btn_share == v.getId()) {
            ShareView shareView = new DefaultShareView(getActivity(),
                    getKaCallback());
            ShareAPI share = new ShareAPI(getActivity(), getActivity()
                    .getLocalClassName(), shareView,
                    "YOUR_WEIXIN_APP_ID");
            share.setDisableSharePlatforms(Utils.getUTShareDisabledPlatforms());
            // This covers a title that is still empty after onCreateView's defaults.
            if (TextUtils.isEmpty(mStrTitle)) {
                mStrTitle = getString(R.string.link_share_title);
            }
            Bitmap imgForShare = null;
            // The ImageView may hold a drawable that is not a bitmap, or none at all, which throws
            // ClassCastException or NullPointerException; in either case sharing goes on without
            // an image.
            try {
                imgForShare = ((BitmapDrawable) qrTypeImg.getDrawable())
                        .getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
                imgForShare = null;
            }
            // The one title fills all three text arguments.
            share.shareWithView(mStrTitle, mStrTitle, mStrTitle, imgForShare,
                    mLink);
            // The callback was already handed to the share view, so the fragment's own reference
            // is cleared before dismissing.
            setKaCallback(null);
            dismiss();
        } else if (R.id.qr_dialog_share_component_btn_copy == v.getId()) {
            // This uses the older android.text ClipboardManager. Copying keeps the dialog open and
            // only shows a centred toast.
            ClipboardManager cm = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(mLink);
            Toast toast = Toast.makeText(getActivity(),
                    getResources().getString(R.string.copyed),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("url", mLink);
            getActivity().startActivity(intent);
        }
    }
}
