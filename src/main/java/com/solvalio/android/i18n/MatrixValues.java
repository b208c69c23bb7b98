/*
 * Lays out the six numbers of a PDF matrix in the row-major 3x3 order that
 * android.graphics.Matrix.setValues expects.
 */
package com.solvalio.android.i18n;

/**
 * Turns PDF's six matrix values [a b c d e f] into the nine values of android.graphics.Matrix.
 */
public final class MatrixValues {
	private MatrixValues() {
	}

	public static float[] create(float a, float b, float c, float d, float e, float f) {
		// Rows [a c e], [b d f], [0 0 1]: e and f land in the translation slots.
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}
}
