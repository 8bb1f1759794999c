package android.taobao.apirequest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reads the request and reply beans by reflection.
 */
public class ReflectUtil {

	/**
	 * A request whose data parameters are the object's instance fields that are not null; static
	 * fields such as API_NAME and VERSION are left out.
	 */
	public static MTaoApiRequest convert(Object obj) {
		MTaoApiRequest request = new MTaoApiRequest();
		// A null object gives a request with no data parameters.
		if (obj == null) {
			return request;
		}
		// Gson leaves out static, transient and null fields by default, which drops API_NAME,
		// VERSION and unset values.
		JsonObject fields = new Gson().toJsonTree(obj).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			JsonElement value = e.getValue();
			if (value.isJsonPrimitive()) {
				// Numbers and booleans are sent as text; nested lists and objects are sent as
				// JSON.
				request.addDataParam(e.getKey(), value.getAsString());
			} else {
				request.addDataJsonParam(e.getKey(), value.toString());
			}
		}
		return request;
	}

	/**
	 * The value of the object's public field (static or not), or null when it has none.
	 */
	public static Object getPublicFieldValueByName(String name, Object obj) {
		try {
			// getField finds only public fields, inherited ones included. A null obj throws here
			// and gives null.
			return obj.getClass().getField(name).get(obj);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The value of a field of any access declared by the object's class or a superclass, or null.
	 */
	public static Object getFieldValueByName(String name, Object obj) {
		if (obj == null) {
			return null;
		}
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// Needed to read private and protected fields.
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
