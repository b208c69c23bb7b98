/*
 * Immutable record of one change to a PDFDocument: the document, an integer code for the kind of
 * change, the affected page index and an optional object describing what changed. Listeners read
 * it through its getters.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A change to a document. Types: 2 layer added, 3 page inserted, 4 page removed, 7 security,
 * 8 annotation added, 9 annotations deleted, 10 annotation removed, 13 rotation, 14 and 15
 * embedded file added and removed.
 */
public class DocumentEvent {
	private final PDFDocument document;
	private final int type;
	private final int page;
	private final Object payload;

	public DocumentEvent(PDFDocument document, int type, int page) {
		// Events that carry nothing beyond the type and page get a null payload.
		this(document, type, page, null);
	}

	/**
	 * payload: what changed, such as the annotation or the embedded file.
	 */
	public DocumentEvent(PDFDocument document, int type, int page, Object payload) {
		this.document = document;
		this.type = type;
		this.page = page;
		this.payload = payload;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getType() {
		return type;
	}

	/**
	 * The index of the page concerned, or -1.
	 */
	public int getPage() {
		return page;
	}

	public Object getPayload() {
		return payload;
	}
}
