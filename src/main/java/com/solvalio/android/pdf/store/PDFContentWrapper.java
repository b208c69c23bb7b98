package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.source.PDFContent;

/**
 * The raw content of a document as it was read, which signatures are verified against.
 */
public class PDFContentWrapper {
	private final PDFContent content;

	public PDFContentWrapper(PDFContent content) {
		this.content = content;
	}
}
