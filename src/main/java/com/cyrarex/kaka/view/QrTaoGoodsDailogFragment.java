/*
 * Shows a dialog for a scanned goods card with picture, title and price, records it in history,
 * and offers share, copy and open actions. newInstance runs the picture through TbCdn before
 * storing it in the arguments, so onCreateView and the history entry both receive the processed
 * URL. onClick shares whatever title the TextView holds and uses the mLink that onCreateView set.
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

public class QrTaoGoodsDailogFragment extends KaDialogFragment implements
        View.OnClickListener {

    private ImageView qrTypeImg;

    private String mLink;

    private TextView qrTitle;
    private String nid;

    /**
     * Keys missing from the card arrive as null and drive the fallbacks in onCreateView: a null
     * price shows R.string.qr_no_price.
     */
    public static QrTaoGoodsDailogFragment newInstance(JSONObject card) {
        QrTaoGoodsDailogFragment f = new QrTaoGoodsDailogFragment();
        Bundle args = new Bundle();
        String pic = card.getString("pic");
        pic = TbCdn.appendingCdnType(pic, 7);

        String title = card.getString("title");
        String link = card.getString("link");
        String price = card.getString("price");
        args.putString("pic", pic);
        args.putString("link", link);
        args.putString("title", title);
        args.putString("price", price);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        init();

        View v = inflater.inflate(R.layout.dialog_qr_tao_goods, container);
        qrTypeImg = (ImageView) v.findViewById(R.id.qr_product_img);
        qrTitle = (TextView) v.findViewById(R.id.dialog_qr_title);
        TextView qrContent = (TextView) v.findViewById(R.id.dailog_qr_content);

        copyButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_copy);
        copyButton.setOnClickListener(this);
        shareButton = (Button) v
                .findViewById(R.id.qr_dialog_share_component_btn_share);
        shareButton.setOnClickListener(this);
        String pic = getArguments().getString("pic");
        String title = getArguments().getString("title");
        String link = getArguments().getString("link");
        String price = getArguments().getString("price");
        // A history entry of type 1 is written each time the view is built, before the fields are
        // filled in.
        KakaDbAdapter.getInstance().addHistory(
                1, title, link, link,
                null, pic);
        mLink = link;
        // The remote picture is used when present, otherwise the built-in goods icon.
        if (pic != null) {
            mImageBinder.setImageDrawable(pic, qrTypeImg);
        } else {
            qrTypeImg.setImageResource(R.drawable.goods_icon);
        }

        if (price == null) {
            qrContent.setText(R.string.qr_no_price);
        } else {
            // A price string of 19.90 shows as ￥ 19.90; the text is inserted as given, without
            // number formatting.
            qrContent.setText(String.format("￥ %s", price));
        }
        // A null title leaves the TextView empty, and sharing then sends empty strings.
        qrTitle.setText(title);

        // A click on the dialog body falls through to onClick's last branch and opens mLink in
        // WebviewActivity.
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Each share click builds a new ShareAPI with the platforms from
        // Utils.getUTShareDisabledPlatforms turned off, then dismisses the dialog.
        if (R.id.qr_dialog_share_component_btn_share == v.getId()) {
            ShareView shareView = new DefaultShareView(getActivity(),
                    getKaCallback());
            ShareAPI share = new ShareAPI(getActivity(), getActivity()
                    .getLocalClassName(), shareView,
                    "YOUR_WEIXIN_APP_ID");
            share.setDisableSharePlatforms(Utils.getUTShareDisabledPlatforms());
            Bitmap imgForShare = null;
            // A drawable that is not a bitmap, or a missing one, throws here; sharing then goes on
            // with a null image.
            try {
                imgForShare = ((BitmapDrawable) qrTypeImg.getDrawable())
                        .getBitmap();
            } catch (Exception e) {
                e.printStackTrace();
                imgForShare = null;
            }
            // The title is read back from the view so the shared text matches what the dialog
            // shows.
            share.shareWithView(qrTitle.getText().toString(), qrTitle
                    .getText().toString(), qrTitle.getText().toString(),
                    imgForShare, mLink);
            // The share view already holds the callback, so the fragment's reference is cleared
            // before dismissing.
            setKaCallback(null);
            dismiss();
        } else if (R.id.qr_dialog_share_component_btn_copy == v.getId()) {
            // Copying keeps the dialog open and confirms with a centred short toast.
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
