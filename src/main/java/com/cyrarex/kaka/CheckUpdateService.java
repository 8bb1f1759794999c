/*
 * Checks a remote version file once per start command and reports the result through a local
 * broadcast with the action below. checkUpdate fills an intent with the installed version code and
 * asks the server asynchronously. When the server lists a newer version, it adds the upgrade
 * details and broadcasts the intent. When no upgrade is needed, it also records the installed
 * version in preferences.
 */
package com.cyrarex.kaka;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.util.Utils;

import java.io.UnsupportedEncodingException;

public class CheckUpdateService extends Service {

    /**
     * Action of the result broadcast; receivers must register for it with LocalBroadcastManager.
     */
    public final static String action = "com.cyrarex.kaka.checkupdate";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass's return value is passed through unchanged, and the check runs on every
        // start command.
        int ret = super.onStartCommand(intent, flags, startId);

        checkUpdate(intent);

        return ret;
    }

    /**
     * 检测更新,当前版本号(int)，当前版本名字(string)，老用户最低版本号(int)，升级描述(string)
     *
     * @param intent
     */
    private void checkUpdate(Intent intent) {
        final int curVersion = Utils.getVersionCode(this);

        final Intent intent2 = new Intent(action);

        // Defaults for the broadcast: the installed version and netcheck false, which is what
        // receivers get when the request fails.
        intent2.putExtra("versioncode", curVersion);
        intent2.putExtra("netcheck", false);

        // A null intent or no network ends the check with no broadcast at all.
        if (intent == null)
            return;

        if (!Utils.checkNet())
            return;

        ApiRequestMgr.getInstance().asyncConnect(KakaApiProcesser.urlCheckUpdate, new AsyncDataListener() {

            @Override
            public void onProgress(String url, int currentSize, int totalSize) {

            }

            @Override
            public void onDataArrive(ApiResult result) {
                if (result.isSuccess()) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(new String(result.bytedata, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // netcheck becomes true once the server has answered, even if the body failed
                    // to parse as JSON.
                    intent2.putExtra("netcheck", true);

                    if (jsonObject != null) {
                        int newestVersion = jsonObject.getIntValue("newest");
                        String latestVersionName = jsonObject.getString("latestVersionName");
                        int oldestVersion = jsonObject.getIntValue("oldest");
                        String url = jsonObject.getString("url");
                        String description = jsonObject.getString("description");

                        // A zero newest or oldest value, or a missing url or description, returns
                        // without broadcasting.
                        if (newestVersion == 0 || oldestVersion == 0 || url == null || description == null)
                            return;

                        // For example, installed version 5 with newest 7 sends versioncode 7 along
                        // with the version name, the description and a download URL.
                        if (curVersion < newestVersion) { // 需要升级新版本

                            String ttidurl = null;
                            JSONObject jsonurls = jsonObject.getJSONObject("ttid_urls");
                            if (jsonurls != null) {
                                ttidurl = jsonurls.getString(KakaApiProcesser.MTOP_TTID_KEY);
                            }

                            intent2.putExtra("newVersion", latestVersionName);
                            intent2.putExtra("versioncode", newestVersion);
                            // A URL listed under the MTOP_TTID_KEY entry of "ttid_urls" takes
                            // precedence over the general url.
                            intent2.putExtra("url", ttidurl != null ? ttidurl : url);
                            intent2.putExtra("description", description);

                        }
                        else {
                            // 更新本地版本记录。
                            SharedPreferences sp = getSharedPreferences("version", MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putInt("versioncode", curVersion);
                            edit.commit();
                        }
                    }
                }

                // A local broadcast keeps the result inside this app's process.
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(CheckUpdateService.this);
                mLocalBroadcastManager.sendBroadcast(intent2);
            }
        });

    }
}
