/*
 * Connects the app to Sina Weibo through the Weibo SDK, keeping one shared Weibo object whose
 * accessToken field is the session every call here uses. The token is loaded from
 * AccessTokenKeeper in the constructor, replaced and persisted by onBindResultBack, and reset by
 * unBind. The share methods check that token before calling StatusesAPI, and they turn the SDK's
 * RequestListener callbacks into ShareListener calls with messages from string resources or a
 * fixed literal. A private preference file, sinaweibopreference, caches the screen name and uid,
 * and unBind wipes it along with the stored token.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.util.KakaLog;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWBProcesser
        implements IWebAuthShareProcesser, ISina {
    /**
     * Comes from Weibo.getInstance, so its accessToken field is what every StatusesAPI, AccountAPI
     * and UsersAPI object here is built from.
     */
    Weibo weibo;
    /**
     * Constructor context; it backs the token keeper, the preference file and the string lookups
     * inside the share callbacks, which read SinaWBProcesser.this.context rather than the method's
     * own context argument.
     */
    Context context;

    public SinaWBProcesser(Context context) {
        this.context = context;
        this.weibo = Weibo.getInstance(ShareConfig.SINA_APP_KEY, ShareConfig.SINA_REDIRECT_URL);
        // Restores the token saved by an earlier onBindResultBack, so a bound session survives a
        // restart without authorizing again.
        weibo.accessToken = AccessTokenKeeper.readAccessToken(context);
    }

    /**
     * Posts nothing itself: the text and picture path travel as the "key_content" and "key_pic"
     * extras to ShareSinaActivity, started from the given activity.
     */
    public void share(String content, String picPath, Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("key_content", content);
        intent.putExtra("key_pic", picPath);
        intent.setClass(activity, ShareSinaActivity.class);
        activity.startActivity(intent);
    }

    public void bind(Activity activity, Class cl, int code) {

        // Authorization is handed to the SDK with the caller's class and request code; the
        // in-memory token only changes when onBindResultBack runs.
        weibo.authroize(activity, cl,code);
    }

    public boolean onBindResultBack(Bundle values) {

        // CookieSyncManager.getInstance() needs CookieSyncManager.createInstance to have run
        // earlier in the process, otherwise it throws.
        CookieSyncManager.getInstance().sync();
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.setToken(values.getString("access_token"));
        accessToken.setExpiresIn(values.getString("expires_in"));
        accessToken.setRefreshToken(values.getString("refresh_token"));
        // The token is persisted before it replaces the in-memory one, so the next constructor
        // reads it back; keys missing from the bundle become null strings in the token.
        AccessTokenKeeper.keepAccessToken(context, accessToken);

        weibo.accessToken = accessToken;
        // The caller learns from this whether the bundle actually produced a usable session.
        return weibo.accessToken.isSessionValid();
    }


/**
 * Uploads text plus the image at path as one status; the context argument is not read, and with no
 * valid session no request is made and the listener gets error code 0 with the auth-fail message.
 */
