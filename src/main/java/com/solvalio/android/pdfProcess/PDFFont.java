/*
 * A content-writing font exposes its size, one of four styles, its base font name and
 * Android-signed metrics at that size, and deriveFont yields another size.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Paint;

/**
 * A font that new page content is written in.
 */
public interface PDFFont {
	public enum Style {
		NORMAL, BOLD, ITALIC, BOLDITALIC
	}

	/**
	 * The same font at another size.
	 */
	public PDFFont deriveFont(float size);

	public float getSize();

	public Style getStyle();

	/**
	 * The font's ascent, descent, top and bottom at its size.
	 */
	public Paint.FontMetrics getFontMetrics();

	/**
	 * The family's base font name.
	 */
	public String getFontName();
}
