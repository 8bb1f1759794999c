/*
 * Shows a dialog for a scanned code. newInstance stores a link URL, an image URL and the code in
 * the fragment arguments, and onCreateView reads them back under the same keys. The code is shown
 * after a resource label, and the image is bound to an image view. Tapping the image logs a click
 * event and opens the link in WebviewActivity while the dialog stays open. One button opens
 * UgcTakePictureActivity with the code and closes the dialog, and the other button only closes it.
 */
package com.cyrarex.kaka.ugc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.UgcTakePictureActivity;
import com.cyrarex.kaka.WebviewActivity;
import com.cyrarex.kaka.view.KaDialogFragment;
import com.taobao.statistic.TBS;

public class UgcDailog extends KaDialogFragment {

    private String mUrlLink;
    private String mUrlImage;
    private ImageView mUgcActivity;
    private String mCode;

    /**
     * The values go into the argument Bundle rather than fields, so they survive the fragment
     * being recreated. The keys written here must match the ones read in onCreateView.
     */
    public static UgcDailog newInstance(String urlActivityLink,
            String urlActivityImage, String code) {
        UgcDailog f = new UgcDailog();
        Bundle args = new Bundle();
        args.putString("urllink", urlActivityLink);
        args.putString("urlimage", urlActivityImage);
        args.putString("code", code);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // If the fragment was built without newInstance, getArguments() returns null and these
        // reads throw a NullPointerException.
        mUrlLink = getArguments().getString("urllink");
        mUrlImage = getArguments().getString("urlimage");
        mCode = getArguments().getString("code");
        init();
        View v = inflater.inflate(R.layout.dialog_ugc, container);
        final TextView tvUnkownCode = (TextView) v
                .findViewById(R.id.ugc_discover_unkown_code);
        // Java string concatenation turns a null mCode into the text "null", so a missing code
        // still shows the label.
        tvUnkownCode.setText(getResources().getString(
                R.string.ugc_discover_unkowncode)
                + mCode);

        mUgcActivity = (ImageView) v.findViewById(R.id.ugc_activity_detail);
        mUgcActivity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startUGCActivityDetail(mUrlLink);
            }
        });

        mImageBinder.setImageDrawable(mUrlImage, mUgcActivity);
        final Button btnTakePicture = (Button) v
                .findViewById(R.id.ugc_take_picture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTakePictureActivity();
            }
        });

        final Button btnCancel = (Button) v.findViewById(R.id.ugc_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Unlike the image tap, this path closes the dialog after launching the capture screen. The
     * code is passed under the key "barcode".
     */
    private void startTakePictureActivity() {
        Intent intent = new Intent(getActivity(), UgcTakePictureActivity.class);
        intent.putExtra("barcode", mCode);
        getActivity().startActivity(intent);
        dismiss();
    }

    /**
     * The click is logged under "UGC_Banner_Click" before the web page is launched. The dialog is
     * not dismissed here.
     */
    private void startUGCActivityDetail(String urlLink) {
        TBS.Page.buttonClicked("UGC_Banner_Click");
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("url", urlLink);
        getActivity().startActivity(intent);
    }
}
