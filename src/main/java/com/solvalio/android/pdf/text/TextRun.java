/*
 * Models one run of laid-out text in font units, together with a matrix that places those units on
 * the page. Character offsets along the baseline and the two vertical extents give a quadrilateral
 * for any span of characters. Search, selection, bounds, line tests and merging are all derived
 * from those quads. merge and join grow a run in place by appending the runs that continue it, so
 * offsets, text and width must stay consistent with one another.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Vector;

/**
 * A run of text laid out in one font: its text, its width and the offset of each character,
 * in units of the font size, with the font's ascent (capHeight) and descent (ascent) in the same
 * units, and the matrix that places those units on the page.
 */
public class TextRun {
	/**
	 * The most characters of context kept before and after each search match.
	 */
	private static final int CONTEXT = 20;

	private String text;
	private float width;
	private final Vector<Double> offsets;
	private final float capHeight, ascent, spaceWidth;
	private final boolean vertical;
	/**
	 * This is the identity until setMatrix is called, so an unplaced run maps its units to the
	 * page unchanged.
	 */
	private Matrix matrix = new Matrix();

	public TextRun(String text, float width, Vector<Double> offsets, float capHeight, float ascent, float spaceWidth) {
		this(text, width, offsets, capHeight, ascent, spaceWidth, false);
	}

	public TextRun(String text, float width, Vector<Double> offsets, float capHeight, float ascent, float spaceWidth, boolean vertical) {
		this.text = text;
		this.width = width;
		this.offsets = offsets;
		this.capHeight = capHeight;
		this.ascent = ascent;
		this.spaceWidth = spaceWidth;
		this.vertical = vertical;
	}

	public String getText() {
		return text;
	}

	/**
	 * The width in units of the font size.
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Places the run: the matrix maps its units (x along the baseline, y up) to the page.
	 */
	public void setMatrix(Matrix matrix) {
		// The run copies the matrix, so later changes to the caller's matrix do not move it.
		this.matrix = new Matrix(matrix);
	}

	private float offset(int index) {
		// Past the last offset or the last character, the run's end is returned. This is why
		// offset(text.length()) equals width, and a span ending at the text's end reaches the
		// run's right edge.
		return index < offsets.size() && index < text.length() ? offsets.get(index).floatValue() : width;
	}

	/**
	 * The corners of the characters from start to end on the page: upper left, upper right,
	 * lower left, lower right.
	 */
	private PointF[] quad(int start, int end) {
		float x0 = offset(start), x1 = offset(end);
		// The top edge is at y = capHeight and the bottom edge at y = -ascent, both in run units,
		// before the matrix maps them. The points come in the order upper left, upper right, lower
		// left, lower right.
		float[] points = { x0, capHeight, x1, capHeight, x0, -ascent, x1, -ascent };
		matrix.mapPoints(points);
		PointF[] quad = new PointF[4];
		for (int i = 0; i < 4; i++)
			quad[i] = new PointF(points[2 * i], points[2 * i + 1]);
		return quad;
	}

	/**
	 * The bounds of the whole run on the page.
	 */
	public RectF getBounds() {
		return bounds(quad(0, text.length()));
	}

	private static RectF bounds(PointF[] quad) {
		RectF rect = new RectF(quad[0].x, quad[0].y, quad[0].x, quad[0].y);
		for (PointF p : quad)
			rect.union(p.x, p.y);
		return rect;
	}

	private float angle() {
		float[] v = { 1, 0 };
		matrix.mapVectors(v);
		// The angle is the direction of the mapped baseline on the page, in degrees within (-180,
		// 180].
		return (float) Math.toDegrees(Math.atan2(v[1], v[0]));
	}

	/**
	 * Whether the other run goes in this run's direction, with its baseline within half the
	 * taller run's height of this run's baseline.
	 */
	public boolean isOnLineOf(TextRun other) {
		// The turn is taken modulo 360 and then the shorter way round. For example, angles of
		// 179.5 and -179.5 differ by 359, so the turn is 1, which still counts as the same
		// direction.
		float turn = Math.abs(angle() - other.angle()) % 360;
		if (Math.min(turn, 360 - turn) > 1)
			return false;
		float[] base = { 0, 0, 1, 0 }, start = { 0, 0 };
		matrix.mapPoints(base);
		other.matrix.mapPoints(start);
		float dx = base[2] - base[0], dy = base[3] - base[1];
		// This is the perpendicular distance from the other run's origin to the line through this
		// run's mapped baseline. It uses the cross product of the two vectors divided by the
		// baseline's length.
		double distance = Math.abs((start[0] - base[0]) * dy - (start[1] - base[1]) * dx) / Math.hypot(dx, dy);
		return distance <= Math.max(height(), other.height()) / 2;
	}

	private float height() {
		PointF[] quad = quad(0, 0);
		// An empty span at index 0 gives the left edge alone. Its length from the upper to the
		// lower corner is capHeight + ascent as scaled by the matrix.
		return (float) Math.hypot(quad[0].x - quad[2].x, quad[0].y - quad[2].y);
	}

