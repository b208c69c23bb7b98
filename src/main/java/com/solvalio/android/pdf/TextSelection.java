package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

/**
 * Common view of selected text: its string, its outline shape and its corner quadrilaterals.
 */
public interface TextSelection {

	public Vector<PointF[]> getQuadrilaterals();
	
	public String getText();
	
	public Shape getSelectionShape();
}