public void shareContentWithPic(Context context, String text, String path, final ShareListener back) {


    if (weibo.accessToken.isSessionValid()) {
        KakaLog.logDebug("share content");
        StatusesAPI statusesAPI = new StatusesAPI(weibo.accessToken);
        // The two "0.0" strings are passed to upload unchanged, along with the text and path.
        statusesAPI.upload(text, path, "0.0", "0.0", new RequestListener() {

            @Override
            public void onIOException(IOException arg0) {


                KakaLog.logDebug("share content: ioexception" + arg0.toString());
                String error = SinaWBProcesser.this.context.getString(R.string.share_sina_fail_io);

                if (back != null) {
                    KakaLog.logDebug("back != null");
                    back.onIOException(arg0,error);
                }
            }

            @Override
            public void onError(WeiboException exceptino) {
                KakaLog.logDebug("share content: weiboexception" + exceptino.toString());
                // Stays -1 for every server error; the parsed error_code only chooses the message.
                int errorcode = -1;
                if (back != null) {
                    KakaLog.logDebug("back != null");
                    String error = SinaWBProcesser.this.context.getString(R.string.share_sina_fail_normal);

                    try {
                        // The exception text is parsed as JSON; if it is not JSON or lacks
                        // error_code, the JSONException is swallowed and the normal failure
                        // message is kept, while an error_code of 20019 swaps in the repeat
                        // message.
                        JSONObject object = new JSONObject(exceptino.toString());
                        if (object != null) {
                            int code = object.getInt("error_code");
                            if (code == 20019) {
                                error = SinaWBProcesser.this.context.getString(R.string.share_sina_fail_repeat);

                            }
                        }
                    } catch (JSONException e) {

                    }
                    back.onError(errorcode, ShareConfig.TYPE_SHARE.SINA, 0,error);
                }
            }

            @Override
            public void onComplete(String response) {
                KakaLog.logDebug("share content: onComplente" + response);


                if (back != null) {
                    String info = SinaWBProcesser.this.context.getString(R.string.share_sina_success);
                    KakaLog.logDebug("back != null");
                    back.onComplete(info);
                }
            }
        });

    } else {
        // Code 0 here versus -1 from onError lets the listener tell a missing session from a
        // failed request.
        if (back != null) {
            String error = this.context.getString(R.string.share_sina_fail_authfail);
            back.onError(0,ShareConfig.TYPE_SHARE.SINA, 0,error);
        }
    }
}

    public boolean isAccessTokenValid() {
        return weibo.accessToken.isSessionValid();
    }

    /**
     * Text-only counterpart of shareContentWithPic using update; every failure path reports the
     * same literal message, and success forwards the raw response string instead of a resource
     * message.
     */
    public void shareContent(Context context, String text, final ShareListener back) {
        if (weibo.accessToken.isSessionValid()) {
            KakaLog.logDebug("share content");
            StatusesAPI statusesAPI = new StatusesAPI(weibo.accessToken);
            statusesAPI.update(text, "0.0", "0.0", new RequestListener() {

                @Override
                public void onIOException(IOException arg0) {


                    KakaLog.logDebug("share content: ioexception" + arg0.toString());

                    if (back != null) {
                        KakaLog.logDebug("back != null");
                        back.onIOException(arg0, "网络错误");
                    }
                }

                @Override
                public void onError(WeiboException arg0) {
                    KakaLog.logDebug("share content: weiboexception" + arg0.toString());

                    if (back != null) {
                        KakaLog.logDebug("back != null");
                        back.onError(-1, ShareConfig.TYPE_SHARE.SINA, 0, "网络错误");
                    }
                }

                @Override
                public void onComplete(String response) {
                    KakaLog.logDebug("share content: onComplente" + response);


                    if (back != null) {
                        KakaLog.logDebug("back != null");
                        back.onComplete(response);
                    }
                }
            });

        } else {
            if (back != null) {
                back.onError(0,ShareConfig.TYPE_SHARE.SINA,0,"网络错误" );
            }
        }
    }

    /**
     * No session check here or in getUserInfo and endSession: whatever token is installed,
     * including the empty one left by unBind, goes to the API.
     */
    public void requestUid(RequestListener listener) {
        AccountAPI accountAPI = new AccountAPI(weibo.accessToken);
        accountAPI.getUid(listener);
    }

    public void getUserInfo(long uid, RequestListener listener) {
        UsersAPI usersAPI = new UsersAPI(weibo.accessToken);
        usersAPI.show(uid, listener);
    }

    public void unBind() {
        // Clears the in-memory token first; until bind succeeds again, any share or account call
        // reads this empty token.
        weibo.accessToken = new Oauth2AccessToken();
        AccessTokenKeeper.clear(context);
        // Clearing the whole file also drops the screen_name and sina_uid written by
        // saveSreenName.
        SharedPreferences preference = context.getSharedPreferences("sinaweibopreference", Activity.MODE_PRIVATE);
        preference.edit().clear().commit();
    }

    public String getSreenName() {
        SharedPreferences preferences = context.getSharedPreferences("sinaweibopreference",
                Activity.MODE_PRIVATE);
        // Returns null when nothing was saved or after unBind.
        return preferences.getString("screen_name", null);
    }

    public void saveSreenName(String name, long uid) {
        SharedPreferences preferences = context.getSharedPreferences("sinaweibopreference",
                Activity.MODE_PRIVATE);
        // Two separate edits, each committed on its own.
        preferences.edit().putString("screen_name", name).commit();
        preferences.edit().putLong("sina_uid", uid).commit();
    }

    public long getUid() {
        SharedPreferences preferences = context.getSharedPreferences("sinaweibopreference",
                Activity.MODE_PRIVATE);
        // 0 means no uid has been saved.
        return preferences.getLong("sina_uid", 0);
    }

    public void endSession(RequestListener runListener) {
        AccountAPI accountAPI = new AccountAPI(weibo.accessToken);
        accountAPI.endSession(runListener);
    }
}
