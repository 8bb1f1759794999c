/*
 * Fetches the server's current timestamp. getApiUrl builds the request URL for the timestamp API,
 * and syncPaser turns the raw response bytes into a ServerTimestampDO.
 */
package com.cyrarex.kaka.login;

import android.taobao.apirequest.ApiResponse;
import android.taobao.apirequest.ConnectorHelper;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.mtop.KakaApiProcesser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimestampConnectorHelper implements ConnectorHelper{

	@Override
	public String getApiUrl() {
		TaoApiRequest request =new TaoApiRequest();
		request.addParams("api", "mtop.common.getTimestamp");
		
		KakaApiProcesser.getInstance();
		String temstr = request.generalRequestUrl("http://api.m.taobao.com/rest/api3.do?");
		return  temstr;
	}

	@Override
	public Object syncPaser(byte[] all) {
		if (all == null)
			return null;
		if (all.length == 0)
			return null;
		try {
			ApiResponse response =new ApiResponse();
			String str = new String(all, "UTF-8");
			// The raw response text is logged verbosely with an empty tag.
			TaoLog.Logv("", str);
			if(response.parseResult(str).success){
				ServerTimestampDO stdo  =new ServerTimestampDO();
				
				JSONObject jsObj = response.data;
				if(jsObj.has("t")){
					stdo.timestamp =  jsObj.getString("t");
				}
				
				return stdo;
				
			}else{
				return null;
			}
			
					
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

}
