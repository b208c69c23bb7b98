/*
 * Maps character codes to CIDs in a HashMap; codes are held as longs so multi-byte codes fit, and
 * a later put for a code replaces the earlier one.
 */
package com.solvalio.android.pdf.content;

import java.util.HashMap;

/**
 * Single codes of a CMap and the CIDs they map to.
 */
public class CharCodeMap {
	private final HashMap<Long, Integer> codes = new HashMap<Long, Integer>();

	public void put(long code, Integer cid) {
		codes.put(code, cid);
	}

	/**
	 * The CID of the code, or null.
	 */
	public Integer get(long code) {
		return codes.get(code);
	}
}
