/*
 * Wraps a PDFContent so that its bytes can be read back by position and length, as a new array on
 * each call, with the total length available for bounds checks.
 */
package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;

/**
 * The raw content of a document as it was read, which signatures are verified against.
 */
public class PDFContentWrapper {
	private final PDFContent content;

	public PDFContentWrapper(PDFContent content) {
		this.content = content;
	}

	public long length() throws IOException {
		return content.length();
	}

	/**
	 * The bytes from the position on, as many as the content has up to length.
	 */
	public byte[] read(long position, int length) throws IOException {
		// length only sizes the buffer at the start. toByteArray returns just what writeContents
		// wrote into it.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(length);
		content.writeContents(bytes, position, length);
		return bytes.toByteArray();
	}
}
