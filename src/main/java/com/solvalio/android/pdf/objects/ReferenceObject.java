/*
 * Represents an indirect reference by object and generation number. It resolves the reference
 * through its store at each call and writes it as "n g R". Equality and hashing use only the two
 * numbers, so references from different stores can be equal.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;

/**
 * An indirect reference "n g R". Two references are equal when their object and generation
 * numbers are.
 */
public class ReferenceObject extends PDFObject {
	private final int objectNumber;
	private final int generation;

	public ReferenceObject(ObjectStoreBase store, int objectNumber, int generation) {
		// store is inherited from PDFObject; when it is null, getObject returns null.
		this.store = store;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	/**
	 * Returns the object this refers to, always the same instance, or null when its store holds
	 * none.
	 */
	public PDFObject getObject() throws PDFException {
		// The object is looked up at every call, so a reference can exist before its object has
		// been read.
		return store == null ? null : store.getObject(getObjectNumber(), getGeneration());
	}

	@Override
	public PDFObject copy() {
		// Returns itself, since the two numbers are final.
		return this;
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		// target, num and gen are not used, so a reference is written the same way whether or not
		// the output is encrypted.
		out.write(getObjectNumber() + " " + getGeneration() + " R"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReferenceObject && ((ReferenceObject) o).getObjectNumber() == getObjectNumber()
				&& ((ReferenceObject) o).getGeneration() == getGeneration();
	}

	@Override
	public int hashCode() {
		// 12 0 R hashes to 12 * 31 + 0 = 372. The hash uses the same two numbers as equals, so the
		// two stay consistent.
		return getObjectNumber() * 31 + getGeneration();
	}
}
