/*
 * Builds the request URL and parses the response for a startup report sent through
 * ApiRequestMgr.syncConnect by UsedTickerTaskThread. The URL carries an action chosen by
 * Utils.UsedTicker() and the device model. The response bytes come back as a String that the
 * caller searches for "success".
 */
package com.cyrarex.kaka.util;

import android.os.Build;
import android.taobao.apirequest.ConnectorHelper;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.TaoLog;

public class UsedTickerConnectorHelper implements ConnectorHelper {

  @Override
  public String getApiUrl() {
      TaoApiRequest request = new TaoApiRequest();
      // A positive UsedTicker value sends action startup; zero or negative sends startup1.
      if(Utils.UsedTicker()>0)
          request.addParams("clt_act", "startup");
      else
          request.addParams("clt_act", "startup1");
      
      // An empty model string keeps the parameter present when Build.MODEL is null.
      if (Build.MODEL!=null) {
          
          request.addParams("clt_pmodel", Build.MODEL);		

      } else {
          request.addParams("clt_pmodel", "");
      }

      String url = request.generalRequestUrl("http://api.m.taobao.com/rest/api3.do?");
      TaoLog.Logd("TaoBao","syscheck url:"+url);
      return url;
  }

  @Override
  public Object syncPaser(byte[] result) {
      // Bytes are decoded with the platform default charset.
      String rlt = new String(result);
      TaoLog.Logd("syscheck", "syschecke result str:"+ new String(result));
    return rlt;
  }
}
