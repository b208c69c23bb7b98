/*
 * Appends points to one ink path array in PDF coordinates, converting them from display
 * coordinates on the way in.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.RealNumber;

/**
 * One path of an ink annotation: its points, kept in PDF coordinates in the InkList.
 */
public class Vertices {
	private final ArrayObject points;
	private final float topOffset;

	public Vertices(ArrayObject points, float topOffset) {
		this.points = points;
		this.topOffset = topOffset;
	}

	/**
	 * Adds a point in display coordinates.
	 */
	public void addVertex(float x, float y) {
		// Each point is stored as an x, y pair with y flipped against the page top, so with
		// topOffset 800 a point at y 50 is stored as 750.
		points.add(new RealNumber(x));
		points.add(new RealNumber(topOffset - y));
	}
}
