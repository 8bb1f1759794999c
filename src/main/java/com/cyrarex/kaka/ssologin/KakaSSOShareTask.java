/*
 * Shares a stored SSO token and nickname through the static MainActivity.mSsoLogin on a background
 * thread. Any authorization or service error message is returned as the task result. The arguments
 * given to execute are not read; the data comes only from the KakaSSOLoginInfo passed to the
 * constructor.
 */
package com.cyrarex.kaka.ssologin;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.os.AsyncTask;
import android.taobao.util.TaoLog;
import android.text.TextUtils;

import com.cyrarex.kaka.MainActivity;
import com.taobao.android.sso.SsoManager;

/**
 * KakaのSSO共享用线程类
 * 
 * 
 */
public class KakaSSOShareTask extends AsyncTask<String, Void, String> {

    // 调用线程的context
    private Context context;

    private KakaSSOLoginInfo mli;

    public KakaSSOShareTask(KakaSSOLoginInfo li, Context context) {
        this.context = context;
        this.mli = li;
    }

    @Override
    protected void onPostExecute(String errInfo) {
        // The result is forwarded to the superclass only when a message exists; null means the
        // share ran or was skipped.
        if (errInfo != null) {
            super.onPostExecute(errInfo);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String errInfo = null;
        try {
            // When mSsoLogin is null, the share is skipped with only a debug log, and the task
            // returns null.
            if (MainActivity.mSsoLogin == null)
                TaoLog.Logd("pp_sso", "MainActivity.mSsoLogin is null");
            // 共享SSO Token信息
            if (MainActivity.mSsoLogin != null && mli != null && !TextUtils.isEmpty(mli.mUserName) && !TextUtils.isEmpty(mli.mSsoToken)) {
                MainActivity.mSsoLogin.shareSsoToken(mli.mSsoToken, mli.mUserName);
            }

        } catch (SsoManager.UnauthorizedAccessException e) {
            e.printStackTrace();
            errInfo = "授权失败，请确定客户端加入白名单";
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            errInfo = "sso 服务错误";
        }
        return errInfo;
    }

}
