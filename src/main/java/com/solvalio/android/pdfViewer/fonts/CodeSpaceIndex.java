/*
 * Keeps a list of code ranges that is searched linearly with the first match winning, so the order
 * of adding, or of the sort, settles overlaps.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Ranges of codes, looked up by a code in the order they were added, or sorted by finish().
 */
public class CodeSpaceIndex {
	private final ArrayList<LongRange> ranges = new ArrayList<LongRange>();

	public CodeSpaceIndex() {
	}

	public void add(LongRange range) {
		ranges.add(range);
	}

	/**
	 * The first range holding the code, or null.
	 */
	public LongRange lookup(char code) {
		for (LongRange range : ranges) {
			if (range.contains(code))
				return range;
		}
		return null;
	}

	/**
	 * Sorts the ranges by their start.
	 */
	public void finish() {
		// Sorted by low through LongRange.compareTo; the sort is stable, so ranges with the same
		// start keep the order they were added in.
		Collections.sort(ranges);
	}
}
