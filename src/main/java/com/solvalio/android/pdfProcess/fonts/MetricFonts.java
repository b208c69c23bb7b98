/*
 * Measures text in a standard font from its AFM metrics. One metrics object is paired with a size,
 * and deriveFont pairs the same metrics with a new size. getStringBounds sums glyph widths and
 * scales AFM units to that size.
 */
package com.solvalio.android.pdfProcess.fonts;

import android.graphics.RectF;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * The widths and height of text in a standard font, from its metrics, at a size.
 */
public class MetricFonts {
	/**
	 * Helvetica at size 1.
	 */
	public static final MetricFonts BASE_FONT = new MetricFonts(Standard14Fonts.getAFM("Helvetica"), 1); //$NON-NLS-1$

	private final FontMetrics metrics;
	private final float size;

	private MetricFonts(FontMetrics metrics, float size) {
		this.metrics = metrics;
		this.size = size;
	}

	public MetricFonts deriveFont(float size) {
		return new MetricFonts(metrics, size);
	}

	/**
	 * The box of the text on its baseline at x 0: as wide as its glyphs, from the ascender
	 * (negative, above the baseline) to the descender.
	 */
	public RectF getStringBounds(String text) {
		float width = 0;
		// Steps by code point, so a character outside the Basic Multilingual Plane counts as one
		// glyph rather than two surrogates.
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			String glyph = GlyphList.getAdobeGlyphList().codePointToName(text.codePointAt(i));
			width += metrics.getCharacterWidth(glyph);
		}
		// AFM values are thousandths of the size and are negated for Android's y-down signs; a
		// 2000-unit string at size 10 is 20 wide.
		return new RectF(0, -metrics.getAscender() * size / 1000, width * size / 1000, -metrics.getDescender() * size / 1000);
	}
}
