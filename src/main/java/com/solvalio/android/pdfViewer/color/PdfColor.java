/*
 * Wraps one Android ARGB colour value that content is painted with.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * A colour that content is painted with, as an Android ARGB value.
 */
public class PdfColor {
	private final int argb;

	public PdfColor(int argb) {
		this.argb = argb;
	}

}
