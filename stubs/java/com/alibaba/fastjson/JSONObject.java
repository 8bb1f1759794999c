// Stand-in for fastjson's JSON object: a map of parsed values with typed getters.
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

/**
 * Keeps keys in insertion order, unlike fastjson's default JSONObject, which is backed by a
 * HashMap.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	public static Object parse(String text) {
		return JSON.parse(text);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public Integer getInteger(String key) {
		return (Integer) JSON.cast(get(key), Integer.class);
	}

	public int getIntValue(String key) {
		return (Integer) JSON.cast(get(key), int.class);
	}

	public JSONObject getJSONObject(String key) {
		return (JSONObject) JSON.cast(get(key), JSONObject.class);
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) JSON.cast(get(key), JSONArray.class);
	}

	public String toJSONString() {
		return JSON.toJSONString(this);
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
