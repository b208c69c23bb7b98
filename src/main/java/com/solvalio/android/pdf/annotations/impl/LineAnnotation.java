/*
 * Builds and draws a straight line annotation whose endpoints sit in the L array as x1, y1, x2,
 * y2, each y stored as topOffset minus the display y. The getters turn them back into display
 * coordinates, and each setter rewrites all four points through setPoints, which also resizes the
 * rectangle. The line endings live in a two-entry LE array that setEnding rebuilds one side at a
 * time. appearance draws the line relative to the rectangle and adds an arrow head at each end
 * whose ending name ends with Arrow.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;

/**
 * A line annotation from one point to another, with its line endings (LE: None, OpenArrow,
 * ClosedArrow, ...).
 */
public class LineAnnotation extends Annotation2 {
	/**
	 * Length of each arrow-head side; setPoints also uses it to size the margin so the heads fit
	 * inside the rectangle.
	 */
	private static final float ARROW = 8;

	/**
	 * A line between two points in display coordinates; intent is the IT entry, if any.
	 */
	public LineAnnotation(String contents, float x1, float y1, float x2, float y2, String intent) {
		super("Line", contents); //$NON-NLS-1$
		if (intent != null && !intent.isEmpty())
			dict.set("IT", new NameObject(intent)); //$NON-NLS-1$
		setPoints(x1, y1, x2, y2);
	}

	public LineAnnotation(Dictionary dict) {
		super(dict);
	}

	private float[] points() {
		try {
			float[] l = floats(dict.get("L")); //$NON-NLS-1$
			// Returns four zeros when L is missing, does not hold exactly four numbers, or cannot
			// be read.
			return l != null && l.length == 4 ? l : new float[4];
		} catch (PDFException e) {
			return new float[4];
		}
	}

	private void setPoints(float x1, float y1, float x2, float y2) {
		dict.set("L", numbers(x1, topOffset - y1, x2, topOffset - y2)); //$NON-NLS-1$
		// The rectangle gets a margin of 10 on every side around the two points, so a line from
		// (0, 0) to (30, 40) gets the box -10, -10 to 40, 50.
		float margin = ARROW + 2;
		setRectangle(new RectF(Math.min(x1, x2) - margin, Math.min(y1, y2) - margin, Math.max(x1, x2) + margin, Math.max(y1, y2) + margin));
	}

	public float getX1() {
		return points()[0];
	}

	public float getY1() {
		return topOffset - points()[1];
	}

	public float getX2() {
		return points()[2];
	}

	public float getY2() {
		return topOffset - points()[3];
	}

	public void setEndPoint(float x, float y) {
		setPoints(getX1(), getY1(), x, y);
	}

	public void setX2(float x) {
		setPoints(getX1(), getY1(), x, getY2());
	}

	public void setY2(float y) {
		setPoints(getX1(), getY1(), getX2(), y);
	}

	/**
	 * The new LE always has two names. The side being set takes the given ending, or None for null
	 * or empty, and the other side keeps its old name or None. For example, with no LE,
	 * setEndLineEnding("OpenArrow") gives [/None /OpenArrow].
	 */
	private void setEnding(int index, String ending) {
		try {
			PDFObject le = dict.get("LE"); //$NON-NLS-1$
			ArrayObject endings = new ArrayObject();
			for (int i = 0; i < 2; i++)
				endings.add(new NameObject(i == index ? (ending == null || ending.isEmpty() ? "None" : ending) //$NON-NLS-1$
						: le instanceof ArrayObject && ((ArrayObject) le).size() > i ? ((ArrayObject) le).get(i).getName() : "None")); //$NON-NLS-1$
			dict.set("LE", endings); //$NON-NLS-1$
			changed();
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setStartLineEnding(String ending) {
		setEnding(0, ending);
	}

	public void setEndLineEnding(String ending) {
		setEnding(1, ending);
	}

	@Override
	protected void shiftY(float dy) throws PDFException {
		super.shiftY(dy);
		shift((ArrayObject) dict.get("L"), dy); //$NON-NLS-1$
	}

	/**
	 * An arrow head at x, y pointing away from the other point.
	 */
	private static String arrow(String ending, float x, float y, float fromX, float fromY) {
		// Only names ending in Arrow draw a head; None and any other ending add nothing.
		if (!ending.endsWith("Arrow")) //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		// The two wings lie 0.5 radian either side of the line, pointing back toward the other
		// point. For a line from (0, 0) to an end at (10, 0), the angle is 0 and the wings end
		// near (2.98, 3.84) and (2.98, -3.84).
		double angle = Math.atan2(y - fromY, x - fromX);
		float ax = (float) (x - ARROW * Math.cos(angle - 0.5)), ay = (float) (y - ARROW * Math.sin(angle - 0.5));
		float bx = (float) (x - ARROW * Math.cos(angle + 0.5)), by = (float) (y - ARROW * Math.sin(angle + 0.5));
		// Closed arrows close the triangle and fill and stroke it (h B); open ones stroke only the
		// two wings.
		return ax + " " + ay + " m " + x + " " + y + " l " + bx + " " + by + " l " + (ending.startsWith("Closed") ? "h B\n" : "S\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		RectF rect = getRectangle();
		float[] l = points();
		// The form origin is the rectangle's lower-left corner in stored coordinates, so the
		// points are made relative to it.
		float ox = rect.left, oy = topOffset - rect.bottom;
		float x1 = l[0] - ox, y1 = l[1] - oy, x2 = l[2] - ox, y2 = l[3] - oy;
		PDFObject le = dict.get("LE"); //$NON-NLS-1$
		String start = le instanceof ArrayObject && ((ArrayObject) le).size() > 0 ? ((ArrayObject) le).get(0).getName() : "None"; //$NON-NLS-1$
		String end = le instanceof ArrayObject && ((ArrayObject) le).size() > 1 ? ((ArrayObject) le).get(1).getName() : "None"; //$NON-NLS-1$
		return colors() + getBorderWidth() + " w " + x1 + " " + y1 + " m " + x2 + " " + y2 + " l S\n" + arrow(start, x1, y1, x2, y2) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ arrow(end, x2, y2, x1, y1);
	}
}
