/*
 * Parses a JSON response envelope into ApiResponse fields: api, v, the ret list of strings and the
 * data object. The byte overload decodes UTF-8 and hands the text to the string overload. The ret
 * entries also go to the base class's parserRet as an array. On any parse failure, success is
 * false and errCode and errInfo are empty strings.
 */
package com.cyrarex.kaka.mtop;

import android.taobao.apirequest.ApiResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class KakaApiResponse extends ApiResponse{
	public List<String> ret;
	public JSONObject data;

	//For convenience save the result 
	public Object parseObj;
	
	public ApiResponse parseResult(byte[] result) {
		try {		
			String strResult = new String(result, "UTF-8");
			return parseResult(strResult);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			
			this.success = false; 
			return this;
		}
	}
	

	@Override
	public ApiResponse parseResult(String result) {
		// success starts false; after this, only the base class's parserRet can change it.
		this.success = false;
				
		try {
			JSONObject json = JSON.parseObject(result);
			
			this.api = json.getString("api");
			this.v = json.getString("v");
			
			//Parse the return 
			JSONArray	sourceRet = json.getJSONArray("ret");
			// A missing "ret" key makes sourceRet null, so this throws into the catch block before
			// data is read.
			int	size = sourceRet.size();
			List<String>	list = new ArrayList<String>();
			for(int i=0 ; i<size ; i++) {
				String	oneRet = sourceRet.getString(i);
				list.add(oneRet);
			}
			this.ret = list;
			this.parserRet(list.toArray(new String[list.size()]));
			
			this.data = json.getJSONObject("data");
		} catch(Exception ex) {
			ex.printStackTrace();
			
			this.success = false;
			this.errCode = "";
			this.errInfo = "";
		}
		
		return this;
	}
}
