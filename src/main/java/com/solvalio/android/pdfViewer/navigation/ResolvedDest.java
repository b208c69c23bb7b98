/*
 * An immutable pair of a page and the destination array found for it, fixed at construction and
 * returned unchanged; the constructor accepts any value, null included.
 */
package com.solvalio.android.pdfViewer.navigation;

import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A destination found in a document: its page and its destination array.
 */
public class ResolvedDest {
	private final PDFPage page;
	private final ArrayObject destination;

	public ResolvedDest(PDFPage page, ArrayObject destination) {
		this.page = page;
		this.destination = destination;
	}

	public PDFPage getPage() {
		return page;
	}

	public ArrayObject getDestination() {
		return destination;
	}
}
