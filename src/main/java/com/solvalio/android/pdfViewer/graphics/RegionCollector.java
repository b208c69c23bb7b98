/*
 * Contract for receiving regions, either a PDF rectangle with an ordered set or quads, with the
 * PDF-to-device transform.
 */
package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.TreeSet;
import java.util.Vector;

public interface RegionCollector {
	void collect(TreeSet ordered, RectF pdfRect, Matrix pdfToDeviceTx);
	void collect(Vector polyQuads, Matrix pdfToDeviceTx);
}
