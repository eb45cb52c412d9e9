package com.elbenor.tool;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson helper of HttpSender: turns a JSON object into the map that a GET query string is built from.
 */
public class gsonUtil {
	private static gsonUtil instance;
	private Gson gson = new Gson();

	public static synchronized gsonUtil getInstance() {
		if (instance == null) {
			instance = new gsonUtil();
		}
		return instance;
	}

	public Map Obj2Map(String json) {
		return gson.fromJson(json, LinkedHashMap.class);
	}
}
