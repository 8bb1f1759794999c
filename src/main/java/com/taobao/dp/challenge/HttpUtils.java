/*
 * Sends plain HTTP GET requests through Apache HttpClient and helps build and read them. httpGet
 * gets a client from createHttpClient, sets a six-second connect timeout and executes the request.
 * buildUrl appends a string-keyed map as query parameters through Android's Uri.Builder. readBody
 * drains a response entity into one string.
 */
package com.taobao.dp.challenge;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * HTTP的操作
 * 
 */
public final class HttpUtils {
  /**
   * 
   * 下载数据
   * 
   */
  public static HttpResponse httpGet(String tmpUrl) {
    // Any failure, whether a malformed URL or a network error, is swallowed, and the caller sees
    // only a null return.
    try {
      HttpClient client = createHttpClient();
      if (client != null) {
        HttpGet httpGet = new HttpGet(tmpUrl);
        // The timeout is in milliseconds and covers only opening the connection; it is set on the
        // client's own params after the client is built.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 6000);
        return client.execute(httpGet);
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * 根据url和参数，构建url串
   */
  public static String buildUrl(String url, Map params) {
    String buildStr = "";
    // A null or empty URL skips all work and yields the empty string.
    if (url != null && url.length() > 0) {
      Uri uri = Uri.parse(url);
      Uri.Builder builder = uri.buildUpon();
      String path = uri.getPath();
      if (path == null || path.length() == 0)
        builder.appendPath("");
      // Each key and value is cast to String, so a non-String entry throws ClassCastException, and
      // a null map throws NullPointerException.
      Object arr[] = params.entrySet().toArray();
      for (int i = 0; i < arr.length; i++) {
        builder = builder.appendQueryParameter((String) ((java.util.Map.Entry) arr[i]).getKey(),
            (String) ((java.util.Map.Entry) arr[i]).getValue());

      }
      buildStr = builder.toString();
    }
    return buildStr;
  }

  /**
   * 
   * 读取内容
   * 
   */
  public static String readBody(HttpResponse tmpR) {
    String rst = "";
    try {
      HttpEntity entity = tmpR.getEntity();
      // No charset is given, so the body is decoded with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
      String line = "";
      // readLine drops line terminators, so a multi-line body is joined with no separator; after
      // an exception, the text read so far is returned.
      while ((line = reader.readLine()) != null)
        rst = rst + line;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rst;
  }

  /**
   * 
   * 生成HttpClient对象
   * 
   */
  private static HttpClient createHttpClient() {
    // Only the "http" scheme on port 80 is registered with a thread-safe connection manager; if
    // this setup throws, a default client is used instead.
    HttpClient aClient;
    try {
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
      DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
      aClient = httpClient;
    } catch (Exception e) {
      aClient = new DefaultHttpClient();
    }
    return aClient;
  }

}
