/*
 * Names a target page for a link, bookmark or form action. An optional destination array, set
 * later by a caller, chooses the view.
 */
package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Goes to a page of the document, with the view of its destination.
 */
public class GotoPageAction implements Action {
	private final PDFPage page;
	/**
	 * Stays null until setDestination is called.
	 */
	private ArrayObject destination;

	public GotoPageAction(PDFPage page) {
		this.page = page;
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * The destination array [page view parameters...], or null for the page as it is.
	 */
	public ArrayObject getDestination() {
		return destination;
	}

	public void setDestination(ArrayObject destination) {
		this.destination = destination;
	}
}
