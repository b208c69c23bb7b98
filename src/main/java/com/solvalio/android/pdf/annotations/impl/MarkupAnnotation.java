/*
 * Builds and draws text markup annotations from quadrilaterals of four corners each. The corners
 * go into QuadPoints in upper left, upper right, lower left, lower right order, each y stored as
 * topOffset minus the display y, while the rectangle is the display-space box around all of them.
 * appearance reads eight numbers per quadrilateral back, relative to that rectangle, and fills the
 * area for Highlight or strokes one line for the other subtypes. Resources always pass through
 * multiply, and highlights select /GS1.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StringObject;

import java.util.Vector;

/**
 * A text markup annotation (Highlight, Underline, StrikeOut) over the quadrilaterals of some
 * text.
 */
public class MarkupAnnotation extends Annotation2 {
	/**
	 * A markup of the subtype over quadrilaterals in display coordinates (upper left, upper
	 * right, lower left, lower right); title is the author (T), if any.
	 */
	public MarkupAnnotation(String contents, Vector<PointF[]> quads, String subtype, String title) {
		super(subtype, contents);
		if (title != null && !title.isEmpty())
			dict.set("T", new StringObject(title)); //$NON-NLS-1$
		// Stores two numbers per corner, eight per quadrilateral, in the order the caller passes
		// them.
		ArrayObject points = new ArrayObject();
		RectF bounds = null;
		for (PointF[] quad : quads) {
			for (PointF p : quad) {
				points.add(new RealNumber(p.x));
				points.add(new RealNumber(topOffset - p.y));
				// The bounds use display y and carry no margin; with no quadrilaterals, the
				// rectangle is not set.
				if (bounds == null)
					bounds = new RectF(p.x, p.y, p.x, p.y);
				bounds.union(p.x, p.y);
			}
		}
		dict.set("QuadPoints", points); //$NON-NLS-1$
		if (bounds != null)
			setRectangle(bounds);
	}

	public MarkupAnnotation(Dictionary dict) {
		super(dict);
	}

	@Override
	protected void shiftY(float dy) throws PDFException {
		super.shiftY(dy);
		shift((ArrayObject) dict.get("QuadPoints"), dy); //$NON-NLS-1$
	}

	@Override
	protected Dictionary appearanceResources() {
		Dictionary resources = super.appearanceResources();
		multiply(resources);
		return resources;
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		RectF rect = getRectangle();
		float ox = rect.left, oy = topOffset - rect.bottom;
		float[] q = floats(dict.get("QuadPoints")); //$NON-NLS-1$
		String subtype = dict.get("Subtype").getName(); //$NON-NLS-1$
		float[] c = floats(dict.get("C")); //$NON-NLS-1$
		// Falls back to black when C is missing or has fewer than three components.
		String color = c == null || c.length < 3 ? "0 0 0" : c[0] + " " + c[1] + " " + c[2]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		StringBuilder ops = new StringBuilder();
		// Takes eight numbers at a time, so an incomplete trailing group is skipped.
		for (int i = 0; q != null && i + 7 < q.length; i += 8) {
			float ulx = q[i] - ox, uly = q[i + 1] - oy, urx = q[i + 2] - ox, ury = q[i + 3] - oy;
			float llx = q[i + 4] - ox, lly = q[i + 5] - oy, lrx = q[i + 6] - ox, lry = q[i + 7] - oy;
			// The fill path goes upper left, upper right, lower right, lower left, so the outline
			// does not cross itself.
			if (subtype.equals("Highlight")) //$NON-NLS-1$
				ops.append("/GS1 gs ").append(color).append(" rg ").append(ulx).append(' ').append(uly).append(" m ").append(urx).append(' ') //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.append(ury).append(" l ").append(lrx).append(' ').append(lry).append(" l ").append(llx).append(' ').append(lly).append(" l h f\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			else {
				// t is how far the line sits from the lower edge toward the upper edge: half way
				// for StrikeOut and a tenth for any other subtype. The width scales with the text
				// height but is at least 1; a height of 28 gives 2, and a height of 10 gives 1.
				float t = subtype.equals("StrikeOut") ? 0.5f : 0.1f, w = Math.max(1, Math.abs(uly - lly) / 14); //$NON-NLS-1$
				ops.append(color).append(" RG ").append(w).append(" w ").append(llx + t * (ulx - llx)).append(' ').append(lly + t * (uly - lly)) //$NON-NLS-1$ //$NON-NLS-2$
						.append(" m ").append(lrx + t * (urx - lrx)).append(' ').append(lry + t * (ury - lry)).append(" l S\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return ops.toString();
	}
}
