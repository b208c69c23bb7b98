/*
 * Resolves a glyph name to a Unicode code point with PDFBox's Adobe glyph list, and tries the
 * ZapfDingbats list only when the first has no entry.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * Glyph names to Unicode: the Adobe Glyph List with the uniXXXX and uXXXX forms, then the
 * ZapfDingbats glyph names.
 */
public class GlyphList {
	/**
	 * The Unicode code point of the glyph name, or null.
	 */
	public static Integer lookup(String glyph) {
		String text = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList().toUnicode(glyph);
		if (text == null)
			text = org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getZapfDingbats().toUnicode(glyph);
		// Only the first code point is kept when a name maps to several characters, and an empty
		// result counts as none.
		return text == null || text.isEmpty() ? null : text.codePointAt(0);
	}
}
