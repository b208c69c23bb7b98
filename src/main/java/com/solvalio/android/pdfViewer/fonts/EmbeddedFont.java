/*
 * Embedded font drawn through a platform Typeface that also takes loader data through
 * FontDataLoader: ascent and descent, a width table, a code-space CMap, a glyph lookup buffer and
 * a CMap. Measuring, drawing and layout first pass the character codes through decodeCodes, which
 * uses the code-space CMap. mapChars then picks one of three mappings: the lookup buffer, the
 * CMap, or the superclass mapping. drawText and getFlags read codeSpace without a null check, so
 * loadStream or loadName must run before them. deriveFont carries all of this state over to a copy
 * at the new size.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Typeface;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.io.InputStream;

public class EmbeddedFont extends TypefaceFont2 implements FontDataLoader {
	/**
	 * Lookup buffer set through setText; each input code is used as an index into it.
	 */
	protected StringBuffer text;
	protected CMapFont2 cmap;
	protected CMapFont codeSpace;
	protected WidthTable widths;
	/**
	 * When true and neither text nor cmap is set, mapChars returns the codes unchanged.
	 */
	protected boolean rawMode = false;
	int defaultWidth2 = 1000;
	/**
	 * Ascent and descent in thousandths of an em, replaced by setSize; drawText uses them to shift
	 * vertical text.
	 */
	int ascent2 = 880;
	int descent2 = -1000;
	public EmbeddedFont(Typeface aTypeface, float aSize, String fontName, FontEncoding toUnicode, FontDescriptor fd) {
		super(aTypeface, aSize, fontName, toUnicode, fd);
		
	}
	
	/**
	 * A code at or past text.length() throws StringIndexOutOfBoundsException.
	 */
	private char[] mapCidsToGids(char[] chars) {
		char[] bytes = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = text.charAt(chars[i]);
		}
		return bytes;
	}

	@Override
	protected double getWidthOrDefault(char c, double cw) {
		if (widths == null) {
			if (defaultWidth != -1) {
				cw = defaultWidth * getUnitsPerEm() / 1000.0;
			}
		} else {
			int charCode = c;
			// The table is indexed from firstChar, so with firstChar 32 the code 65 reads entry
			// 33.
			cw = widths.getWidth(charCode - firstChar, getUnitsPerEm());
		}
		return cw;
	}
	
	@Override
	public double measureText(char[] str, TextPaintState state) {
		return super.measureText(decodeCodes(str), state);
	}

	@Override
	public float drawText(char[] str, Canvas c, TextPaintState state) {
		str = decodeCodes(str);
		// vertical writing mode
		if (codeSpace.getWritingMode() == 1) {
			// Uses integer halving of ascent2. With ascent 880, descent -1000 and 1000 units per
			// em, this translates by (-440, 1000).
			c.translate(-(ascent2 / 2) * getUnitsPerEm() / 1000.0F, -descent2 * getUnitsPerEm() / 1000.0F);
		} 
		return super.drawText(str, c, state);
	}
	
	/**
	 * A font of this kind at the size, which deriveFont gives this font's settings.
	 */
	protected EmbeddedFont newInstance(float size) {
		return new EmbeddedFont(typeface, size, getFontName(), getToUnicode(), null);
	}

	@Override
	public Font deriveFont(float newSize) {
		EmbeddedFont newFont = newInstance(newSize);
		
		newFont.text = text;
		newFont.widths = widths;
		newFont.codeSpace = codeSpace;
		newFont.cmap = cmap;
		newFont.rawMode = rawMode;
		newFont.defaultWidth2 = defaultWidth2;
		newFont.ascent2 = ascent2;
		newFont.descent2 = descent2;
		newFont.encoding = encoding;
		newFont.firstChar = firstChar;
		newFont.lastChar = lastChar;
		newFont.glyphWidths = glyphWidths;
		newFont.defaultWidth = defaultWidth;
		
		return newFont;
	}
	
	@Override
	public void setSize(int iAscent, int iDescent) {
		ascent2 = iAscent;
		descent2 = iDescent;
	}
	
	@Override
	public void setWidths(int fChar, int lChar, WidthTable wdths) {
		this.firstChar = fChar;
		this.lastChar = lChar;
		this.widths = wdths;
	}
	
	@Override
	public void setEncoding(CMapFont2 cmapf) {
		this.encoding = cmapf;
		this.cmap = cmapf;
	}
	
	@Override
	public void loadStream(InputStream fontStream) throws Exception {
        codeSpace = new CMapFont(fontStream);
	}
	

	@Override
	public void loadName(String name) throws Exception {
		codeSpace = CMapLoader.loadCMapFont(name);
	}
	
	@Override
	public void setText(StringBuffer text) {
		this.text = text;
	}
	
	@Override
	public char[] mapChars(char[] chars) {
		char [] res = chars;
		if (text != null) {
			res = mapCidsToGids(chars);
		} else if (cmap != null) {
			res = cmap.decodeChars(chars).toCharArray();
		} else if (!rawMode) {
			res = super.mapChars(chars);
		}
		return res;
	}
	
	@Override
	public double measureTextWidth(char[] str, RenderContext state) {
		return super.measureTextWidth(decodeCodes(str), state);
	}
	
	@Override
	public TextRun layoutText(char[] str, TextPaintState state) {
		str = decodeCodes(str);
		return super.layoutText(str, state);
	}

	@Override
	public void setCMap(CMapFont2 cmap) {
		this.cmap = cmap;
	}

	public void setRawMode(boolean raw) {
		this.rawMode = raw;
	}

	/**
	 * appendMapped returns how many input chars it used, so it must consume at least one per call
	 * for the loop to end.
	 */
	protected char[] decodeCodes(char[] str) {
		if (codeSpace != null) {
			StringBuffer decoded = new StringBuffer();
			for (int i = 0; i < str.length; ) {
				i += codeSpace.appendMapped(decoded, str, i);
			}
			str = decoded.toString().toCharArray();
		}
		return str;
	}
			
	@Override
	public int getFlags() {
		return codeSpace.getWritingMode();
	}
}
