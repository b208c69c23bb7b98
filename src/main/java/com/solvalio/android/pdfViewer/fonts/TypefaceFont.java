/*
 * Draws, measures and lays out text with an Android Typeface. Input codes pass through decodeCodes
 * and then mapChars, which uses the CMapFont2 encoding. drawText places glyphs one by one when
 * widths, spacing or the fixed flag apply, and otherwise draws the run whole. layoutText builds a
 * TextRun with per-glyph offsets, and encodeString goes the other way, from Unicode text to code
 * bytes. The encoding field must be set before any of these, because mapChars and encodeString
 * call it without a null check.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Typeface;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class TypefaceFont extends EmbeddedFont {

	public TypefaceFont(Typeface tf, float fontSize, String name, FontEncoding toUnicode, FontDescriptor fontDescriptor) {
		super(tf, fontSize, name, toUnicode, fontDescriptor);
	}

	@Override
	public double measureText(char[] tc, TextPaintState tps) {
		// Measures with the Typeface paint alone, without the widths table, char spacing or word
		// spacing, so the result can differ from what drawText returns for the same codes.
		char[] text = mapChars(decodeCodes(tc));
		double x = 0;
		
		x = paint.measureText(text, 0, text.length);
		
		return x;
	}

	@Override
	public float drawText(char[] tc, Canvas c, TextPaintState tps) {
		float x = 0;
		
		// All canvas changes below sit between save and restore, so the caller's transform is back
		// in place on return.
		c.save();
		
		// A fixed-width font shifts the origin left by half of ascent2 and by descent2, both
		// scaled by units per em over 1000.
		if (getFlags() == Font.FIXED_FLAG) {	// if fixed width
			c.translate(-ascent2 * getUnitsPerEm() / 2000, descent2 * getUnitsPerEm() / 1000);
		}
		
		c.scale(1, -1);

		char[] text = decodeCodes(tc);
		char[] mapped = mapChars(text);
		
		// Per-glyph placement is used whenever a width table, spacing or the fixed flag can move a
		// glyph away from the paint's own advance.
		if (glyphWidths != null || tps.charSpacing != 0 || tps.wordSpacing != 0 || getFlags() == Font.FIXED_FLAG) {
			// Position each char individually
			float[] pos = new float[mapped.length * 2];
			float curX = 0;
			
			// Flags of 0 advance glyphs along x, and flags equal to FIXED_FLAG advance them along
			// y; any other value makes both steps 0, so every glyph sits at the origin.
			int positionXstep = (getFlags() == 0 ? 1 : 0);
			int positionYstep = (getFlags() == Font.FIXED_FLAG ? 1 : 0);
			
			// Each glyph starts at the running curX, which then grows by the width plus
			// charSpacing. For example, table widths 500 and 300 with charSpacing 2 put three
			// glyphs at 0, 502 and 804.
			for (int i = 0; i < mapped.length; i++) {
				pos[2 * i] = curX * positionXstep;
				pos[2 * i + 1] = curX * positionYstep;
				
				// Check if char width is defined, if not, take it from the Android Font internal value
				curX = (float) ((float) (curX + getWidthOrDefault(text[i], paint.measureText(mapped, i, 1))) + tps.charSpacing);
				
				// If that char is a space (32), add word spacing.
				if (tc[i] == ' ')
					curX += tps.wordSpacing;
			}
			
			if (tps.hasFill()) {
				// Each drawing paint gets this font's text size and typeface just before use, so
				// the state's colors and style combine with this font's glyphs.
				tps.getFillPaint().setTextSize(paint.getTextSize());
				tps.getFillPaint().setTypeface(typeface);
				c.drawPosText(mapped, 0, mapped.length, pos, tps.getFillPaint());
			}

			if (tps.hasStroke()) {
				tps.getStrokePaint().setTextSize(paint.getTextSize());
				tps.getStrokePaint().setTypeface(typeface);
				c.drawPosText(mapped, 0, mapped.length, pos, tps.getStrokePaint());
			}

			// clipping modes are not applied
			tps.hasClip();
			
			// The returned advance is the final curX, which includes spacing after the last glyph.
			x = curX;
		} else {
			// No width array, simply take the android ones
			
			if (tps.hasFill()) {
				tps.getFillPaint().setTypeface(typeface);
				tps.getFillPaint().setTextSize(paint.getTextSize());
				c.drawText(mapped, 0, mapped.length, 0, 0, tps.getFillPaint());
			}

			if (tps.hasStroke()) {
				tps.getStrokePaint().setTypeface(typeface);
				tps.getStrokePaint().setTextSize(paint.getTextSize());
				c.drawText(mapped, 0, mapped.length, 0, 0, tps.getStrokePaint());
			}

			// clipping modes are not applied
			tps.hasClip();
			
			// Without per-glyph placement the advance is the paint's measure of the whole mapped
			// run.
			x = paint.measureText(mapped, 0, mapped.length);	
		}
		
		c.restore();
		
		return x;
	}	

	@Override
	public Font deriveFont(float size) {
		// The copy shares this font's arrays, tables and encoding by reference and is built with
		// no font descriptor.
		TypefaceFont result = new TypefaceFont(typeface, size, getFontName(), getToUnicode(), null);

		result.text = this.text;
		result.widths = this.widths;
		result.codeSpace = this.codeSpace;
		result.cmap = this.cmap;
		result.rawMode = this.rawMode;
		result.defaultWidth2 = this.defaultWidth2;
		result.ascent2 = this.ascent2;
		result.descent2 = this.descent2;
		result.encoding = this.encoding;
		result.firstChar = this.firstChar;
		result.lastChar = this.lastChar;
		result.glyphWidths = this.glyphWidths;
		result.defaultWidth = this.defaultWidth;

		return result;
	}
	
	@Override
	public void setEncoding(CMapFont2 encoding) {
		this.encoding = encoding;
	}
	
	@Override
	public byte[] encodeString(String text, boolean raw) {
		byte[] result = null;

		char[] c = new char[text.length()];

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			char[] cc = this.encoding.getCharCodes(ch, raw);
			// The whole string has no encoding as soon as one character has no candidate codes.
			if (cc == null)
				return null;

			int j = 0;
			char chTarget;

			// Take the first code that does not map to a space, else a space.
			while (true) {
				// Candidates whose characters come back as space, space, 'A' give 'A', and an
				// empty candidate array gives a space at once.
				if (j >= cc.length) {
					chTarget = ' ';
					break;
				}

				Character target = codeSpace.getCharacter(cc[j], raw);

				// A null character aborts the whole string with null instead of leaving a gap.
				if (target == null) {
					return null;
				}

				chTarget = target.charValue();

				if (chTarget != ' ')
					break;

				j++;
			}

			c[i] = chTarget;
		}

		String x = new String(c);

		try {
			// Each resulting char becomes two big-endian bytes, so three chars give six bytes.
			result = x.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			result = x.getBytes();
		}

		return result;
	}
	
	@Override
	public char[] mapChars(char[] cc) {
		// Unlike Font.mapChars, this ignores toUnicode and always decodes through the CMapFont2
		// encoding.
		return this.encoding.decodeChars(cc).toCharArray();
	}

	@Override
	public double measureTextWidth(char[] text, RenderContext rc) {
		double result = 0;
		text = decodeCodes(text);

		text = mapChars(text);

		result = this.paint.measureText(text, 0, text.length);

		return result;
	}

	@Override
	public TextRun layoutText(char[] tc, TextPaintState tps) {
		TextRun tr;

		char[] decoded = decodeCodes(tc);

		char[] mapped = mapChars(decoded);

		// Holds one Double per mapped char, the start of that glyph, advanced by the same rule
		// drawText uses.
		Vector offsets = new Vector();

		float off = 0;

		for (int i = 0; i < mapped.length; ++i) {
			offsets.add(new Double(off));

			off = (float) ((float) (off + getWidthOrDefault(decoded[i], paint.measureText(mapped, i, 1))) + tps.charSpacing);

			if (tc[i] == ' ') {
				off += tps.wordSpacing;
			}
		}
		
		// The run length and metrics are divided by units per em, so an advance of 1500 at 1000
		// units per em gives 1.5.
		float fontLength = off / getUnitsPerEm();
		double spaceLength = getCharWidth(' ')  / getUnitsPerEm();

		float emHeight = getCapHeight() / getUnitsPerEm();
		float ascent = getAscent() / getUnitsPerEm();

		// The run's text is the mapped chars when no encoding is set, and otherwise the raw codes
		// decoded by the encoding.
		if (getEncoding() == null) {
			tr = new TextRun(new String(mapped), fontLength, offsets, emHeight, ascent, (float) spaceLength, (getFlags() == Font.FIXED_FLAG));
		} else {
			String chars = getEncoding().decodeChars(tc);
			tr = new TextRun(chars, fontLength, offsets, emHeight, ascent, (float) spaceLength, (getFlags() == Font.FIXED_FLAG));
		}
		
		return tr;
	}	
}
