/*
 * Writes a flat map as XML with an XmlPull serializer and reads it back with a pull parser. The
 * element name records each value's type, so read can rebuild the same boxed type. Strings are
 * stored as element text, other values in a value attribute, and null as an element with only a
 * name. read looks only at elements directly under the root. It returns a new HashMap, so entry
 * order is not kept, and a repeated name keeps its last value.
 */
package com.taobao.statistic.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes a map of String, Integer, Long, Float and Boolean values (null allowed) as XML:
 * a "map" element with one element per entry, named after the value's type, e.g.
 * {@code <int name="count" value="3" />} or {@code <string name="nick">text</string>}.
 */
public class XmlStore {

	public static void write(Map map, OutputStream out) throws XmlPullParserException, IOException {
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		// Output is UTF-8, matching the encoding read passes to setInput.
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "map");
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Object v = e.getValue();
			// The checks run in order: String, Integer, Long, Float. Any other value, Boolean or
			// not, is written under the boolean tag with its toString.
			String tag = v == null ? "null" : v instanceof String ? "string" : v instanceof Integer ? "int"
					: v instanceof Long ? "long" : v instanceof Float ? "float" : "boolean";
			serializer.startTag(null, tag);
			// A null key is written as the text "null" and comes back as that string.
			serializer.attribute(null, "name", String.valueOf(e.getKey()));
			if (v instanceof String) {
				serializer.text((String) v);
			} else if (v != null) {
				serializer.attribute(null, "value", v.toString());
			}
			serializer.endTag(null, tag);
		}
		serializer.endTag(null, "map");
		serializer.endDocument();
		// The stream is flushed but not closed; the caller still owns it.
		out.flush();
	}

	public static Map read(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(in, "UTF-8");
		Map<String, Object> map = new HashMap<String, Object>();
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			// The root map element is at depth 1, so depth 2 picks its direct children; deeper
			// elements are skipped.
			if (type != XmlPullParser.START_TAG || parser.getDepth() != 2) {
				continue;
			}
			String tag = parser.getName();
			String name = parser.getAttributeValue(null, "name");
			// Null for string and null elements, which do not use it.
			String value = parser.getAttributeValue(null, "value");
			if ("string".equals(tag)) {
				// nextText moves the parser to the string's end tag; an empty string reads back as
				// "".
				map.put(name, parser.nextText());
			} else if ("int".equals(tag)) {
				// A missing or non-numeric value attribute makes valueOf throw
				// NumberFormatException, which this method does not catch.
				map.put(name, Integer.valueOf(value));
			} else if ("long".equals(tag)) {
				map.put(name, Long.valueOf(value));
			} else if ("float".equals(tag)) {
				map.put(name, Float.valueOf(value));
			} else if ("boolean".equals(tag)) {
				// Gives true only for "true" in any case; any other text, or a missing attribute,
				// gives false.
				map.put(name, Boolean.valueOf(value));
			} else if ("null".equals(tag)) {
				map.put(name, null);
			} else {
				// An unknown element aborts the whole read, and no partial map is returned.
				throw new XmlPullParserException("Unknown element " + tag, parser, null);
			}
		}
		return map;
	}
}
