/*
 * Holds one in-use cross-reference entry and formats it as a fixed-width table row. Entries order
 * by object number, so a table can be written in sequence.
 */
package com.solvalio.android.pdfProcess.xref;

import java.text.DecimalFormat;

/**
 * An in-use cross-reference row: an object's numbers and the offset of its object in the file.
 * Rows sort by object number.
 */
public class XRefEntry implements Comparable {
	/**
	 * A classic row is 20 bytes: a 10-digit offset, a 5-digit generation, the type and an EOL.
	 */
	protected static final DecimalFormat offsetFormat = new DecimalFormat("0000000000"); //$NON-NLS-1$
	protected static final DecimalFormat generationFormat = new DecimalFormat("00000"); //$NON-NLS-1$

	private final int objectNumber;
	protected int generation;
	private final long offset;

	public XRefEntry(int objectNumber, int generation, long offset) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * The table row, with the offset counted from base.
	 */
	public String serialize(long base) {
		// Offset 15 with base 0 and generation 0 gives "0000000015 00000 n " plus a newline, 20
		// bytes in all.
		return offsetFormat.format(base + offset) + " " + generationFormat.format(generation) + " n \n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public int compareTo(Object o) {
		// The cast means an entry may only be compared with another XRefEntry.
		return Integer.compare(objectNumber, ((XRefEntry) o).objectNumber);
	}
}
