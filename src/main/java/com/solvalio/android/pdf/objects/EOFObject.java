/*
 * Marks the end of parsed input. Copies return the same instance, and writing emits nothing, so
 * toString is empty.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

/**
 * The marker a parser returns at the end of its input. It writes nothing.
 */
public class EOFObject extends PDFObject {
	@Override
	public PDFObject copy() {
		return this;
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) {
	}
}
