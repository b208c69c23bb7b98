/*
 * Collects content operators for a page as a Flate-filtered stream. The constructor keeps a copy
 * of the drawing matrix and, unless it is the identity, writes it first as a cm operator. Text
 * from writeString and the q/Q helpers then follows in call order. The page and the copied matrix
 * stay available to callers that place further content.
 */
package com.solvalio.android.pdfProcess.xref;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdfProcess.PDFPage;

import java.nio.charset.StandardCharsets;

/**
 * A content stream of a page being written. It starts by setting the matrix that new content
 * is drawn with.
 */
public class ContentWriter extends StreamObject {
	private final PDFPage page;
	private final Matrix matrix;

	public ContentWriter(Matrix matrix, PDFPage page) throws PDFException {
		super(new Dictionary());
		this.page = page;
		// A copy, so later changes to the caller's Matrix do not alter what getMatrix reports.
		this.matrix = new Matrix(matrix);
		set("Filter", new NameObject("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		setStreamData(new byte[0]);
		// An identity cm would change nothing, so it is left out and the stream may start empty.
		if (!matrix.isIdentity())
			writeMatrix(matrix);
	}

	/**
	 * Writes the matrix as a cm operator.
	 */
	public void writeMatrix(Matrix matrix) throws PDFException {
		float[] v = new float[9];
		matrix.getValues(v);
		// Android's MSCALE_X, MSKEW_Y, MSKEW_X, MSCALE_Y, MTRANS_X and MTRANS_Y become the PDF
		// operands a b c d e f in that order, since both send x to a·x + c·y + e and y to b·x +
		// d·y + f.
		writeString(v[Matrix.MSCALE_X] + " " + v[Matrix.MSKEW_Y] + " " + v[Matrix.MSKEW_X] + " " + v[Matrix.MSCALE_Y] + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ v[Matrix.MTRANS_X] + " " + v[Matrix.MTRANS_Y] + " cm\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The matrix the content is drawn with.
	 */
	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * The page the content is written for.
	 */
	public PDFPage getPage() {
		return page;
	}

	public void writeString(String text) throws PDFException {
		writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void saveGraphicsState() throws PDFException {
		writeString("q\n"); //$NON-NLS-1$
	}

	@Override
	public void restoreGraphicsState() throws PDFException {
		writeString("Q\n"); //$NON-NLS-1$
	}
}
