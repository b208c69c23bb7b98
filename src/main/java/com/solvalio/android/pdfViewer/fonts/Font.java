package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;
import com.solvalio.android.pdfViewer.render.RenderContext;

public abstract class Font {

	/**
	 * Value from the flags table for fixed width.
	 */
	public static final int			FIXED_FLAG			= 1;
	
	protected float[]				glyphWidths;
	protected int					firstChar;
	protected int					lastChar;
	/**
	 * -1 means no default width has been set.
	 */
	protected int					defaultWidth		= -1;

	protected String				fontName;

	private boolean					vertical			= false;
	
	protected FontEncoding			toUnicode;

	protected CMapFont2 			encoding;

	protected Font(String fontName, FontEncoding toUnicode) {
		this.toUnicode = toUnicode;
		this.fontName = fontName;
	}
	
	public abstract double getCharWidth(char c);

	protected double getWidthOrDefault(char c, double existingWidth) {
		double width = existingWidth;

		// glyphWidths is indexed from firstChar. A code in range uses its stored width, already
		// divided by 1000. Otherwise defaultWidth is used, in thousandths. With neither,
		// existingWidth comes back unchanged. For example, a width of 600 at 1000 units per em
		// gives 600.
		if (glyphWidths != null) {
			if (c >= firstChar && c <= lastChar && c - firstChar < glyphWidths.length)
				width = getUnitsPerEm() * glyphWidths[c - firstChar];
			else if (defaultWidth != -1)
				//	Fall back to the default width
				width = getUnitsPerEm() * defaultWidth / 1000.0;
		}

		return width;
	}
	public abstract double measureText(char[] text, TextPaintState tps);
	
	public abstract float drawText(char[] text, Canvas c, TextPaintState tps);
	
	public abstract TextRun getTextPath(char[] text, RenderContext rc);

	public abstract Font deriveFont(float size);

	public CMapFont2 getEncoding(){
		return encoding;
	}

	public void setDefaultWidth(int w) {
		this.defaultWidth = w;
	}
	
	/**
	 * A null array keeps any earlier widths but still replaces the range.
	 */
	public void setWidths(int firstChar, int lastChar, float[] w) {
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		if (w != null) {
			glyphWidths = new float[w.length];
			for (int i = 0; i < w.length; i++) {
				glyphWidths[i] = w[i] / 1000f;
			}
		}
	}

	public void setEncoding(CMapFont2 encoding) {
		this.encoding = encoding;
	}

	/**
	 * If this font is to be used in a vertical fashion, set this to true.
	 */
	public void setVertical(boolean b) {
		this.vertical = b;
	}

	public byte[] encodeString(String text, boolean raw) {
		// Returns null when there is no toUnicode encoding.
		return (toUnicode != null ? toUnicode.encode(text, raw) : null);
	}

	public char[] mapChars(char[] cc) {
		// Returns the input array itself when there is no toUnicode encoding.
		return (toUnicode != null ? toUnicode.mapChars(cc) : cc);
	}

	public abstract double measureTextWidth(char[] text, RenderContext tps);

	public abstract float getAscent();

	public abstract float getDescent();

	
	public float getAverageWidth() {
		float avg = 0;
		
		// An empty width array gives 0/0, which is NaN. With no widths and no default width the
		// result is 0.
		if (glyphWidths != null){
			for (int i=0; i < glyphWidths.length; i++) {
				avg += glyphWidths[i];
			}
			
			return getUnitsPerEm() * avg / glyphWidths.length;
		} else if (defaultWidth != -1) {
			return getUnitsPerEm() * defaultWidth / 1000.0f;
		}
		
		return avg;
	}
	
	
	public abstract TextRun layoutText(char[] text, TextPaintState tps);

	public FontEncoding getToUnicode() {
		return toUnicode;
	}

	public abstract float getCapHeight();
	
	public abstract float getUnitsPerEm();

	public String getFontName() {
		return fontName;
	}


	public boolean isVertical() {
		return vertical;
	}

	public abstract int getFlags();
}
