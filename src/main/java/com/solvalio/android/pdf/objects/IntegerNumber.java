/*
 * Holds an immutable int that is written as its decimal text, with a leading minus when negative.
 * copy makes a fresh instance with no store or reference.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;

/**
 * A PDF integer.
 */
public class IntegerNumber extends PDFObject {
	private final int value;

	public IntegerNumber(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public double toDouble() {
		return value;
	}

	@Override
	public PDFObject copy() {
		return new IntegerNumber(value);
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write(Integer.toString(value));
	}
}
