/*
 * Turns fontbox charstring sequences and TrueType glyph descriptions into Android Paths in font
 * units, leaving any scaling to the caller. charString replays a sequence like an interpreter:
 * numbers pile up on an operand list, each command consumes them and moves a shared current point,
 * and line and curve append relative segments. accent pulls in other glyphs through the supplied
 * name lookup for accented characters. trueType walks the points of each contour and builds
 * quadratic segments, inserting implied points.
 */
package com.solvalio.android.pdfViewer.fonts.fontfile;

import android.graphics.Path;

import org.apache.fontbox.cff.CharStringCommand;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.fontbox.ttf.GlyphDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Glyph outlines as Android paths, in font units with y up: Type 1 and Type 2 charstrings (as
 * fontbox parses them, subroutines expanded) and TrueType glyph descriptions.
 */
final class GlyphOutlines {
	private GlyphOutlines() {
	}

	/**
	 * Adds a relative line and moves p, the current point shared across commands.
	 */
	private static void line(Path path, float[] p, float dx, float dy) {
		p[0] += dx;
		p[1] += dy;
		path.lineTo(p[0], p[1]);
	}

	/**
	 * Each control point is relative to the previous one, so the three deltas chain; p ends at the
	 * curve's end point.
	 */
	private static void curve(Path path, float[] p, float dx1, float dy1, float dx2, float dy2, float dx3, float dy3) {
		float x1 = p[0] + dx1, y1 = p[1] + dy1, x2 = x1 + dx2, y2 = y1 + dy2;
		p[0] = x2 + dx3;
		p[1] = y2 + dy3;
		path.cubicTo(x1, y1, x2, y2, p[0], p[1]);
	}

	/**
	 * The base glyph and the accent moved by dx, dy, of standard encoding codes (seac).
	 */
	private static void accent(Path path, Function<String, Path> named, float base, float accent, float dx, float dy) {
		// The base and accent codes index the standard encoding. A part the lookup cannot resolve
		// is left out of the path.
		Path basePath = named.apply(StandardEncoding.INSTANCE.getName((int) base)), accentPath = named.apply(StandardEncoding.INSTANCE.getName((int) accent));
		if (basePath != null)
			path.addPath(basePath);
		if (accentPath != null)
			path.addPath(accentPath, dx, dy);
	}

