/*
 * Represents the PDF null value, written as the keyword null. Each copy is a fresh instance with
 * no store or reference.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;

/**
 * The PDF null object.
 */
public class NullObject extends PDFObject {
	public NullObject() {
	}

	@Override
	public PDFObject copy() {
		return new NullObject();
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write("null"); //$NON-NLS-1$
	}
}
