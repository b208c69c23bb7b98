/*
 * Holds the positions of selected pieces of text and derives three things from them: their corner
 * quads, their text joined with newlines, and a single path outlining every piece for drawing. The
 * pieces keep the order they were given in.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;

import java.util.Vector;

/**
 * Selected text: the positions of its pieces, in page order.
 */
public class TextSelectionImpl implements TextSelection {
	private final Vector<TextPosition> positions;

	public TextSelectionImpl(Vector<TextPosition> positions) {
		this.positions = positions;
	}

	public Vector<PointF[]> getQuadrilaterals() {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		for (TextPosition position : positions)
			quads.add(position.getQuadrilateral());
		return quads;
	}

	/**
	 * The pieces' text, a line each.
	 */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (TextPosition position : positions)
			text.append(text.length() > 0 ? "\n" : "").append(position.getText()); //$NON-NLS-1$ //$NON-NLS-2$
		return text.toString();
	}

	/**
	 * The outlines of all pieces.
	 */
	public Shape getSelectionShape() {
		Path path = new Path();
		RectF bounds = new RectF();
		for (PointF[] quad : getQuadrilaterals()) {
			path.moveTo(quad[0].x, quad[0].y);
			path.lineTo(quad[1].x, quad[1].y);
			// The quads' corner order is upper left, upper right, lower left, lower right, so the
			// third and fourth corners are visited swapped. This makes each outline go round its
			// quad instead of crossing itself.
			path.lineTo(quad[3].x, quad[3].y);
			path.lineTo(quad[2].x, quad[2].y);
			path.close();
		}
		// The bounds cover every piece. With no positions, the path is empty and the shape has
		// size 0 × 0.
		path.computeBounds(bounds, true);
		return new PathShape(path, bounds.width(), bounds.height());
	}
}
