/*
 * Converts org.json trees into plain collections by recursion. toMap and toList each pass every
 * value to fromJson, and fromJson calls back into toMap or toList for nested objects and arrays.
 * The depth of the recursion therefore matches the nesting depth of the JSON.
 */
package com.cyrerio.mbasico.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server reply into plain Java values: each JSON object becomes a HashMap, each array an
 * ArrayList, JSON null becomes null; strings, booleans and numbers stay as org.json gives them.
 */
public class JsonHelper {

	public JsonHelper() {
	}

	/**
	 * Key order follows the HashMap, not the JSON text. A key whose value is JSON null is kept and
	 * maps to null.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	/**
	 * JSONObject.NULL is one shared sentinel object, so an identity check is enough to find it.
	 * Every value that is neither null, an object nor an array is returned unchanged.
	 */
	private static Object fromJson(Object value) throws JSONException {
		if (value == JSONObject.NULL) {
			return null;
		} else if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return value;
	}
}
