/*
 * Pairs the matrix with the rotated size; only code in its package can create one, but both fields
 * can be changed afterwards.
 */
package com.solvalio.android.pdf.digest;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A page rotation as a matrix, with the page's size after the rotation. The size is the rotated
 * width and height vector, so a coordinate may be negative.
 */
public class PageMatrix {
	public Matrix matrix;
	public PointF size;

	PageMatrix(Matrix matrix, PointF size) {
		this.matrix = matrix;
		this.size = size;
	}
}
