/*
 * Maps a standard font and its style to the standard base font name; any other font gets null.
 */
package com.solvalio.android.pdfProcess.xref;

import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;

/**
 * The base font names of the standard fonts.
 */
public class FontNames {
	/**
	 * The base font name of a standard font in its style, such as Times-BoldItalic, or null for
	 * another font.
	 */
	public static String baseFontName(PDFFont font) {
		if (!(font instanceof PDFFontStandard))
			return null;
		String name = font.getFontName();
		PDFFont.Style style = font.getStyle();
		// Symbol and ZapfDingbats are returned by name whatever the style, as are all fonts in
		// NORMAL.
		if (name.equals("Symbol") || name.equals("ZapfDingbats") || style == PDFFont.Style.NORMAL) //$NON-NLS-1$ //$NON-NLS-2$
			return name;
		boolean times = name.startsWith("Times"), bold = style != PDFFont.Style.ITALIC, italic = style != PDFFont.Style.BOLD; //$NON-NLS-1$
		String base = times ? "Times" : name; //$NON-NLS-1$
		// Times uses Italic and the others Oblique: Helvetica in BOLD gives Helvetica-Bold and
		// Courier in ITALIC gives Courier-Oblique. Any other non-normal style sets both flags, as
		// in Times-BoldItalic.
		return base + "-" + (bold ? "Bold" : "") + (italic ? (times ? "Italic" : "Oblique") : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
