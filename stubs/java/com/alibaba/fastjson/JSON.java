// Stand-in for fastjson's JSON entry point: gson reads and writes the text; beans are filled through their setters and public fields.
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSON {
	private static final Gson GSON = new Gson();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Settable properties of each bean class, by name and by lower-case name. */
	private static final Map<Class<?>, Map<String, AccessibleObject>> PROPERTIES =
			new ConcurrentHashMap<Class<?>, Map<String, AccessibleObject>>();

	/** A JSONObject, a JSONArray, a String, a Number (Integer, Long, BigInteger or BigDecimal), a Boolean or null. */
	public static Object parse(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		return toJava(JsonParser.parseString(text));
	}

	public static JSONObject parseObject(String text) {
		return (JSONObject) cast(parse(text), JSONObject.class);
	}

	@SuppressWarnings("unchecked")
	public static <T> T parseObject(String text, Class<T> clazz) {
		return (T) cast(parse(text), clazz);
	}

	public static <T> T parseObject(byte[] bytes, Class<T> clazz) {
		return parseObject(new String(bytes, UTF8), clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> parseArray(String text, Class<T> clazz) {
		Object array = parse(text);
		if (array == null) {
			return null;
		}
		List<T> list = new ArrayList<T>();
		for (Object item : (JSONArray) array) {
			list.add((T) cast(item, clazz));
		}
		return list;
	}

	private static Object toJava(JsonElement element) {
		if (element.isJsonObject()) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
				object.put(e.getKey(), toJava(e.getValue()));
			}
			return object;
		}
		if (element.isJsonArray()) {
			JSONArray array = new JSONArray();
			for (JsonElement e : element.getAsJsonArray()) {
				array.add(toJava(e));
			}
			return array;
		}
		if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		String text = primitive.getAsString();
		if (!primitive.isNumber()) {
			return text;
		}
		if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
			return new BigDecimal(text);
		}
		BigInteger value = new BigInteger(text);
		if (value.bitLength() < 32) {
			return value.intValue();
		}
		return value.bitLength() < 64 ? (Object) value.longValue() : value;
	}

	static String toJSONString(Object value) {
		StringWriter text = new StringWriter();
		try {
			write(new JsonWriter(text), value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return text.toString();
	}

	/** Map entries whose value is null are left out. */
	private static void write(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else if (value instanceof Map) {
			out.beginObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (e.getValue() != null) {
					out.name(String.valueOf(e.getKey()));
					write(out, e.getValue());
				}
			}
			out.endObject();
		} else if (value instanceof Collection) {
			out.beginArray();
			for (Object item : (Collection<?>) value) {
				write(out, item);
			}
			out.endArray();
		} else if (value instanceof Number) {
			out.value((Number) value);
		} else if (value instanceof Boolean) {
			out.value((Boolean) value);
		} else if (value instanceof CharSequence || value instanceof Character) {
			out.value(value.toString());
		} else {
			// Only maps, collections, numbers, booleans and text are written here; any other
			// object goes to gson, which writes a bean's own fields, private ones too, and a Date
			// as formatted text. fastjson writes a bean through its public getters and fields, and
			// a Date as milliseconds.
			out.jsonValue(GSON.toJson(value));
		}
	}

	/** Converts a parsed value to the given type; a String holding JSON text is read first where an object or array is wanted. */
	static Object cast(Object value, Type type) {
		if (type instanceof ParameterizedType) {
			Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (Collection.class.isAssignableFrom(raw)) {
				return toCollection(value, raw, args[0]);
			}
			if (Map.class.isAssignableFrom(raw)) {
				return toMap(value, raw, args[1]);
			}
			type = raw;
		}
		if (!(type instanceof Class)) {
			return value;
		}
		Class<?> clazz = (Class<?>) type;
		if (clazz.isPrimitive()) {
			if (value == null || "".equals(value)) {
				return cast(0, wrapper(clazz));
			}
			clazz = wrapper(clazz);
		}
		if (value == null || clazz.isInstance(value)) {
			return value;
		}
		if (clazz == String.class) {
			return value.toString();
		}
		if ("".equals(value)) {
			return null;
		}
		if (Number.class.isAssignableFrom(clazz)) {
			return toNumber(value, clazz);
		}
		if (clazz == Boolean.class) {
			if (value instanceof Number) {
				// A number is true here whenever it is not zero, so 2 gives true; fastjson gives
				// true only for 1.
				return ((Number) value).intValue() != 0;
			}
			// Any text other than "true" or "1" gives false here, while fastjson throws a
			// JSONException for a string it cannot read as a boolean.
			return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
		}
		if (clazz.isArray()) {
			Collection<?> items = (Collection<?>) toCollection(value, List.class, Object.class);
			Object array = Array.newInstance(clazz.getComponentType(), items.size());
			int i = 0;
			for (Object item : items) {
				Array.set(array, i++, cast(item, clazz.getComponentType()));
			}
			return array;
		}
		if (Collection.class.isAssignableFrom(clazz)) {
			return toCollection(value, clazz, Object.class);
		}
		if (Map.class.isAssignableFrom(clazz)) {
			return toMap(value, clazz, Object.class);
		}
		if (value instanceof String) {
			value = parse((String) value);
		}
		if (value instanceof Map) {
			return toBean((Map<?, ?>) value, clazz);
		}
		// A value that cannot be converted throws a ClassCastException here; fastjson throws a
		// JSONException.
		throw new ClassCastException("can not cast " + value.getClass().getName() + " to " + clazz.getName());
	}

	private static Class<?> wrapper(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == float.class) return Float.class;
		if (primitive == double.class) return Double.class;
		if (primitive == short.class) return Short.class;
		if (primitive == byte.class) return Byte.class;
		return Boolean.class;
	}

	private static Object toNumber(Object value, Class<?> clazz) {
		BigDecimal number;
		if (value instanceof Boolean) {
			number = ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		} else {
			number = new BigDecimal(value.toString().trim());
		}
		if (clazz == Integer.class) return number.intValue();
		if (clazz == Long.class) return number.longValue();
		if (clazz == Float.class) return number.floatValue();
		if (clazz == Double.class) return number.doubleValue();
		if (clazz == Short.class) return number.shortValue();
		if (clazz == Byte.class) return number.byteValue();
		if (clazz == BigInteger.class) return number.toBigInteger();
		return number;
	}

	@SuppressWarnings("unchecked")
	private static Object toCollection(Object value, Class<?> raw, Type itemType) {
		if (value instanceof String) {
			value = parse((String) value);
		}
		if (value == null) {
			return null;
		}
		Collection<Object> out;
		if (raw.isAssignableFrom(JSONArray.class)) {
			out = new JSONArray();
		} else if (raw.isAssignableFrom(HashSet.class)) {
			out = new HashSet<Object>();
		} else {
			out = (Collection<Object>) newInstance(raw);
		}
		for (Object item : (Collection<?>) value) {
			out.add(cast(item, itemType));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Object toMap(Object value, Class<?> raw, Type valueType) {
		if (value instanceof String) {
			value = parse((String) value);
		}
		if (value == null) {
			return null;
		}
		Map<String, Object> out;
		if (raw.isAssignableFrom(JSONObject.class)) {
			out = new JSONObject();
		} else if (raw.isAssignableFrom(LinkedHashMap.class)) {
			out = new LinkedHashMap<String, Object>();
		} else {
			out = (Map<String, Object>) newInstance(raw);
		}
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
			out.put(String.valueOf(e.getKey()), cast(e.getValue(), valueType));
		}
		return out;
	}

	/** Each key sets the property of its name, else of the same name in another case; unknown keys are skipped. */
	private static Object toBean(Map<?, ?> json, Class<?> clazz) {
		Object bean = newInstance(clazz);
		Map<String, AccessibleObject> properties = properties(clazz);
		for (Map.Entry<?, ?> e : json.entrySet()) {
			String key = String.valueOf(e.getKey());
			AccessibleObject property = properties.get(key);
			if (property == null) {
				// Keys are matched only as given and then in lower case. fastjson's matching also
				// ignores underscores and dashes, so a key such as "user_id" finds the userId
				// property there but is skipped here.
				property = properties.get(key.toLowerCase(Locale.ROOT));
			}
			try {
				if (property instanceof Field) {
					Field field = (Field) property;
					field.set(bean, cast(e.getValue(), field.getGenericType()));
				} else if (property != null) {
					Method setter = (Method) property;
					setter.invoke(bean, cast(e.getValue(), setter.getGenericParameterTypes()[0]));
				}
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			} catch (InvocationTargetException ex) {
				throw new IllegalStateException(ex.getCause());
			}
		}
		return bean;
	}

	/** Public fields and public one-argument setters; where two setters share a name, the one with the narrower type. */
	private static Map<String, AccessibleObject> properties(Class<?> clazz) {
		Map<String, AccessibleObject> properties = PROPERTIES.get(clazz);
		if (properties != null) {
			return properties;
		}
		properties = new HashMap<String, AccessibleObject>();
		for (Field field : clazz.getFields()) {
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
				field.setAccessible(true);
				properties.put(field.getName(), field);
			}
		}
		for (Method method : clazz.getMethods()) {
			String name = method.getName();
			if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1
					&& !Modifier.isStatic(method.getModifiers())) {
				String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				AccessibleObject old = properties.get(key);
				if (old instanceof Method && !((Method) old).getParameterTypes()[0]
						.isAssignableFrom(method.getParameterTypes()[0])) {
					continue;
				}
				method.setAccessible(true);
				properties.put(key, method);
			}
		}
		for (String key : new ArrayList<String>(properties.keySet())) {
			String lower = key.toLowerCase(Locale.ROOT);
			if (!properties.containsKey(lower)) {
				properties.put(lower, properties.get(key));
			}
		}
		PROPERTIES.put(clazz, properties);
		return properties;
	}

	private static Object newInstance(Class<?> clazz) {
		try {
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("can not create " + clazz.getName(), e);
		}
	}
}
