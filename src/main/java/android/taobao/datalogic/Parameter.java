/*
 * Holds request parameters as string key and value pairs in a Hashtable. Null keys or values are
 * dropped, never stored.
 */
package android.taobao.datalogic;

import android.taobao.util.TaoLog;

import java.util.Hashtable;
import java.util.Map;

public class Parameter {

	private Hashtable<String, String> param = new java.util.Hashtable<String, String>();
	public void putParam(String key, String value){
		if (key != null && value != null)
			param.put(key, value);
		else 
			TaoLog.Loge(getClass().getName(),"putParam() key == null || value == null");
	}
	/**
	 * Copies the entries one by one. Pairs with a null key or value are skipped without logging.
	 */
	public void putParam(Map<String, String> map){
		Object[] tmp =  map.entrySet().toArray();
		String key = null;
		String value = null;
		for(int i=0;i<tmp.length;i++)
		{
			key = ((Map.Entry<String, String>)tmp[i]).getKey();
			value = ((Map.Entry<String, String>)tmp[i]).getValue();
			if (key != null && value != null)
				param.put(key, value);
		}
	}
	public void clearParam(){
		param.clear();
	}
	
	/**
	 * Joins each key directly to its value, with no separators, in the Hashtable's iteration
	 * order; for example, page=2 becomes "page2".
	 */
	public String toString(){
		StringBuilder builder = new java.lang.StringBuilder();
		Object[] tmp =  param.entrySet().toArray();
		for(int i=0;i<tmp.length;i++)
		{
			builder.append(((Map.Entry<String, String>)tmp[i]).getKey());
			builder.append(((Map.Entry<String, String>)tmp[i]).getValue());
		}
		return builder.toString();
	}
	
	/**
	 * The elements are Map.Entry objects, so callers must cast them.
	 */
	public Object[] getKeyValueArray(){
		return param.entrySet().toArray();
	}
	
	public String getValue(String key){
		return param.get(key);
	}
	
	public boolean containsKey(String key){
		return param.containsKey(key);
	}
    
    public void remove(String key) {
    	param.remove(key);
	}
}
