/*
 * Returns the fixed bodies of two forms as ISO-8859-1 bytes. Each fills one rectangle with
 * whatever fill colour was set before it.
 */
package com.solvalio.android.pdfProcess.xref;

import java.nio.charset.StandardCharsets;

/**
 * The bodies of the two fixed forms a document can make, after their fill colour is set.
 */
public class ContentStreams {
	/**
	 * The blue form: a band across the top of a 612 by 792 box.
	 */
	public static byte[] blueBand() {
		// The rectangle starts at y 742 and is 50 high, so it reaches the top edge at 792.
		return "0 742 612 50 re f\n".getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
	}

	/**
	 * The grey form: the whole 612 by 792 box.
	 */
	public static byte[] greyBox() {
		return "0 0 612 792 re f\n".getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
	}
}
