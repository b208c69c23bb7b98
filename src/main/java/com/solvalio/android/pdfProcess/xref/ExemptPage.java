/*
 * A page sized from a box that hands out content writers for it. Each writer has the box as its
 * BBox and the page's matrix as its starting transform.
 */
package com.solvalio.android.pdfProcess.xref;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A page of a box that takes no evaluation mark, which a document writes forms with.
 */
public class ExemptPage extends PDFPage {
	private final Matrix matrix;
	private final RectF box;

	/**
	 * matrix: what the content is drawn with, or null for none.
	 */
	public ExemptPage(PDFDocument document, Matrix matrix, RectF box) throws PDFException {
		super(document, box.width(), box.height());
		this.matrix = matrix;
		this.box = box;
	}

	/**
	 * A content writer of the page's box, with the box as its BBox.
	 */
	public ContentWriter newContentWriter() throws PDFException {
		// Without a matrix an identity one is passed, so the writer emits no cm operator.
		ContentWriter writer = new ContentWriter(matrix != null ? matrix : new Matrix(), this);
		writer.set("BBox", RectConverter.toArray(box.left, box.top, box.right, box.bottom)); //$NON-NLS-1$
		return writer;
	}
}
