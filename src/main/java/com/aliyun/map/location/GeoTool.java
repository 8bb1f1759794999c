/*
 * Offers two static helpers. One gives a planar distance between two AliLocation values in scaled
 * degree units. The other is a blocking reverse lookup: it posts a point's coordinates to a city
 * query service and, on success, stores the city code and names in the Location's extras under the
 * three public keys.
 */
package com.aliyun.map.location;

import android.location.Location;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Distance between locations and city lookup by coordinates.
 */
public class GeoTool {
    final static public String CityNameKey       = "cityName";
    final static public String OneCityNameKey    = "oneCityName";
    final static public String CityCodeKey       = "cityCode";
    
    /**
     * Returns -1 if either argument is null. Otherwise it returns the Euclidean length of the
     * coordinate differences, each multiplied by 100000 and truncated toward zero. For example,
     * differences of 0.75 and 1.0 degrees give 75000 and 100000, and the result is 125000.
     */
    static double distanceBetween(AliLocation mylatlon, AliLocation atlon) {
        double dis = -1;
        if (mylatlon == null || atlon == null)
            return -1;

        double x = mylatlon.getLongitude() - atlon.getLongitude();
        double y = mylatlon.getLatitude() - atlon.getLatitude();

        x = (int) (x * 100000);
        y = (int) (y * 100000);

        dis = Math.sqrt(x * x + y * y);
        return dis;
    }
    
    
    
    public static Boolean getCity(Location location){
        // A null location or a longitude of zero or less returns false before any request is made.
        if(location == null || location.getLongitude() <= 0)
            return false;
        
        StringBuffer urlSource = new StringBuffer();
        // Latitude comes first in the query, followed by longitude.
        urlSource.append("http://recode.ditu.aliyun.com/dist_query?l=").append(
                location.getLatitude()).append(',').append(location.getLongitude());
        
        String url  = urlSource.toString();
        try {
            HttpParams params = new BasicHttpParams();  
            // The connect and read timeouts are both 20 seconds, and the request runs on the
            // calling thread.
            HttpConnectionParams.setConnectionTimeout(params, 20000);  
            HttpConnectionParams.setSoTimeout(params, 20000);  
            HttpPost httpPost = new HttpPost(url);
            HttpClient httpClient = new DefaultHttpClient(params);  
            HttpResponse httpResponse1 = httpClient.execute(httpPost);
            if (httpResponse1.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The body is decoded as GB2312 before it is parsed as JSON.
                String strResult = EntityUtils.toString(httpResponse1.getEntity(),"GB2312");
                JSONObject js = new JSONObject(strResult);
                // A report value of 0 means success. A missing report, ad_code or dist field
                // throws JSONException, and the method returns false.
                if ( js.getInt("report") == 0) {
                    Bundle loc = new Bundle();
                    loc.putInt(CityCodeKey, js.getInt("ad_code"));
                    String dist = js.getString("dist");
                    if(dist != null && dist.length() != 0){
                        loc.putString(CityNameKey, dist);
                        String cityName = null;
                        // A single city name is derived only when dist has at least three
                        // comma-separated parts. If the third part ends with 城区 or 郊县, the second
                        // part is used. If it ends with the five-character 特别行政区, that suffix is
                        // replaced by 市, so "A,B,C特别行政区" gives "C市". Otherwise the third part is
                        // used as is.
                        String[] splits = dist.split(",");
                        if(splits!=null && splits.length>2){
                            if(splits[2].endsWith("城区") 
                               || splits[2].endsWith("郊县") ) { 
                                cityName = splits[1];
                            } else if (splits[2].endsWith("特别行政区")) {
                                cityName = splits[2].substring(0,splits[2].length()-5) + "市";
                            } else {
                                cityName = splits[2];
                            }
                        }
                        if(cityName != null)
                            loc.putString(OneCityNameKey,cityName);
                    }
                    // The new bundle replaces the location's extras, so any earlier extras are
                    // lost.
                    location.setExtras(loc);
                    return true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // A non-200 status, a nonzero report or any exception all end here with false, and the
        // extras are left untouched.
        return false;
    }
}
