/*
 * Keeps, for each text, the codes that show it: one code as a bare Integer, several as a Vector of
 * Integer, so callers of lookup must handle both.
 */
package com.solvalio.android.pdf.digest;

import java.util.HashMap;
import java.util.Vector;

/**
 * The reverse of a ToUnicode CMap: text to the codes that show it.
 */
public class CMap {
	private final HashMap<String, Object> codes = new HashMap<String, Object>();

	public CMap() {
	}

	/**
	 * Adds a code for the text; a text with several codes keeps them all, in a Vector.
	 */
	@SuppressWarnings("unchecked")
	public void put(String unicode, Integer code) {
		Object present = codes.get(unicode);
		if (present == null)
			codes.put(unicode, code);
		else {
			// On the second code the bare Integer moves into a new Vector: put(A, 65) then put(A,
			// 97) stores [65, 97]; a repeated code is added again.
			Vector<Integer> all = present instanceof Vector ? (Vector<Integer>) present : new Vector<Integer>();
			if (present instanceof Integer)
				all.add((Integer) present);
			all.add(code);
			codes.put(unicode, all);
		}
	}

	/**
	 * The code (Integer) or codes (Vector of Integer) of the text, or null.
	 */
	public Object lookup(String unicode) {
		return codes.get(unicode);
	}
}
