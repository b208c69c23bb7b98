/*
 * Records one run of extracted text with its enclosing shape, one quadrilateral of corner points,
 * an angle and a page index, served through TextSelection.
 */
package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

public class TextPosition implements TextSelection {
	protected String text;
	private Shape enclosingShape;
	private PointF[] quadrilateral;
	private float angle;
	public int m_PageIndex;

	/**
	 * Leaves the page index at 0; the other constructor sets it.
	 */
	public TextPosition(String text, Shape enclosingShape, PointF[] quadrilateral, float angle) {
		this.text = text;
		this.enclosingShape = enclosingShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
	}

	public TextPosition(String text, Shape enclosingShape, PointF[] quadrilateral, float angle, int pageIndex) {
		this.text = text;
		this.enclosingShape = enclosingShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
		m_PageIndex = pageIndex;
	}

	public float getAngle() {
		return angle;
	}

	public Shape getEnclosingShape() {
		return enclosingShape;
	}

	public int getPageIndex() {
		return m_PageIndex;
	}

	public PointF[] getQuadrilateral() {
		return quadrilateral;
	}

	@Override
	public Vector getQuadrilaterals() {
		// Wraps the one quadrilateral in a new one-element vector; the array is the same object,
		// not a copy.
		Vector v = new Vector();
		v.add(quadrilateral);
		return v;
	}

	@Override
	public Shape getSelectionShape() {
		return getEnclosingShape();
	}

	@Override
	public String getText() {
		return text;
	}

}
