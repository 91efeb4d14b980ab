package com.evdaro.net.query;

import java.util.TreeMap;

/**
 * Sorted map of query parameters used to build urls.
 */
public class ParamMap {
	protected TreeMap<String,String> params = new TreeMap<>();
	
	protected final void put(String key, String value) {
		if (key != null && value != null) {
			String pkey = key.toLowerCase(); //get ready to sort case-insensitively
			params.put (pkey.trim(), value.trim());
		}
	}
}
