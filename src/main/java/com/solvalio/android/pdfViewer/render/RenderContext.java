/*
 * An immutable holder of three text-state numbers fixed at construction. No value is checked, so a
 * zero or negative scale reaches callers unchanged.
 */
package com.solvalio.android.pdfViewer.render;

/**
 * The text state that text is measured and laid out with: character and word spacing, and the
 * horizontal scale (1 for 100%).
 */
public class RenderContext {
	private final double charSpacing, wordSpacing, horizontalScale;

	public RenderContext(double charSpacing, double wordSpacing, double horizontalScale) {
		this.charSpacing = charSpacing;
		this.wordSpacing = wordSpacing;
		this.horizontalScale = horizontalScale;
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public double getHorizontalScale() {
		return horizontalScale;
	}
}
