package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;

/**
 * A simple font drawn with the Typeface of its embedded font program.
 */
public class EmbeddedSimpleFont extends TypefaceFont2 {
	private final FontFileData fontData;

	public EmbeddedSimpleFont(FontFileData fontData, float size, String name, FontEncoding encoding, FontDescriptor descriptor) {
		super(fontData.getTypeface(), size, name, encoding, descriptor);
		this.fontData = fontData;
	}

	public FontFileData getFontData() {
		return fontData;
	}
}
