package android.taobao.apirequest;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The request built from an input object: data values that are lists or objects go into the
 * "data" JSON as JSON, and the convertor, when set, rewrites the "data" text.
 */
public class MTaoApiRequest extends TaoApiRequest {

	private ApiProxy.DataStrConvertor mConvertor;
	private HashSet<String> mJsonKeys = new HashSet<String>();

	public void setConvertor(ApiProxy.DataStrConvertor convertor) {
		mConvertor = convertor;
	}

	/**
	 * Adds a data parameter whose value is JSON text.
	 */
	void addDataJsonParam(String key, String json) {
		// A null key or JSON text is dropped. The key is recorded so that processDataParam parses
		// the value instead of quoting it.
		if (key != null && json != null) {
			dataParams.put(key, json);
			mJsonKeys.add(key);
		}
	}

	@Override
	protected void processDataParam() {
		JSONObject jso = new JSONObject();
		try {
			for (Map.Entry<String, String> e : dataParams.entrySet()) {
				Object value = e.getValue();
				if (mJsonKeys.contains(e.getKey())) {
					// Parsing turns the text back into a JSON array or object, so it is nested
					// rather than sent as a quoted string.
					value = new JSONTokener(e.getValue()).nextValue();
				}
				jso.put(e.getKey(), value);
			}
		} catch (Exception e) {
			// Malformed JSON text fails the whole request build here.
			throw new IllegalArgumentException(e);
		}
		String paramStr = jso.toString();
		if (mConvertor != null) {
			// The convertor sees the finished JSON text and may replace it entirely.
			paramStr = mConvertor.convert(paramStr);
		}
		addParams("data", paramStr);
	}
}
