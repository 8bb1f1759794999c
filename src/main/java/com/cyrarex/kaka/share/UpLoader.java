/*
 * Sends multipart/form-data POST requests carrying text fields and whole files, and wraps them
 * into two upload calls against a fixed REST endpoint. post opens the connection and writes every
 * form field through addFormField. It then writes every file through addImageContent and the
 * closing delimiter, and returns the response body or null. fileUpLoad runs post on a new thread
 * with a version, the session id and a JSON data field, and reports to a listener. syncUpLoadFile
 * blocks instead: it merges parameters produced by KakaApiRequest with its own, recomputes the
 * sign with generateSign and returns an ApiResult.
 */
package com.cyrarex.kaka.share;

import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.StringUtils;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiRequest;
import com.cyrarex.kaka.util.KakaLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class UpLoader {
	
	String multipart_form_data = "multipart/form-data";
	String twoHyphens = "--";
	/**
	 * Marks where each part starts. post puts the same value in the Content-Type header, so a
	 * change here changes both. It must not occur inside any field value or file body.
	 */
	String boundary = "****************fD4fH3gL0hK7aI6";
	String lineEnd = "\r\n";

	/**
	 * Writes one part per path, all under the form name "file". Each part is a header block, a
	 * blank line, the raw file bytes and a trailing CRLF. A missing file throws
	 * FileNotFoundException from the stream constructor, which post catches as an IOException.
	 */
	private void  addImageContent(List<String> files,DataOutputStream out) throws IOException  {
		for(String file:files) {
			String lflg = twoHyphens + boundary + lineEnd;
			String filead = "Content-Disposition: form-data; name=\"file\"; filename=\""+getName(file)+"\"" + lineEnd;
			String conType = "Content-Type: " + getContentType(file) + lineEnd;
			out.writeBytes(lflg+filead+conType+lineEnd);
			KakaLog.logDebug("write:"+file);
			FileInputStream is = null;
			File realFile = new File(file);
			try {
				is = new FileInputStream(realFile);
				int l;
				byte[] buf = new byte[2048];
				// Copies the file in 2048-byte chunks; a read of -1 at end of file, or 0, falls
				// through to the part's closing CRLF and leaves the loop.
				while(true){
					l = is.read(buf);
					if (l >0) {
						out.write(buf,0,l);
						if(l>0) continue;
					}
					out.writeBytes(lineEnd);
					break;
				}
			}finally {
				// Closes the stream even when copying fails, while the exception still propagates
				// to post.
				if(null != is) {
					is.close();
				}
			}
		}
	}
	
	/**
	 * Ignores its argument, so every file part is labelled application/octet-stream.
	 */
	private String getContentType(String pic) {
		return "application/octet-stream"; 
	}
	
	/**
	 * Keeps the text after the last '/', so "a/b/c.jpg" gives "c.jpg". With no '/', lastIndexOf
	 * returns -1 and the whole string is returned.
	 */
	public String getName(String pathandname){       
		int start=pathandname.lastIndexOf("/");      
		return   pathandname.substring(start+1);       
	} 
	
	/**
	 * Builds all text parts into one string and writes it at once. writeBytes keeps only the low
	 * eight bits of each char, so keys and values are expected to be single-byte text. A null
	 * value is written as "null".
	 */
	private void   addFormField(Set<Map.Entry<Object, Object>> params,DataOutputStream out) throws IOException {
		StringBuilder fields = new StringBuilder();
		for(Map.Entry<Object, Object> param:params) {
			fields.append(twoHyphens+boundary+lineEnd);
			fields.append("Content-Disposition: form-data; name=\""+param.getKey()+"\""+lineEnd);
			fields.append(lineEnd);
			fields.append(param.getValue()+lineEnd);
		}
		// field values carry session data, so only the count is logged
		KakaLog.logDebug("fileds:"+params.size());
		out.writeBytes(fields.toString());
	}
	
	
	/**
	 * Returns the response body with each line ending in CRLF, or null on any IOException.
	 * Parameters are written before files, and the closing delimiter is the boundary followed by
	 * "--".
	 */
	public String post(String actionUrl, Set<Map.Entry<Object, Object>> params,
			List<String> file) {

		HttpURLConnection conn = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		
		try {
			// Get URL
			URL url = new URL(actionUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to 20 seconds; reading the response uses the
			// connection's default read timeout.
			conn.setConnectTimeout(20 * 1000);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", multipart_form_data + "; boundary=" + boundary);
			conn.connect();

			out = new DataOutputStream(conn.getOutputStream());
			
			addFormField(params, out);
			
			addImageContent(file, out);
			// write data
			String end_data = twoHyphens + boundary + twoHyphens + lineEnd;
			out.writeBytes(end_data);
			
			// Pushes any buffered body bytes out before the status is requested.
			out.flush();
			int resCode = conn.getResponseCode();
			// A non-200 status is only logged. For error statuses getInputStream then throws
			// IOException, which ends in a null return.
			if (resCode != 200) {
				KakaLog.logDebug("请求失败");
			}

			// read respond String
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			StringBuilder textBuffer = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				textBuffer.append(line + lineEnd);
			}
			KakaLog.logDebug("response:"+textBuffer);
			return textBuffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			KakaLog.logDebug("IO EXCEPION");
			return null;
		} finally {
			// A failure to close is rethrown unchecked, so post can throw RuntimeException instead
			// of returning.
			try {
				if (null != out)
					out.close();
				if (null != reader)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if (null != conn)
				conn.disconnect();
		}
	}
	
	public final static String[] keySet = new String[] {"appKey","deviceID","authType","imei","sid","t","ttid","sign","api","imsi","v","data"};
	
	/**
	 * Posts one file asynchronously, with no sign. The request carries v=1.0, the session id when
	 * there is one, and data holding {"accessToken":...}. The listener is called on the worker
	 * thread, with an ApiResult holding the raw body, or with null when post failed.
	 */
	public void fileUpLoad(final String pic,final String accessToken,final AsyncDataListener checkListener){
		
		new Thread(new Runnable(){

			@Override
			public void run() {

				Properties param = new Properties();
				param.put("v", "1.0");
				String sid = Login.getInstance(KakaApplication.getContext()).getSid();
				if(sid!=null){
					param.put("sid",sid);
				} 
				
				JSONObject json = new JSONObject();
				json.put("accessToken", accessToken);
				param.put("data", json.toString());

				List<String> islist = new ArrayList<String>();
				islist.add(pic);
				String response = post("https://api.m.taobao.com/rest/api3.do?",param.entrySet(),islist);
				if(response!=null){
					ApiResult apiResult = new ApiResult(0);
					apiResult.data = response;
					checkListener.onDataArrive(apiResult);
				}else{
					checkListener.onDataArrive(null);
				}
			}
			
		}).start();
	}
	
	/**
	 * Blocks while uploading one file, so it should be called off the main thread. Returns an
	 * ApiResult holding the raw response body, or null when post failed.
	 */
	public ApiResult syncUpLoadFile(String  pic,String accessToken){
		
		ApiResult apiResult = null;
		KakaApiRequest request = new KakaApiRequest();
		request.addParams("api","com.taobao.mtop.uploadFile");
		request.addParams("v","1.0");
		
		String sid = Login.getInstance(KakaApplication.getContext()).getSid();
		if (!StringUtils.isEmpty(sid)) {
			request.addParams("sid", sid);
		}

		String ecode = Login.getInstance(KakaApplication.getContext())
				.getEcode();
		if (!StringUtils.isEmpty(ecode)) {
			request.addParams("ecode", ecode);
		}
		
		JSONObject dataJson = new JSONObject();
		dataJson.put("accessToken", accessToken);
		request.addParams("authType", "md5");
		// The request serialises its parameters into a form-encoded body, which this method uses
		// only as a source of key/value pairs.
		byte[] urlStrbyte = request.generatePostByte("https://api.m.taobao.com/rest/api3.do?");
		
		Properties param = new Properties();
		
		param.put("data", dataJson.toJSONString());
		if (ecode != null) {
			param.put("ecode",ecode);
		}
		
		List<String> islist = new ArrayList<String>();
		islist.add(pic);
		
		// new String uses the platform charset. Each pair is URL-decoded with the single-argument
		// decode and put into param. Keys from the generated body therefore replace the data and
		// ecode entries set above when the names match.
		Properties property = getProperties(new Properties(), new String(urlStrbyte));
		for (Map.Entry<Object, Object> entry : property.entrySet()) {
			param.put(URLDecoder.decode((String) entry.getKey()), URLDecoder.decode((String) entry.getValue()));
		}
		// The old sign is dropped and rebuilt, because the values it must cover are now the
		// merged, decoded set.
		property = param;
		property.remove("sign");
		property.put("sign", generateSign(property));
		String response = post("https://api.m.taobao.com/rest/api3.do?",property.entrySet(),islist);
		if(response!=null){
			apiResult = new ApiResult(0);
			apiResult.data = response;
		}
		
        return apiResult;
	}

	/**
	 * Collects ecode, api, v, imei, imsi, data and t from the properties, putting null for any
	 * that is absent. It then asks the SecurityManager singleton for a sign, using the app key
	 * from KakaApiProcesser.
	 */
	public String generateSign(Properties properties) {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		String ecode = properties.getProperty("ecode");
		String api = properties.getProperty("api");
		String version = properties.getProperty("v");
		String imei = properties.getProperty("imei");
		String imsi = properties.getProperty("imsi");
		String data = properties.getProperty("data");
		String time = properties.getProperty("t");
		
		paramMap.put("ecode", ecode);
		paramMap.put("api", api);
		paramMap.put("v", version);
		paramMap.put("imei", imei);
		paramMap.put("imsi", imsi);
		paramMap.put("data", data);
		paramMap.put("t", time);
		String sign = android.taobao.apirequest.SecurityManager.getInstance().getSign(
				0, paramMap, KakaApiProcesser.MTOP_APPKEY);
		return sign;
	}

	/**
	 * Splits on '&' and then on the first '='. For "a=1&b=2" it adds a→1 and b→2. A pair without '='
	 * throws ArrayIndexOutOfBoundsException, and a value containing '=' is kept whole.
	 */
	public Properties getProperties(Properties pp, String bodyContent) {
		String[] params = bodyContent.split("&");
		for(int i=0;i<params.length;i++){
			String[] keyandvalue = params[i].split("=", 2);
			pp.put(keyandvalue[0], keyandvalue[1]);
		}
		return pp;
	}
	
	
}
