/*
 * A closed code interval with the value its first code maps to, ordered by its lower end so
 * CodeSpaceIndex can sort it.
 */
package com.solvalio.android.pdfViewer.fonts;

/**
 * A range of codes, from low to high, that maps to values from base on. For a codespace
 * range base holds the code length in bytes.
 */
public class LongRange implements Comparable<LongRange> {
	long low;
	long high;
	long base;
	/**
	 * The third value as given: the mapped base, or the code length of a codespace range.
	 */
	long mapped;

	public LongRange(long start, long end, long value) {
		low = start;
		high = end;
		base = value;
		mapped = value;
	}

	public boolean contains(long value) {
		return low <= value && value <= high;
	}

	/**
	 * The value a code of the range maps to.
	 */
	public long valueFor(char code) {
		// The offset from low is added to base: with low 0x20 and base 100, code 0x25 gives 105.
		return base + (code - low);
	}

	public int compareTo(LongRange other) {
		// Only low is compared, so ranges with equal starts compare as equal.
		return Long.compare(low, other.low);
	}
}
