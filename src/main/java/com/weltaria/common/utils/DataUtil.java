package com.weltaria.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 数据转换
 */
public class DataUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object value) {
		if (value instanceof Map) return (Map<String, Object>) value;
		if (!(value instanceof JSONObject)) return null;
		JSONObject json = (JSONObject) value;
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public static List<Map<String, Object>> toMapList(Object value) {
		if (!(value instanceof JSONArray)) return null;
		JSONArray array = (JSONArray) value;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			list.add(toMap(array.opt(i)));
		}
		return list;
	}
}