	/**
	 * The outline of a Type 1 or Type 2 charstring; named gives the glyphs an accented character
	 * (seac, or endchar with four arguments) is made of.
	 */
	static Path charString(List<Object> sequence, Function<String, Path> named) {
		Path path = new Path();
		// The operand list, cleared after every command except div, whose result must remain for
		// the next command.
		List<Float> s = new ArrayList<Float>();
		float[] p = { 0, 0 };
		// The left side bearing x from hsbw or sbw; seac needs it to place the accent.
		float sbx = 0;
		// Non-null between othersubr 1 and othersubr 0 of a Type 1 flex, while the moves collect
		// points instead of drawing.
		List<float[]> flex = null;
		for (Object item : sequence) {
			if (item instanceof Number) {
				s.add(((Number) item).floatValue());
				continue;
			}
			CharStringCommand command = (CharStringCommand) item;
			// Commands are matched by keyword name, Type 1 first. An unmatched command gets the
			// empty name and only clears the operands.
			String op = command.getType1KeyWord() != null ? command.getType1KeyWord().name() : command.getType2KeyWord() != null ? command.getType2KeyWord().name() : ""; //$NON-NLS-1$
			int n = s.size();
			switch (op) {
			case "HSBW": case "SBW": //$NON-NLS-1$ //$NON-NLS-2$
				sbx = s.get(0);
				// The start point is the side bearing: sbx, plus sby when sbw gives four operands.
				p = new float[] { sbx, n == 4 ? s.get(1) : 0 };
				break;
			case "RMOVETO": case "HMOVETO": case "VMOVETO": //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// A Type 2 width may come first.
				p[0] += op.equals("RMOVETO") ? s.get(n - 2) : op.equals("HMOVETO") ? s.get(n - 1) : 0; //$NON-NLS-1$ //$NON-NLS-2$
				// Moves read their operands from the top of the list, so a leading Type 2 width is
				// skipped. For example, rmoveto with 50 10 20 moves by 10, 20.
				p[1] += op.equals("RMOVETO") || op.equals("VMOVETO") ? s.get(n - 1) : 0; //$NON-NLS-1$ //$NON-NLS-2$
				if (flex != null)
					flex.add(p.clone());
				else {
					// Each move closes the previous contour before starting the next one.
					path.close();
					path.moveTo(p[0], p[1]);
				}
				break;
			case "RLINETO": //$NON-NLS-1$
				for (int i = 0; i + 1 < n; i += 2)
					line(path, p, s.get(i), s.get(i + 1));
				break;
			case "HLINETO": case "VLINETO": //$NON-NLS-1$ //$NON-NLS-2$
				// Directions alternate, and hlineto starts horizontal: hlineto 10 20 30 draws 10
				// right, 20 up, then 30 right.
				for (int i = 0; i < n; i++)
					line(path, p, (i % 2 == 0) == op.equals("HLINETO") ? s.get(i) : 0, (i % 2 == 0) == op.equals("HLINETO") ? 0 : s.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case "RRCURVETO": case "RCURVELINE": case "RLINECURVE": { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				int i = 0;
				// rlinecurve draws lines while more than six operands remain, then one curve; ten
				// operands give two lines and a curve. rcurveline draws curves first, then its
				// trailing line.
				for (; op.equals("RLINECURVE") && i + 6 < n; i += 2) //$NON-NLS-1$
					line(path, p, s.get(i), s.get(i + 1));
				for (; i + 5 < n; i += 6)
					curve(path, p, s.get(i), s.get(i + 1), s.get(i + 2), s.get(i + 3), s.get(i + 4), s.get(i + 5));
				if (i + 1 < n)
					line(path, p, s.get(i), s.get(i + 1));
				break;
			}
			case "HHCURVETO": case "VVCURVETO": { //$NON-NLS-1$ //$NON-NLS-2$
				boolean h = op.equals("HHCURVETO"); //$NON-NLS-1$
				// An odd count means one leading extra operand: the first curve's dy1 for
				// hhcurveto, or its dx1 for vvcurveto. d1 is reset to 0 after the first curve.
				int i = n % 2;
				float d1 = i == 1 ? s.get(0) : 0;
				for (; i + 3 < n; i += 4, d1 = 0)
					curve(path, p, h ? s.get(i) : d1, h ? d1 : s.get(i), s.get(i + 1), s.get(i + 2), h ? s.get(i + 3) : 0, h ? 0 : s.get(i + 3));
				break;
			}
			case "HVCURVETO": case "VHCURVETO": { //$NON-NLS-1$ //$NON-NLS-2$
				boolean h = op.equals("HVCURVETO"); //$NON-NLS-1$
				for (int i = 0; i + 3 < n; i += 4, h = !h) {
					// The direction flips with each curve. When exactly five operands remain, the
					// fifth is the last curve's end coordinate across its end direction.
					float last = n - i == 5 ? s.get(i + 4) : 0;
					curve(path, p, h ? s.get(i) : 0, h ? 0 : s.get(i), s.get(i + 1), s.get(i + 2), h ? last : s.get(i + 3), h ? s.get(i + 3) : last);
				}
				break;
			}
			case "FLEX": //$NON-NLS-1$
				// The first twelve operands give the two curves of the flex.
				curve(path, p, s.get(0), s.get(1), s.get(2), s.get(3), s.get(4), s.get(5));
				curve(path, p, s.get(6), s.get(7), s.get(8), s.get(9), s.get(10), s.get(11));
				break;
			case "HFLEX": //$NON-NLS-1$
				curve(path, p, s.get(0), 0, s.get(1), s.get(2), s.get(3), 0);
				// The second curve's dy2 is the negation of the first curve's, so the flex ends at
				// its starting y.
				curve(path, p, s.get(4), 0, s.get(5), -s.get(2), s.get(6), 0);
				break;
			case "HFLEX1": //$NON-NLS-1$
				curve(path, p, s.get(0), s.get(1), s.get(2), s.get(3), s.get(4), 0);
				// The final dy cancels dy1, dy2 and dy5, bringing the end back to the starting y.
				curve(path, p, s.get(5), 0, s.get(6), s.get(7), s.get(8), -(s.get(1) + s.get(3) + s.get(7)));
				break;
			case "FLEX1": { //$NON-NLS-1$
				float dx = s.get(0) + s.get(2) + s.get(4) + s.get(6) + s.get(8), dy = s.get(1) + s.get(3) + s.get(5) + s.get(7) + s.get(9);
				curve(path, p, s.get(0), s.get(1), s.get(2), s.get(3), s.get(4), s.get(5));
				// The last operand is dx when the flex runs mostly horizontally, and dy otherwise;
				// the other end coordinate returns to the start. For example, a total dx of 40 and
				// dy of 5 give a final dx of s[10] and a final dy of -5.
				boolean horizontal = Math.abs(dx) > Math.abs(dy);
				curve(path, p, s.get(6), s.get(7), s.get(8), s.get(9), horizontal ? s.get(10) : -dx, horizontal ? -dy : s.get(10));
				break;
			}
			case "CLOSEPATH": //$NON-NLS-1$
				path.close();
				break;
			case "DIV": //$NON-NLS-1$
				if (n >= 2) {
					// Replaces the top two operands with their quotient, so 3 2 div leaves 1.5 for
					// the next command.
					s.set(n - 2, s.get(n - 2) / s.get(n - 1));
					s.remove(n - 1);
				}
				continue;
			case "CALLOTHERSUBR": { //$NON-NLS-1$
				// Flex in Type 1: othersubr 1 starts it, the moves collect its points, 0 ends it.
				int other = n == 0 ? -1 : s.get(n - 1).intValue();
				// The othersubr number is the top operand. Any othersubr other than 1 and 0 does
				// nothing here.
				if (other == 1)
					flex = new ArrayList<float[]>();
				else if (other == 0 && flex != null && flex.size() >= 7) {
					// Point 0 is the flex reference point. Points 1 to 6 are the controls and ends
					// of two curves, in absolute coordinates because the moves accumulated them.
					float[][] f = flex.toArray(new float[0][]);
					path.cubicTo(f[1][0], f[1][1], f[2][0], f[2][1], f[3][0], f[3][1]);
					path.cubicTo(f[4][0], f[4][1], f[5][0], f[5][1], f[6][0], f[6][1]);
					// The flex end becomes the current point without a moveTo, so the contour
					// continues.
					p = f[6].clone();
					flex = null;
				}
				break;
			}
			case "SEAC": //$NON-NLS-1$
				// seac operands are asb adx ady bchar achar. The accent shifts by sbx + adx - asb:
				// sbx 20, adx 100 and asb 10 give 110.
				accent(path, named, s.get(3), s.get(4), sbx + s.get(1) - s.get(0), s.get(2));
				break;
			case "ENDCHAR": //$NON-NLS-1$
				// A Type 2 endchar with four operands after any width is an accented character,
				// read from the top as adx ady bchar achar.
				if (n >= 4)
					accent(path, named, s.get(n - 2), s.get(n - 1), s.get(n - 4), s.get(n - 3));
				break;
			default:
			}
			s.clear();
		}
		// Closes the last contour, which no move follows.
		path.close();
		return path;
	}

	/**
	 * The outline of a TrueType glyph: quadratic contours through its on-curve points, with a point
	 * implied between two off-curve ones.
	 */
	static Path trueType(GlyphDescription glyph) {
		Path path = new Path();
		for (int c = 0, start = 0; c < glyph.getContourCount(); c++) {
			// Contours are consecutive point ranges. from finds the first on-curve point; flag bit
			// 0 marks a point on the curve.
			int end = glyph.getEndPtOfContours(c), n = end - start + 1, from = 0;
			while (from < n && (glyph.getFlags(start + from) & 1) == 0)
				from++;
			// With no on-curve point at all, the start is the midpoint of the contour's first and
			// last points.
			float sx = from < n ? glyph.getXCoordinate(start + from) : (glyph.getXCoordinate(start) + glyph.getXCoordinate(end)) / 2f;
			float sy = from < n ? glyph.getYCoordinate(start + from) : (glyph.getYCoordinate(start) + glyph.getYCoordinate(end)) / 2f;
			path.moveTo(sx, sy);
			float cx = 0, cy = 0;
			boolean control = false;
			// Visits every other point once, wrapping around after the start point. Without an
			// on-curve start, all n points are visited.
			for (int k = 0, begin = from < n ? from + 1 : 0; k < (from < n ? n - 1 : n); k++) {
				int i = start + (begin + k) % n;
				float x = glyph.getXCoordinate(i), y = glyph.getYCoordinate(i);
				if ((glyph.getFlags(i) & 1) != 0) {
					if (control)
						path.quadTo(cx, cy, x, y);
					else
						path.lineTo(x, y);
					control = false;
				} else {
					// Two off-curve points in a row imply an on-curve point midway between them.
					if (control)
						path.quadTo(cx, cy, (cx + x) / 2, (cy + y) / 2);
					cx = x;
					cy = y;
					control = true;
				}
			}
			// A pending control point closes the contour with a curve back to the start. For
			// example, off(0,0), on(10,0), off(10,10) starts at (10,0), curves via (10,10) to
			// (5,5), then via (0,0) back to (10,0).
			if (control)
				path.quadTo(cx, cy, sx, sy);
			path.close();
			start = end + 1;
		}
		return path;
	}
}
