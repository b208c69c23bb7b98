/*
 * Mutable holder of drawing state for PDF output: stroke and fill colors as Android ARGB ints,
 * stroke width, paint style, a dash pattern with its phase, and a composite mode. A new paint
 * strokes in black at width 1 with a white fill, with no dash pattern and a null composite.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Color;

public class PDFPaint {
	public enum Composite {MULTIPLY};
	public enum Style {FILL, STROKE, FILLANDSTROKE};
	private int strokeColor;
	private int fillColor;
	private float strokeWidth;
	private Style style;
	private float[] dashPattern;
	private float dashPhase;

	public PDFPaint() {
		strokeColor = Color.BLACK;
		fillColor = Color.WHITE;
		strokeWidth = 1;
		style = Style.STROKE;
	}

	/**
	 * Copies every field; the dash array is assigned by reference, so both paints share one array
	 * and element changes show in each.
	 */
	public PDFPaint(PDFPaint srcPaint) {
		strokeColor = srcPaint.strokeColor;
		fillColor = srcPaint.fillColor;
		style = srcPaint.style;
		strokeWidth = srcPaint.strokeWidth;
		composite = srcPaint.composite;
		dashPattern = srcPaint.dashPattern;
		dashPhase = srcPaint.dashPhase;
	}

	public Composite getComposite() {
		return composite;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public Style getStyle() {
		return style;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public void setDashStyle(float[] dashPattern, float dashPhase) {
		this.dashPattern = dashPattern;
		this.dashPhase = dashPhase;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	/**
	 * Null unless set through setComposite or copied from another paint.
	 */
	private Composite composite;
}
