/*
 * Receives font data from a loader: ascent and descent, widths, a code-space CMap by stream or
 * name, a lookup text and a CMap.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.InputStream;

public interface FontDataLoader {
	void setSize(int iAscent, int iDescent);

	void setWidths(int firstChar, int lastChar, WidthTable widths);

	void loadStream(InputStream fontStream) throws Exception;

	void loadName(String name) throws Exception;

	void setText(StringBuffer text);

	void setCMap(CMapFont2 cmap);
}
