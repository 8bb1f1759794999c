/*
 * Runs an SSO login off the UI thread through the static MainActivity.mSsoLogin, then stores the
 * session fields in the Login singleton on the UI thread. doInBackground turns each caught
 * exception into a result that carries a message in mRetInfo. onPostExecute treats a non-null
 * mNick as success and then notifies the callback. On failure, mNeedUserLogin decides whether
 * anything happens at all. mNeedFailCallback then chooses between opening LoginActivity and
 * calling onSSOLoginFailed.
 */
package com.cyrarex.kaka.ssologin;

import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.cyrarex.kaka.MainActivity;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.login.LoginActivity;
import com.taobao.android.sso.SsoManager;
import com.taobao.android.ssologin.TaoSsoLoginResult;
import com.taobao.android.ssologin.net.ApiResultNetworkErrorException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

/**
 * sso登录用线程类
 * 
 * 
 */
public class KakaSSOLoginTask extends AsyncTask<Void, Void, TaoSsoLoginResult> {

    // 用户是否需要登录（在sso登录失败时，用户登录流程）
    private boolean mNeedUserLogin = false;

    // sso登录线程结束回调interface
    public interface SSOLoginCallback {

        /**
         * Called on the UI thread only after every login field has been written to Login.
         */
        public void onSSOLoginSuccess();

        /**
         * Called only when login failed, mNeedUserLogin is true and mNeedFailCallback is true.
         */
        public void onSSOLoginFailed();
    }

    /**
     * Used for Login.getInstance and, on the failure path without a fail callback, cast to
     * Activity to start LoginActivity.
     */
    public Context context;

    // sso登录线程结束回调处理实例
    private SSOLoginCallback mCallback = null;

    // sso登录失败时是否回调（否则跳转到登录界面）
    private boolean mNeedFailCallback = false;

    /**
     * With no callback, success is silent, and a failed login with needLogin true opens
     * LoginActivity.
     */
    public KakaSSOLoginTask(boolean needLogin, Context context) {
        mNeedUserLogin = needLogin;
        this.context = context;
    }

    public KakaSSOLoginTask(boolean needLogin, Context context, SSOLoginCallback callback) {
        mNeedUserLogin = needLogin;
        this.context = context;
        mCallback = callback;
    }

    /**
     * needFailCallback replaces the LoginActivity jump with onSSOLoginFailed; it has no effect
     * when needLogin is false.
     */
    public KakaSSOLoginTask(boolean needLogin, boolean needFailCallback, Context context, SSOLoginCallback callback) {
        mNeedUserLogin = needLogin;
        this.context = context;
        mCallback = callback;
        mNeedFailCallback = needFailCallback;
    }

    @Override
    protected void onPostExecute(TaoSsoLoginResult result) {
        // Success is judged by a non-null nick alone, so a null result and a result without a nick
        // both take the failure branch.
        if (result != null && result.mNick != null) {
            // 存储用户登录信息
            Login.getInstance(context).setNick(result.mNick);
            // The sid, ecode, top session and user id are copied as they stand, with no check of
            // their own.
            Login.getInstance(context).setSid(result.mSid);
            Login.getInstance(context).setEcode(result.mEcode);
            Login.getInstance(context).setTopsession(result.mTopsession);
            Login.getInstance(context).setUserId(result.mUserid);
            Login.getInstance(context).setUserName(result.mNick);

            if (null != mCallback)
                mCallback.onSSOLoginSuccess();
        } else {
            // SSO登录失败&&需要用户登录 直接跳转到登录界面 以共享手机用户登录信息
            if (mNeedUserLogin) {
                // On this path the context must be an Activity, since it is cast to call
                // startActivity.
                if (!mNeedFailCallback) {
                    Intent iLogin = new Intent();
                    iLogin.setClass(context, LoginActivity.class);
                    ((Activity) context).startActivity(iLogin);
                } else {
                    // If no callback was given, a failure with needFailCallback set ends here with
                    // no action.
                    if (null != mCallback)
                        mCallback.onSSOLoginFailed();
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected TaoSsoLoginResult doInBackground(Void... params) {
        // 登录失败时mNick为null，mRetInfo为错误信息
        TaoSsoLoginResult ret = new TaoSsoLoginResult();
        try {
            // A successful call replaces the pre-built result entirely with the one returned by
            // Login().
            ret = (TaoSsoLoginResult) MainActivity.mSsoLogin.Login();
        } catch (SocketTimeoutException e1) {
            ret.mRetInfo = "请求超时";
            e1.printStackTrace();
            return ret;
        } catch (ApiResultNetworkErrorException e1) {
            ret.mRetInfo = "网络错误";
            e1.printStackTrace();
            return ret;
        } catch (SsoManager.UnauthorizedAccessException e1) {
            ret.mRetInfo = "授权失败，请确定客户端加入白名单";
            e1.printStackTrace();
            return ret;
        } catch (AuthenticatorException e1) {
            ret.mRetInfo = "sso 服务错误";
            e1.printStackTrace();
            return ret;
        } catch (CertificateException e1) {
            ret.mRetInfo = "https证书错误";
            e1.printStackTrace();
            return ret;
        } catch (IOException e1) {
            ret.mRetInfo = "网络错误";
            e1.printStackTrace();
            return ret;
        }

        return ret;
    }

}
