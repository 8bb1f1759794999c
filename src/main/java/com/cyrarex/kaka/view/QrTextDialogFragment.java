/*
 * Builds the text-result dialog from the string that newInstance stores in the fragment's
 * arguments, so the text comes back when the fragment is recreated from its Bundle. onCreateView
 * reads the text, fills the view, wires both buttons to this fragment and records a history entry.
 * onClick tells the buttons apart by view id. Share hands the text to the share SDK and closes the
 * dialog; copy puts the text on the clipboard and leaves the dialog open.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.util.Utils;
import com.cyrarex.kaka.utshare.DefaultShareView;
import com.ut.share.ShareAPI;
import com.ut.share.view.ShareView;

/**
 * Result dialog for a scanned plain-text code: shows the text, records it in history (type 3),
 * and offers share and copy.
 */
public class QrTextDialogFragment extends KaDialogFragment implements View.OnClickListener {

    /**
     * Set only in onCreateView, which onClick relies on having run first.
     */
    private String mText;

    public static QrTextDialogFragment newInstance(String text) {
        QrTextDialogFragment f = new QrTextDialogFragment();
        Bundle args = new Bundle();
        // The key "text" must match the one read in onCreateView.
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mText = getArguments().getString("text");

        init();

        View v = inflater.inflate(R.layout.dialog_qr_text_result, container);
        TextView qrContent = (TextView) v.findViewById(R.id.dailog_qr_content);
        qrContent.setText(mText);

        shareButton = (Button) v.findViewById(R.id.qr_dialog_share_component_btn_share);
        shareButton.setOnClickListener(this);
        copyButton = (Button) v.findViewById(R.id.qr_dialog_share_component_btn_copy);
        copyButton.setOnClickListener(this);

        // Runs each time the view is created, so each creation adds one history entry.
        KakaDbAdapter.getInstance().addHistory(3, getString(R.string.qr_text), mText, mText,
                null, null);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (R.id.qr_dialog_share_component_btn_share == v.getId()) {
            // The host's callback is read here, before the lines below clear it.
            ShareView shareView = new DefaultShareView(getActivity(), getKaCallback());
            ShareAPI share = new ShareAPI(getActivity(), getActivity().getLocalClassName(),
                    shareView, "YOUR_WEIXIN_APP_ID");
            // The platforms hidden from the share view come from Utils.
            share.setDisableSharePlatforms(Utils.getUTShareDisabledPlatforms());
            share.shareWithView(mText, mText, mText, null, null);
            // Cleared before dismiss, as in the other result dialogs: the share view tells the
            // callback when it closes.
            setKaCallback(null);
            dismiss();
        } else if (R.id.qr_dialog_share_component_btn_copy == v.getId()) {
            ClipboardManager cm = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // Plain text through the old android.text clipboard API, replacing whatever was on the
            // clipboard.
            cm.setText(mText);
            Toast toast = Toast.makeText(getActivity(),
                    getResources().getString(R.string.copyed), Toast.LENGTH_SHORT);
            // The toast shows in the middle of the screen with no offset.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
