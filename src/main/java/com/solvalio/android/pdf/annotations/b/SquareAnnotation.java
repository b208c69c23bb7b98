/*
 * Draws a Square annotation as one rectangle path filling its rectangle, using Annotation2's
 * colours and painting operator.
 */
package com.solvalio.android.pdf.annotations.b;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.objects.Dictionary;

/**
 * A square (rectangle) annotation.
 */
public class SquareAnnotation extends Annotation2 {
	public SquareAnnotation(String contents) {
		super("Square", contents); //$NON-NLS-1$
	}

	public SquareAnnotation(Dictionary dict) {
		super(dict);
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		float w = getBorderWidth();
		// Inset by half the border width so the stroke stays in the box: width 20, height 10 and
		// border 2 give "1.0 1.0 18.0 8.0 re".
		return colors() + w + " w " + w / 2 + " " + w / 2 + " " + (width - w) + " " + (height - w) + " re " + paintOperator() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
