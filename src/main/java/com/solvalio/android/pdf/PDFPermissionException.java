/*
 * A PDFException raised when the document's permission settings forbid the requested operation, so
 * callers can catch it apart from other failures.
 */
package com.solvalio.android.pdf;

/**
 * Thrown when the document's permissions don't allow the operation asked for.
 */
public class PDFPermissionException extends PDFException {
	private static final long serialVersionUID = 1L;

	public PDFPermissionException(String message) {
		super(message);
	}
}
