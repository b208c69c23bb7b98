/*
 * Builds PDF path-construction operators (m, l, c, re, h) as ASCII text in a byte buffer while
 * tracking a bounding box in the caller's coordinates. Callers use a top-down system: each y is
 * written as pageHeight - y to flip it into PDF's bottom-up space, while bounds keeps the
 * unflipped values. Numbers carry at most two decimals and each operator is followed by a space,
 * except close, which ends with a newline. getBytes returns the text for a content stream.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.io.ByteArrayBuilder;

public class PDFPath {
	public PDFPath(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	public PDFPath(PDFPage page) {
		this.pageHeight = page.getDisplayHeight();
	}

	private static final byte SPACE = (byte)' ';

	private ByteArrayBuilder stream = new ByteArrayBuilder(512);

	/**
	 * Grown through RectF.union by the add, moveTo and lineTo calls, in unflipped caller
	 * coordinates.
	 */
	private RectF bounds = new RectF();

	/**
	 * Used to flip each y coordinate; with pageHeight 792, a y of 100 is written as 692.
	 */
	private float pageHeight;

	/**
	 * Writes a sign, the integer part and a two-digit rounded fraction; for example, -3.456 gives
	 * -3.46, 2.05 pads its fraction to 2.05, and 2.999 rounds the fraction to 100, so it writes 3
	 * with no decimals.
	 */
	private void writeNumber(float number, boolean separate) {
		if(number < 0) {
			writeString("-");
			number = -number;
		}

		long integerPart = (long)number;
		long fractionalPart = Math.round(100*(number - integerPart));
		if (fractionalPart == 100) {
			writeString(Long.toString(integerPart+1));
		} else {
			writeString(Long.toString(integerPart));
			writeString(".");
			if (fractionalPart < 10) writeString("0");
			writeString(Long.toString(fractionalPart));
		}

		if(separate)
			stream.append(SPACE);
	}

	private void writeString(String string) {
		stream.append(string.getBytes());
	}

	/**
	 * Appends the operator followed by one separator byte, which every shown caller passes as a
	 * space.
	 */
	private void writeOperator(String operator, byte nextOperatorChar) {
		stream.append(operator.getBytes());
		stream.append(nextOperatorChar);
	}
	
	public void addCircle(float x, float y, float r) {
		// Control points placed 0.5522847498·r along the tangents make each cubic approximate a
		// quarter circle; r = 10 gives A ≈ 5.52.
		float A = (float) (0.5522847498 * r);
		
		// Four quarter arcs run from the left point through y - r, the right point and y + r back
		// to the start; only the first opens a subpath with m.
		addCurve(x - r,	y, 			x - r,	y - A,	x - A,	y - r, 	x,		y - r);
		curveTo(x + A, 	y - r, 		x + r, 	y - A,	x + r, 	y);
		curveTo(x + r, 	y + A, 		x + A, 	y + r,	x, 		y + r);
		curveTo(x - A, 	y + r, 		x - r, 	y + A,	x - r, 	y);
		
		RectF circleBounds = new RectF(x - r, y - r, x + r, y + r);
		bounds.union(circleBounds);
	}

	public void addCurve(float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2) {
		writeNumber(x1, true);
		writeNumber(pageHeight - y1, true);
		writeOperator("m", SPACE);

		curveTo(cx1, cy1, cx2, cy2, x2, y2);
		
		// A separate Android Path with the same unflipped points is built only so that
		// computeBounds can measure the curve.
		Path path = new Path();
		path.moveTo(x1, y1);
		path.cubicTo(cx1, cy1, cx2, cy2, x2, y2);
		RectF curveBounds = new RectF();
		path.computeBounds(curveBounds, false);
		bounds.union(curveBounds);
	}

	public void addLine(float x1, float y1, float x2, float y2) {
		writeNumber(x1, true);
		writeNumber(pageHeight - y1, true);
		writeOperator("m", SPACE);
		
		lineTo(x2,  y2);
		bounds.union(x1, y1, x2, y2);
	}

	/**
	 * The re operator takes a corner plus width and height in PDF space, so the flipped y2 edge is
	 * the origin and y2 >= y1 gives a positive height; with pageHeight 800, (10,20)-(110,70)
	 * writes "10 730 100 50 re".
	 */
	public void addRect(float x1, float y1, float x2, float y2) {
		writeNumber(x1, true);
		writeNumber(pageHeight - y2, true);
		writeNumber(x2 - x1, true);
		writeNumber(y2 - y1, true);
		writeOperator("re", SPACE);
		bounds.union(x1, y1, x2, y2);
	}

	/**
	 * Closes the current subpath with h and ends the output line.
	 */
	public void close() {
		writeString("h\n");
	}

	public void curveTo(float cx1, float cy1, float cx2, float cy2, float x, float y) {
		writeNumber(cx1, true);
		writeNumber(pageHeight - cy1, true);
		writeNumber(cx2, true);
		writeNumber(pageHeight - cy2, true);
		writeNumber(x, true);
		writeNumber(pageHeight - y, true);
		writeOperator("c", SPACE);
	}

	public RectF getBounds() {
		return bounds;
	}
	
	public byte[] getBytes() {
		return stream.toByteArray();
	}

	public void lineTo(float x, float y) {
		writeNumber(x, true);
		writeNumber(pageHeight - y, true);
		writeOperator("l", SPACE);
		bounds.union(x, y);
	}

	public void moveTo(float x, float y) {
		writeNumber(x, true);
		writeNumber(pageHeight - y, true);
		writeOperator("m", SPACE);
		bounds.union(x, y);
	}
}
