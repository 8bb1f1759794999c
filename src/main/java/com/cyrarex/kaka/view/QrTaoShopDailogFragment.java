/*
 * Shows a dialog for a scanned shop card with picture and title, records it in history, and offers
 * share, copy and open actions. newInstance runs the picture URL through TbCdn and stores pic,
 * title and link in the arguments. onCreateView reads them back, picks a remote or built-in image
 * and sets mLink for onClick. Sharing takes its text from the title TextView.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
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

public class QrTaoShopDailogFragment extends KaDialogFragment implements
        View.OnClickListener {

    private JSONObject mCard;
    private ImageView qrTypeImg;

    private TextView qrTitle;
    private String mLink;
    public String mStrContent;

    /**
     * pic is stored after TbCdn processing; whenever the stored value is null, onCreateView falls
     * back to an icon chosen from the link text.
     */
    public static QrTaoShopDailogFragment newInstance(JSONObject card) {
        QrTaoShopDailogFragment f = new QrTaoShopDailogFragment();

        Bundle args = new Bundle();
        String pic = card.getString("pic");
        pic = TbCdn.appendingCdnType(pic, 7);

        String title = card.getString("title");
        String link = card.getString("link");

        args.putString("pic", pic);
        args.putString("link", link);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String pic = getArguments().getString("pic");
        String title = getArguments().getString("title");
        String link = getArguments().getString("link");

        init();

        View v = inflater.inflate(R.layout.dialog_qr_tao_shop, container);
        qrTypeImg = (ImageView) v.findViewById(R.id.qr_product_img);
        qrTitle = (TextView) v.findViewById(R.id.dialog_qr_title);

        mLink = link;

        shareButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_share);
        shareButton.setOnClickListener(this);

        copyButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_copy);
        copyButton.setOnClickListener(this);

        // The icon fallbacks are plain substring tests checked in order. A null pic with a link
        // containing tmall but not taobao gets tmall_icon, while a link containing both words gets
        // taobao_icon.
        if (pic != null) {
            mImageBinder.setImageDrawable(pic, qrTypeImg);
        } else if (link.contains("taobao")) {
            qrTypeImg.setImageResource(R.drawable.taobao_icon);
        } else if (link.contains("tmall")) {
            qrTypeImg.setImageResource(R.drawable.tmall_icon);
        } else {
            qrTypeImg.setImageResource(R.drawable.shop_icon);
        }

        // History type 15 stores the CDN-suffixed picture URL, or null.
        KakaDbAdapter.getInstance().addHistory(
                15, title, link, link, null, pic);
        qrTitle.setText(title);

        // A click on the dialog body falls through to onClick's last branch and opens mLink in
        // WebviewActivity.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Each share click builds a new ShareAPI, turns off the platforms from
        // Utils.getUTShareDisabledPlatforms, and then dismisses the dialog.
        if (R.id.qr_dialog_share_component_btn_share == v.getId()) {
            ShareView shareView = new DefaultShareView(getActivity(),
                    getKaCallback());
            ShareAPI share = new ShareAPI(getActivity(), getActivity()
                    .getLocalClassName(), shareView,
                    "YOUR_WEIXIN_APP_ID");
            share.setDisableSharePlatforms(Utils.getUTShareDisabledPlatforms());
            Bitmap imgForShare = null;
            // A drawable that is not a bitmap, or none, throws here and is caught, so the share
            // proceeds without an image.
            try {
                imgForShare = ((BitmapDrawable) qrTypeImg.getDrawable())
                        .getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
                imgForShare = null;
            }
            // The displayed title fills all three text arguments, so sharing matches what the user
            // sees.
            share.shareWithView(qrTitle.getText().toString(), qrTitle
                    .getText().toString(), qrTitle.getText().toString(),
                    imgForShare, mLink);
            // The callback now lives in the share view, so the fragment's reference is cleared
            // before dismissing.
            setKaCallback(null);
            dismiss();
        } else if (R.id.qr_dialog_share_component_btn_copy == v.getId()) {
            // Copying leaves the dialog open and confirms with a short toast centred on screen.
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
