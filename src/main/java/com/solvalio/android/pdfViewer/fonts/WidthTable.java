/*
 * Maps char codes to widths in thousandths of the font size, and unlisted codes use the default
 * width. For example, width 500 at size 12 gives 6.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.util.Hashtable;

public class WidthTable {

	private Hashtable<Integer, Integer>	widths	= new Hashtable<Integer, Integer>();

	private float						defaultWidth;

	public WidthTable(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}
	
	public float getWidth(int charCode, float fontSize) {
		Integer val = widths.get(new Integer(charCode));

		if (val == null)
			return defaultWidth * fontSize / 1000;
		else
			return val.intValue() * fontSize / 1000;
	}

	public void putWidth(int index, int width) {
		widths.put(new Integer(index), new Integer(width));
	}

}
