package com.solvalio.android.pdf.text;

import java.util.Vector;

/**
 * A run of text laid out in one font: its text, its width and the offset of each character,
 * in units of the font size, with the font's cap height, ascent and space width.
 */
public class TextRun {
	private final String text;
	private final float width;
	private final Vector<Double> offsets;
	private final float capHeight, ascent, spaceWidth;
	private final boolean vertical;

	public TextRun(String text, float width, Vector<Double> offsets, float capHeight, float ascent, float spaceWidth) {
		this(text, width, offsets, capHeight, ascent, spaceWidth, false);
	}

	public TextRun(String text, float width, Vector<Double> offsets, float capHeight, float ascent, float spaceWidth, boolean vertical) {
		this.text = text;
		this.width = width;
		this.offsets = offsets;
		this.capHeight = capHeight;
		this.ascent = ascent;
		this.spaceWidth = spaceWidth;
		this.vertical = vertical;
	}
}
