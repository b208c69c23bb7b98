/*
 * Adds append helpers to ByteArrayOutputStream: one writes the low eight bits of a byte, the other
 * a whole array.
 */
package com.solvalio.android.pdf.io;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array.
 */
public class ByteArrayBuilder extends ByteArrayOutputStream {
	public ByteArrayBuilder() {
	}

	public ByteArrayBuilder(int capacity) {
		super(capacity);
	}

	public void append(byte b) {
		write(b);
	}

	public void append(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}
}
