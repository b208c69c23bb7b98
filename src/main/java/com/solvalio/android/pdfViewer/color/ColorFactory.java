/*
 * Supplies the starting paint colour, opaque black, as a new PdfColor on each call.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

/**
 * Makes the colours of a graphics state.
 */
public class ColorFactory {
	/**
	 * The initial colour of a graphics state: black.
	 */
	public static PdfColor create() {
		return new PdfColor(Color.BLACK);
	}
}
