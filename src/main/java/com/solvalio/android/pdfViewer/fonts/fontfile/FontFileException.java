/*
 * A checked exception that carries only a message, with no cause.
 */
package com.solvalio.android.pdfViewer.fonts.fontfile;

/**
 * A font file that cannot be read or used.
 */
public class FontFileException extends Exception {
	public FontFileException(String message) {
		super(message);
	}
}
