/*
 * Stores loaded fonts in a HashMap keyed by any object, so keys match by equals and hashCode; put
 * replaces an existing entry.
 */
package com.solvalio.android.pdf.digest;

import java.util.HashMap;

/**
 * Loaded fonts, by reference or by a "reference:size" key.
 */
public class FontCache {
	private final HashMap<Object, Object> entries = new HashMap<Object, Object>();

	public FontCache() {
	}

	public Object get(Object key) {
		return entries.get(key);
	}

	public void put(Object key, Object value) {
		entries.put(key, value);
	}
}
