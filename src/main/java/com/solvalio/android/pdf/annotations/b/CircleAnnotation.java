/*
 * Draws a Circle annotation as an ellipse filling its rectangle, built from four cubic Bézier
 * curves, using Annotation2's stroke and fill colours and painting operator.
 */
package com.solvalio.android.pdf.annotations.b;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.objects.Dictionary;

/**
 * A circle (ellipse) annotation.
 */
public class CircleAnnotation extends Annotation2 {
	/**
	 * How far along each radius the control points sit so that each cubic curve approximates a
	 * quarter of the ellipse.
	 */
	private static final float KAPPA = 0.5522848f;

	public CircleAnnotation(String contents) {
		super("Circle", contents); //$NON-NLS-1$
	}

	public CircleAnnotation(Dictionary dict) {
		super(dict);
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		// Radii shrink by half the border width so the stroke stays inside the box: width 20,
		// height 10 and border 2 give rx 9, ry 4, centre 10 5 and kx about 4.97.
		float w = getBorderWidth(), rx = (width - w) / 2, ry = (height - w) / 2, cx = width / 2, cy = height / 2;
		float kx = KAPPA * rx, ky = KAPPA * ry;
		// Starts at the rightmost point and runs through the top, left and bottom points back to
		// it before closing the path.
		return colors() + w + " w " + (cx + rx) + " " + cy + " m " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (cx + rx) + " " + (cy + ky) + " " + (cx + kx) + " " + (cy + ry) + " " + cx + " " + (cy + ry) + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (cx - kx) + " " + (cy + ry) + " " + (cx - rx) + " " + (cy + ky) + " " + (cx - rx) + " " + cy + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (cx - rx) + " " + (cy - ky) + " " + (cx - kx) + " " + (cy - ry) + " " + cx + " " + (cy - ry) + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (cx + kx) + " " + (cy - ry) + " " + (cx + rx) + " " + (cy - ky) + " " + (cx + rx) + " " + cy + " c h " + paintOperator() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}
}
