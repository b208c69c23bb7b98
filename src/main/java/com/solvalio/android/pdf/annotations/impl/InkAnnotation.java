/*
 * Builds and draws ink annotations whose paths live in the InkList array as flat x, y number
 * lists, each y stored as topOffset minus the display y. The constructors or addPolyline start
 * paths, callers fill them through the returned Vertices, and revalidateRectangle then fits the
 * rectangle around all of them. appearance reads the same list back, relative to that rectangle.
 * shiftY moves the inherited state and every path together, and the highlight flag switches
 * drawing to the /GS1 graphics state with resources passed through multiply.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;

import java.util.Vector;

/**
 * An ink annotation: freehand paths (InkList) stroked with round ends; a free highlight
 * blends them as a highlighter does.
 */
public class InkAnnotation extends Annotation2 {
	/**
	 * Set only by setFreeHighlight and not read from the dictionary, so an annotation loaded from
	 * a Dictionary starts without it.
	 */
	private boolean highlight;

	/**
	 * A new ink annotation of the colour, without paths yet.
	 */
	public InkAnnotation(int color) {
		super("Ink", null); //$NON-NLS-1$
		// An empty InkList is created first so that inkList and addPolyline always find an array
		// to work on.
		dict.set("InkList", new ArrayObject()); //$NON-NLS-1$
		setColor(color);
	}

	/**
	 * An ink annotation of paths in display coordinates.
	 */
	public InkAnnotation(String contents, Vector<Vector<PointF>> paths) {
		super("Ink", contents); //$NON-NLS-1$
		dict.set("InkList", new ArrayObject()); //$NON-NLS-1$
		for (Vector<PointF> path : paths) {
			Vertices vertices = addPolyline();
			for (PointF point : path)
				vertices.addVertex(point.x, point.y);
		}
		// The rectangle is fitted only after every point is added, because addVertex does not
		// update it.
		revalidateRectangle();
	}

	public InkAnnotation(Dictionary dict) {
		super(dict);
	}

	/**
	 * Wraps a PDFException as an IllegalStateException so that callers without a throws clause can
	 * use the list.
	 */
	private ArrayObject inkList() {
		try {
			return (ArrayObject) dict.get("InkList"); //$NON-NLS-1$
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a new path.
	 */
	public Vertices addPolyline() {
		ArrayObject path = new ArrayObject();
		inkList().add(path);
		changed();
		// The caller's Vertices writes straight into the array just added to InkList, converting
		// through topOffset.
		return new Vertices(path, topOffset);
	}

	/**
	 * Sets the rectangle around the paths, with room for the line width.
	 */
	public void revalidateRectangle() {
		try {
			// Stays null when there are no points, and the rectangle is then left unchanged.
			RectF bounds = null;
			ArrayObject list = inkList();
			for (int i = 0; i < list.size(); i++) {
				float[] p = floats(list.get(i));
				// Reads the numbers in x, y pairs, so an odd trailing number is skipped.
				for (int j = 0; j + 1 < p.length; j += 2) {
					// The first point seeds a zero-size rectangle, and union then grows it; stored
					// y values are flipped back to display y.
					if (bounds == null)
						bounds = new RectF(p[j], topOffset - p[j + 1], p[j], topOffset - p[j + 1]);
					bounds.union(p[j], topOffset - p[j + 1]);
				}
			}
			if (bounds != null) {
				// Half the stroke width plus one point on each side; for example, a width of 2
				// gives a margin of 2, so a box from 10 to 50 becomes 8 to 52.
				float margin = getBorderWidth() / 2 + 1;
				bounds.inset(-margin, -margin);
				setRectangle(bounds);
			}
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes this a free highlight: its paths multiply with what is below them.
	 */
	public void setFreeHighlight() {
		highlight = true;
		changed();
	}

	@Override
	protected void shiftY(float dy) throws PDFException {
		super.shiftY(dy);
		ArrayObject list = inkList();
		for (int i = 0; i < list.size(); i++)
			shift((ArrayObject) list.get(i), dy);
	}

	@Override
	protected Dictionary appearanceResources() {
		Dictionary resources = super.appearanceResources();
		if (highlight)
			multiply(resources);
		return resources;
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		RectF rect = getRectangle();
		// Draws in the rectangle's own space; with topOffset 800 and rect.bottom 110, oy is 690,
		// and a stored y of 700 is drawn at 10.
		float ox = rect.left, oy = topOffset - rect.bottom;
		// Round caps and joins (1 J 1 j) make the strokes look like a pen trace.
		StringBuilder ops = new StringBuilder(highlight ? "/GS1 gs " : "").append(colors()).append(getBorderWidth()).append(" w 1 J 1 j\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ArrayObject list = inkList();
		for (int i = 0; i < list.size(); i++) {
			float[] p = floats(list.get(i));
			for (int j = 0; j + 1 < p.length; j += 2)
				ops.append(p[j] - ox).append(' ').append(p[j + 1] - oy).append(j == 0 ? " m " : " l "); //$NON-NLS-1$ //$NON-NLS-2$
			// A single-point path gets a zero-length line to itself, which the round cap draws as
			// a dot.
			if (p.length == 2)
				ops.append(p[0] - ox).append(' ').append(p[1] - oy).append(" l "); //$NON-NLS-1$
			ops.append("S\n"); //$NON-NLS-1$
		}
		return ops.toString();
	}
}
