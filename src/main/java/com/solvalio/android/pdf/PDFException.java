/*
 * Checked exception for failures reading, changing or writing a PDF, carrying only a message.
 */
package com.solvalio.android.pdf;

/**
 * Thrown when a PDF document can't be read, changed or written.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFException(String message) {
		super(message);
	}
}
