/*
 * Font that wraps an ordered array of fonts and sends almost every call to the first one.
 * deriveFont is the one method that uses every member: it resizes each and builds a new group.
 * Every delegating method except encodeString indexes fonts[0] without a length check, so the
 * array must hold at least one font. The size argument is not stored; getUnitsPerEm and the
 * metrics come from the first member.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;
import com.solvalio.android.pdfViewer.render.RenderContext;

public class FontGroup extends Font {
	/**
	 * Members in their given order; only index 0 serves measuring, drawing, metrics and encoding.
	 */
	private Font[] fonts;

	public FontGroup(String fontName, float size, Font[] embeddedFonts) {
		super(fontName, null);
		
		this.fonts = embeddedFonts;
	}
	
	@Override
	public double getCharWidth(char ch) {
		return fonts[0].getCharWidth(ch);
	}
	
	@Override
	public double measureText(char[] str, TextPaintState state) {
		return fonts[0].measureText(str, state);
	}
	
	@Override
	public float drawText(char[] str, Canvas c, TextPaintState state) {
		return fonts[0].drawText(str, c, state);
	}
	
	@Override
	public TextRun getTextPath(char[] str, RenderContext state) {
		return fonts[0].getTextPath(str, state);
	}
	
	@Override
	public Font deriveFont(float newSize) {
		Font[] derivedFonts = new Font[fonts.length];
		for (int i = 0; i < fonts.length; i++) {
			derivedFonts[i] = fonts[i].deriveFont(newSize);
		}
		return new FontGroup(getFontName(), newSize, derivedFonts);
	}
	
	@Override
	public void setEncoding(CMapFont2 cmap) {
		fonts[0].setEncoding(cmap);
	}

	@Override
	public byte[] encodeString(String text, boolean compact) {
		if (fonts.length > 0) {
			return fonts[0].encodeString(text, compact);
		} else {
			return super.encodeString(text, compact);
		}
	}
	
	@Override
	public double measureTextWidth(char[] str, RenderContext state) {
		return fonts[0].measureTextWidth(str, state);
	}
	
	@Override
	public TextRun layoutText(char[] str, TextPaintState state) {
		return fonts[0].layoutText(str, state);
	}
	
	@Override
	public FontEncoding getToUnicode() {
		return fonts[0].getToUnicode();
	}
	
	@Override
	public float getAscent() {
		return fonts[0].getAscent();
	}
	
	@Override
	public float getDescent() {
		return fonts[0].getDescent();
	}
	
	@Override
	public float getUnitsPerEm() {
		return fonts[0].getUnitsPerEm();
	}
	
	@Override
	public boolean isVertical() {
		return fonts[0].isVertical();
	}
	
	@Override
	public int getFlags() {
		return fonts[0].getFlags();
	}
	
	@Override
	public float getCapHeight() {
		return fonts[0].getCapHeight();
	}
}
