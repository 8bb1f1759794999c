/*
 * Base fragment that tracks whether it is between onResume and onPause and manages one progress
 * dialog at a time. It also shows dialog fragments under the shared "dialog" tag and reports
 * lifecycle events to TBS. Subclasses must set Page_Name before calling super.onCreate so that TBS
 * page create, enter, leave and destroy events are sent.
 */
package com.cyrarex.kaka;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.cyrarex.kaka.view.KaDialogFragment;
import com.cyrarex.kaka.view.KakaProgressDialog;
import com.taobao.statistic.TBS;

import java.lang.reflect.Method;

public class KaFragment extends Fragment {


    private boolean bIsActive;
    protected String Page_Name;
    private KakaProgressDialog mProgressDialog;
    protected boolean isProgressing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getMethod finds only public methods of the runtime class and throws when there is
            // none; the catch below swallows that, so the call happens only where such a method
            // exists.
            Method downPolymorphic = getClass().getMethod("setSystemUiVisibility", int.class);
            if (downPolymorphic != null)
                downPolymorphic.invoke(this, 2);
        } catch (Exception e) {
            // ignore
        }

        isProgressing = false;

        if (Page_Name != null)
            TBS.Page.create(Page_Name);
    }

    public boolean getIsActive() {
        return bIsActive;
    }

    protected void showProgressDialog() {
        // Calls made while a dialog is already showing are ignored, so a second caller never opens
        // a second dialog.
        if (!isProgressing) {
            mProgressDialog = KakaProgressDialog.createDialog(getActivity());
            mProgressDialog.show();

            isProgressing = true;
        }
    }

    protected void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
        if (!isProgressing) {
            mProgressDialog = KakaProgressDialog.createDialog(getActivity());
            mProgressDialog.setOnCancelListener(onCancelListener);
            mProgressDialog.show();

            isProgressing = true;
        }
    }

    /**
     * Can be called again safely; it always resets the flag and drops the dialog reference, even
     * when nothing is showing.
     */
    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        isProgressing = false;
        mProgressDialog = null;
    }

    protected void showKaFragmentDialog(KaDialogFragment dialog) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one is visible at a time, and the back stack entry lets Back undo the change.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Page_Name != null)
            TBS.Page.destroy(Page_Name);
    }

    @Override
    public void onPause() {
        super.onPause();

        bIsActive = false;

        // Leaving the screen always closes the progress dialog, so a response that arrives later
        // finds isProgressing false.
        dismissProgressDialog();

        if (Page_Name != null)
            TBS.Page.leave(Page_Name);
    }


    @Override
    public void onResume() {
        super.onResume();

        bIsActive = true;

        if (Page_Name != null)
            TBS.Page.enter(Page_Name);
    }
}
