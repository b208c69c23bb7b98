package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;

/**
 * A CID font drawn with the Typeface of its embedded font program.
 */
public class EmbeddedCidFont extends EmbeddedFont {
	public EmbeddedCidFont(FontFileData fontData, float size, String name, FontDescriptor descriptor, FontEncoding encoding) {
		super(fontData.getTypeface(), size, name, encoding, descriptor);
	}

	/**
	 * A CIDFontType2 font draws its codes as they are (raw).
	 */
	public void setType2(boolean type2) {
		setRawMode(type2);
	}
}
