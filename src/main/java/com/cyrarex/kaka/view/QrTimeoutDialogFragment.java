/*
 * Shows an error dialog from R.layout.dialog_pclogin_error whose restart button only dismisses it.
 * The dialog takes no arguments, and newInstance just builds a fresh fragment.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.os.Bundle;
import android.taobao.apirequest.ApiRequestMgr;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;

public class QrTimeoutDialogFragment extends KaDialogFragment {
    public Context context = KakaApplication.getContext();
    ApiRequestMgr mReqMgr = ApiRequestMgr.getInstance();

    public static QrTimeoutDialogFragment newInstance() {
        QrTimeoutDialogFragment f = new QrTimeoutDialogFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        init();

        View v = inflater.inflate(R.layout.dialog_pclogin_error,container);
        // The restart click closes this fragment and does nothing else; no request is made from
        // this listener.
        v.findViewById(R.id.restart).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        QrTimeoutDialogFragment.this.dismiss();
                    }
                });

        return v;
    }
}
