package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;

/**
 * A PDF integer too large for an int, such as a file offset.
 */
public class LongNumber extends PDFObject {
	private final long value;

	public LongNumber(long value) {
		this.value = value;
	}

	@Override
	public double toDouble() {
		return value;
	}

	@Override
	public PDFObject copy() {
		return new LongNumber(value);
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write(Long.toString(value));
	}
}
