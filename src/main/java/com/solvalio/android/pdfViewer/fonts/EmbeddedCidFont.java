/*
 * Draws CID-keyed text with an embedded font program. When the program supplies a Typeface,
 * drawing is handed to EmbeddedFont; otherwise each glyph outline is painted through
 * EmbeddedSimpleFont.drawGlyph.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import java.io.IOException;

/**
 * A CID font drawn with the Typeface of its embedded font program, or, where the program has
 * none, from the program's glyph outlines.
 */
public class EmbeddedCidFont extends EmbeddedFont {
	private final FontFileData fontData;

	public EmbeddedCidFont(FontFileData fontData, float size, String name, FontDescriptor descriptor, FontEncoding encoding) {
		super(fontData.getTypeface(), size, name, encoding, descriptor);
		this.fontData = fontData;
	}

	/**
	 * A CIDFontType2 font draws its codes as they are (raw).
	 */
	public void setType2(boolean type2) {
		setRawMode(type2);
	}

	@Override
	protected EmbeddedFont newInstance(float size) {
		// A font derived at another size keeps the font data and the ToUnicode encoding but passes
		// no descriptor.
		return new EmbeddedCidFont(fontData, size, getFontName(), null, getToUnicode());
	}

	/**
	 * Without a Typeface, each CID is drawn as the program's glyph for it (through the
	 * CIDToGIDMap where there is one), placed by the widths.
	 */
	@Override
	public float drawText(char[] str, Canvas canvas, TextPaintState tps) {
		if (fontData.getTypeface() != null)
			return super.drawText(str, canvas, tps);
		char[] cids = decodeCodes(str);
		float x = 0;
		canvas.save();
		// The canvas carries the horizontal scale, so x advances in unscaled units and the return
		// value multiplies the scale back in. Example: an advance total of 20 with scale 0.5
		// returns 10.
		canvas.scale((float) tps.horizontalScale, 1);
		for (char cid : cids) {
			try {
				// A CID indexes into text when text is set and long enough; otherwise the CID is
				// passed on as it is.
				EmbeddedSimpleFont.drawGlyph(fontData.getCidGlyph(text != null && cid < text.length() ? text.charAt(cid) : cid), x, getUnitsPerEm(), canvas, tps);
			} catch (IOException e) {
				// A glyph that cannot be read is left out.
			}
			// A CID without a width advances only by the character spacing, and no word spacing is
			// added here.
			x = (float) (x + getWidthOrDefault(cid, 0) + tps.charSpacing);
		}
		canvas.restore();
		return (float) (x * tps.horizontalScale);
	}
}
