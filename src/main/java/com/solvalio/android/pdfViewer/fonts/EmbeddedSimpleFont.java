/*
 * Draws simple-font text from an embedded font program. With a Typeface, the TypefaceFont2 drawing
 * is used. Otherwise each code's outline is fetched from the font data, placed by the glyph widths
 * and painted by drawGlyph, which EmbeddedCidFont also uses. deriveFont rebuilds the font at
 * another size and carries over the width tables and encoding.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import java.io.IOException;

/**
 * A simple font drawn with the Typeface of its embedded font program, or, where the program has
 * none, from the program's glyph outlines.
 */
public class EmbeddedSimpleFont extends TypefaceFont2 {
	/**
	 * The descriptor flag bit for a symbolic font, the same bit that FontDescriptor.standard sets.
	 */
	private static final int SYMBOLIC = 4;

	private final FontFileData fontData;
	private final FontDescriptor descriptor;

	public EmbeddedSimpleFont(FontFileData fontData, float size, String name, FontEncoding encoding, FontDescriptor descriptor) {
		super(fontData.getTypeface(), size, name, encoding, descriptor);
		this.fontData = fontData;
		this.descriptor = descriptor;
	}

	public FontFileData getFontData() {
		return fontData;
	}

	/**
	 * Fills and strokes a glyph outline of one em at x, scaled to the size, with the text paints.
	 */
	static void drawGlyph(Path glyph, float x, float size, Canvas canvas, TextPaintState tps) {
		if (glyph == null)
			return;
		Matrix place = new Matrix();
		place.setScale(size, size);
		// Scaling comes before translation: a point (0.5, 0.7) of the em at size 12 and x 30 lands
		// at (36, 8.4).
		place.postTranslate(x, 0);
		Path path = new Path();
		// The outline is transformed into a new Path, so the glyph passed in stays unchanged.
		glyph.transform(place, path);
		if (tps.hasFill())
			canvas.drawPath(path, tps.getFillPaint());
		// The stroke is drawn after the fill, so it lies on top.
		if (tps.hasStroke())
			canvas.drawPath(path, tps.getStrokePaint());
	}

	/**
	 * Without a Typeface, each code is drawn as the program's glyph for it, placed by the widths.
	 */
	@Override
	public float drawText(char[] cs, Canvas canvas, TextPaintState tps) {
		if (fontData.getTypeface() != null)
			return super.drawText(cs, canvas, tps);
		// The Unicode characters of the codes, used for the width lookup and for the paint's
		// measured fallback.
		char[] xmap = mapChars(cs);
		FontEncoding encoding = getToUnicode();
		boolean symbolic = descriptor != null && (descriptor.getFlags() & SYMBOLIC) != 0;
		float x = 0;
		canvas.save();
		canvas.scale((float) tps.horizontalScale, 1);
		for (int i = 0; i < cs.length; i++) {
			try {
				// The glyph is chosen by code, by its glyph name in the ToUnicode encoding when
				// there is one, and by whether the font is symbolic.
				drawGlyph(fontData.getGlyph(cs[i], encoding == null ? null : encoding.getGlyphName(cs[i]), symbolic), x, getUnitsPerEm(), canvas, tps);
			} catch (IOException e) {
				// A glyph that cannot be read is left out.
			}
			// Word spacing is added only for code 32, and a width the font lacks falls back to the
			// paint's measure of the mapped character.
			x = (float) (x + getWidthOrDefault(xmap[i], paint.measureText(xmap, i, 1)) + tps.charSpacing + (cs[i] == ' ' ? tps.wordSpacing : 0));
		}
		canvas.restore();
		return (float) (x * tps.horizontalScale);
	}

	@Override
	public Font deriveFont(float size) {
		EmbeddedSimpleFont font = new EmbeddedSimpleFont(fontData, size, getFontName(), getToUnicode(), descriptor);
		font.setWidths(firstChar, lastChar, null);
		// The width array is shared with this font, not copied.
		font.glyphWidths = glyphWidths;
		font.defaultWidth = defaultWidth;
		font.encoding = encoding;
		return font;
	}
}
