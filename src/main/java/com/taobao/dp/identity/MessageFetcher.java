/*
 * Keeps the list of provider apps sent by the server, cached AES-encrypted in the "AppManager"
 * preferences with the time it was fetched. The constructor loads the list through loadAppList and
 * keeps only entries whose package is installed. The entry whose app equals
 * SecurityTokenService.appName goes to SecurityTokenService.curAppProvData, and all others go into
 * apps. loadAppList uses the cache while it is less than two whole days old; otherwise it requests
 * applist through ServiceClient and rewrites the cache.
 */
package com.taobao.dp.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.taobao.dp.bean.ProviderInfo;
import com.taobao.dp.bean.ServiceResponse;
import com.taobao.dp.challenge.RequestType;
import com.taobao.dp.challenge.ServiceClient;
import com.taobao.dp.security.AesCipher;
import com.taobao.dp.token.SecurityTokenProvider;
import com.taobao.dp.token.SecurityTokenService;
import com.taobao.dp.token.TextTransformer;

/**
 * 
 * 消息抓取器，读取并缓存服务端下发的可用app列表
 * 
 */
public final class MessageFetcher {
  /**
   * 当前可以使用的app列表
   */
  List apps = null;

  /**
   * Context
   */
  Context context;

  /**
   * prefers
   */
  SharedPreferences prefs = null;

  /**
   * 当前活动的did回调接口
   */
  TextTransformer didProvider = null;

  SecurityTokenProvider tokenProvider = null;


  /**
   * 
   * 解析applist
   * 
   */
  public MessageFetcher(final Context manager, final SecurityTokenProvider tokenProvider,
      TextTransformer callback) {
    this.context = manager;
    this.tokenProvider = tokenProvider;
    this.didProvider = callback;
    prefs = context.getSharedPreferences("AppManager", Context.MODE_PRIVATE);
    /** 读出相关列表 */
    List tmpApps = loadAppList();
    // When no list could be loaded, apps stays null rather than empty.
    if (tmpApps != null) {
      apps = new ArrayList();
      for (Object tmpApp : tmpApps) {
        ProviderInfo info = (ProviderInfo) tmpApp;
        if (isInstalled(info.getPackageName())) {
          if (SecurityTokenService.appName.equals(info.getApp())) {
            // The shared field is filled only while unset, so the first matching entry seen in the
            // process is kept.
            if (SecurityTokenService.curAppProvData == null)
              SecurityTokenService.curAppProvData = info;
          } else {
            apps.add(info);
          }
        }
      }
    }
  }


  private List loadAppList() {
    List tmpApps = null;
    try {
      Map prefMap = new HashMap();
      String data = prefs.getString("appbases", null);
      if (data != null) {// 解密
        AesCipher aes = AesCipher.getInstance();
        data = aes.decrypt(data);
      }
      prefMap.put("appbases", data);
      prefMap.put("time", prefs.getString("time", "0"));
      // 然后解析prefMap
      String appData = (String) prefMap.get("appbases");
      // A missing time defaults to "0", which makes the interval huge and forces a refresh.
      long lastTime = Long.valueOf((String) prefMap.get("time"));
      // The interval is whole days, by integer division: 47 hours elapsed gives 1, so the cache is
      // kept, while 48 hours gives 2 and triggers a refresh.
      long interval = (System.currentTimeMillis() - lastTime) / 1000 / 60 / 60 / 24;
      if (appData != null) {// 解析
        tmpApps = parseAppList(appData);
      }
      // If the cache is recent but holds no data, no request is made, and tmpApps, still null, is
      // returned.
      if (appData != null && interval <= 1) {
        return tmpApps;
      } else {
        // 发起请求，更新appbases
        if (interval > 1) {
          JSONObject obj = new JSONObject();
          // 创建一个ServiceClient
          ServiceClient serviceClient = new ServiceClient(tokenProvider, didProvider);
          ServiceResponse response = serviceClient.send(RequestType.actionAppList, obj);
          // On any code other than 200, the list parsed from the stale cache is returned, which
          // may be null.
          if (response.getCode() == 200) {
            // 更新
            String appstr = response.getData().toString();
            JSONObject tmpObj = new JSONObject(appstr);
            // The reply data is a JSON object whose "auth" string holds the app list; that string,
            // encrypted, is what gets cached.
            String auth = tmpObj.getString("auth");// app list的串
            tmpApps = parseAppList(auth);
            // 加密并且写到文件中
            AesCipher aes = AesCipher.getInstance();
            auth = aes.encrypt(auth);
            prefMap.clear();
            prefMap.put("appbases", auth);
            prefMap.put("time", String.valueOf(System.currentTimeMillis()));
            saveAppList(prefMap);
            return tmpApps;
          }
        }
        return tmpApps;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tmpApps;
  }

  private void saveAppList(Map prefMap) {
    SharedPreferences.Editor editor = prefs.edit();
    // clear removes every key in the AppManager preferences, so only the keys in the map remain
    // after commit.
    editor.clear();
    Set keys = prefMap.keySet();
    if (keys != null) {
      for (Object key : keys) {
        String keyTrue = (String) key;
        // Every map value must be non-null, since toString is called on it.
        editor.putString(keyTrue, prefMap.get(keyTrue).toString());
      }
    }
    editor.commit();
  }

  /**
   * 
   * 判断这个APP是否已经安装
   * 
   */
  private boolean isInstalled(String pkg) {
    try {
      PackageInfo info = null;
      if (pkg == null || "".equals(pkg)) {
        return false;
      }
      PackageManager manager = context.getPackageManager();
      // getPackageInfo throws NameNotFoundException for a package that is not installed, which
      // counts as false.
      info = manager.getPackageInfo(pkg, 0);
      if (info != null)
        return true;
      else
        return false;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }


  /**
   * 
   * 解析appList
   * 
   */
  private static List parseAppList(String appStr) {
    try {
      JSONArray jsonArray = new JSONArray(appStr);
      List apps = new ArrayList();
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject appObj = jsonArray.getJSONObject(i);
        ProviderInfo providerBase = new ProviderInfo();
        if (appObj.has("app"))
          providerBase.setApp(appObj.getString("app"));
        if (appObj.has("authority"))
          providerBase.setAuthority(appObj.getString("authority"));
        if (appObj.has("package"))
          providerBase.setPackageName(appObj.getString("package"));
        if (appObj.has("version"))
          providerBase.setVersion(appObj.getString("version"));
        apps.add(providerBase);
      }
      // An empty array also yields null, so callers cannot tell an empty list from an invalid one.
      if (apps.size() != 0)
        return apps;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


}
