/*
 * Holds fixed answers about how errors are met; the substitute-font answer is always true.
 */
package com.solvalio.android.pdf.errors;

/**
 * How the library meets problems in a document.
 */
public class PDFErrorHandling {
	/**
	 * A font that cannot be loaded is drawn with a substitute font rather than failing the page.
	 */
	public static boolean isUseSubstituteFont() {
		return true;
	}
}