	private TextPosition position(int start, int end, int page) {
		PointF[] quad = quad(start, end);
		// The TextPosition carries the exact characters of the span, their outline, corners and
		// baseline angle, for the given page.
		return new TextPosition(text.substring(start, end), shape(quad), quad, angle(), page);
	}

	private static PathShape shape(PointF[] quad) {
		Path path = new Path();
		path.moveTo(quad[0].x, quad[0].y);
		path.lineTo(quad[1].x, quad[1].y);
		// The corners are visited as upper left, upper right, lower right, lower left. The outline
		// goes round the quad instead of crossing itself.
		path.lineTo(quad[3].x, quad[3].y);
		path.lineTo(quad[2].x, quad[2].y);
		path.close();
		RectF bounds = bounds(quad);
		return new PathShape(path, bounds.width(), bounds.height());
	}

	/**
	 * The places of the (lower-case) text in this run, ignoring case.
	 */
	public Vector<TextPosition> findText(String search, int page) {
		return new Vector<TextPosition>(findTextWithContext(search, page));
	}

	/**
	 * The places of the text, each with up to 20 characters of the run before and after it.
	 */
	public Vector<TextPositionWithContext> findTextWithContext(String search, int page) {
		Vector<TextPositionWithContext> found = new Vector<TextPositionWithContext>();
		String lower = text.toLowerCase();
		// Matching is against the lower-cased text, so only a lower-case search can match. Each
		// next search starts at the end of the last match, so matches never overlap. The length
		// check ends the loop at once for an empty search, which would otherwise match at the same
		// index forever.
		for (int at = lower.indexOf(search); search.length() > 0 && at >= 0; at = lower.indexOf(search, at + search.length())) {
			int end = at + search.length();
			PointF[] quad = quad(at, end);
			found.add(new TextPositionWithContext(page, text.substring(Math.max(0, at - CONTEXT), at), text.substring(at, end),
					text.substring(end, Math.min(text.length(), end + CONTEXT)), shape(quad), quad, angle()));
		}
		return found;
	}

	/**
	 * The characters of this run whose centres lie in the rectangle, or null.
	 */
	public TextPosition select(RectF rect) {
		int start = -1, end = -1;
		for (int i = 0; i < text.length(); i++) {
			// Each character's own box is tested by its centre. start is the first hit and end is
			// one past the last hit, so any characters between hits are included. For example,
			// hits at 2 and 5 select characters 2 through 5.
			RectF box = bounds(quad(i, i + 1));
			if (rect.contains(box.centerX(), box.centerY())) {
				if (start < 0)
					start = i;
				end = i + 1;
			}
		}
		// The position is built with page -1.
		return start < 0 ? null : position(start, end, -1);
	}

	/**
	 * Joins the runs that continue one another along the same baseline, with a space where they
	 * are apart by more than a fifth of a space. vertical is the direction the runs are read in.
	 */
	public static Vector<TextRun> merge(Vector<TextRun> runs, boolean vertical) {
		Vector<TextRun> merged = new Vector<TextRun>();
		for (TextRun run : runs) {
			TextRun last = merged.isEmpty() ? null : merged.lastElement();
			// A run joins the last merged run only when that run was read in the given direction.
			// join changes the last run in place, so the input runs that absorb others are
			// modified, and the result holds the same objects.
			if (last == null || last.vertical != vertical || !last.join(run))
				merged.add(run);
		}
		return merged;
	}

	/**
	 * Appends next when it lies on this run's baseline, in the same size and direction, and
	 * starts within a space's width of this run's end.
	 */
	private boolean join(TextRun next) {
		Matrix inverse = new Matrix();
		// A matrix that cannot be inverted gives no common unit space, so such a run never absorbs
		// another.
		if (!matrix.invert(inverse))
			return false;
		float[] origin = { 0, 0, 1, 0 };
		next.matrix.mapPoints(origin);
		// Next's origin and the tip of its unit x step are now expressed in this run's units.
		inverse.mapPoints(origin);
		// The gap is how far next starts past this run's end, in this run's units. The space is
		// floored at 0.1, so a font with no space width still allows small gaps.
		float gap = origin[0] - width, space = Math.max(spaceWidth, 0.1f);
		// Next must start within 0.1 of this baseline, its unit step must map to (1, 0) within
		// 0.01 (same size and direction), and the gap must be at most a space either way. For
		// example, with a width of 3, a space of 0.25 and next starting at 3.2, the gap is 0.2, so
		// the runs join.
		if (Math.abs(origin[1]) > 0.1 || Math.abs(origin[3] - origin[1]) > 0.01 || Math.abs(origin[2] - origin[0] - 1) > 0.01 || gap < -space || gap > space)
			return false;
		// No space is added if either side already has one at the seam. In the example, a gap of
		// 0.2 exceeds 0.25 / 5 = 0.05, so a space is inserted.
		String joint = gap > space / 5 && !text.endsWith(" ") && !next.text.startsWith(" ") ? " " : ""; //$NON-NLS-1$ //$NON-NLS-2$
		if (joint.length() > 0)
			offsets.add((double) width);
		for (int i = 0; i < next.text.length(); i++)
			offsets.add((double) (origin[0] + next.offset(i)));
		text = text + joint + next.text;
		width = origin[0] + next.width;
		return true;
	}
}
