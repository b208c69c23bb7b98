/*
 * Range test for character codes that compares a value byte by byte against the low and high
 * bounds rather than numerically. toBytes writes each long as eight big-endian bytes through
 * DataOutputStream.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LongRangeMatcher extends LongRange {
	public LongRangeMatcher(long lowVal, long highVal, long mappedVal) {
		super(lowVal, highVal, mappedVal);
	}

	private byte[] toBytes(long val) {
		byte[] ret = new byte[0];
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(val);
			dos.flush();
			ret = baos.toByteArray();
		} catch (IOException e) {
		}
		return ret;
	}

	public int getCodeLength() {
		// Returns the inherited base field, cast to int.
		return (int) base;
	}

	@Override
	public boolean contains(long val) {
		boolean match = false;
		byte[] low = toBytes(this.low);
		byte[] high = toBytes(this.high);
		byte[] test = toBytes(val);
		for (int i = 0; i < low.length; i++) {
			if ((test[i] & 0xFF) < (low[i] & 0xFF) || (test[i] & 0xFF) > (high[i] & 0xFF)) {
				return match;
			}
		}
		match = true;
		return match;
	}
}
