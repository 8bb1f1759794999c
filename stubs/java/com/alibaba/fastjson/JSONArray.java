// Stand-in for fastjson's JSON array: a list of parsed values with typed getters.
package com.alibaba.fastjson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	public String getString(int index) {
		Object value = get(index);
		return value == null ? null : value.toString();
	}

	public JSONObject getJSONObject(int index) {
		return (JSONObject) JSON.cast(get(index), JSONObject.class);
	}

	public String toJSONString() {
		return JSON.toJSONString(this);
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
