package com.solvalio.android.pdfViewer.fonts;

/**
 * A range of codes, from byteCount to high, that maps to values from low on. For a codespace
 * range low holds the code length in bytes.
 */
public class LongRange implements Comparable<LongRange> {
	long byteCount;
	long high;
	long low;
	/**
	 * The third value as given: the mapped base, or the code length of a codespace range.
	 */
	long mapped;

	public LongRange(long start, long end, long value) {
		byteCount = start;
		high = end;
		low = value;
		mapped = value;
	}

	public boolean contains(long value) {
		return byteCount <= value && value <= high;
	}

	/**
	 * The value a code of the range maps to.
	 */
	public long valueFor(char code) {
		return low + (code - byteCount);
	}

	public int compareTo(LongRange other) {
		return Long.compare(byteCount, other.byteCount);
	}
}
