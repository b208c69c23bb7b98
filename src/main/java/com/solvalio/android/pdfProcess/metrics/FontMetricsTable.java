/*
 * Builds Android font metrics from a standard font's AFM. standard reads the font once into a
 * size-1 table, and deriveFont scales every field into a new table.
 */
package com.solvalio.android.pdfProcess.metrics;

import android.graphics.Paint;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * The ascent, descent, top and bottom of a standard font, at size 1 or at the size it is derived
 * to, with Android's signs (above the baseline is negative).
 */
public class FontMetricsTable extends Paint.FontMetrics {
	private FontMetricsTable() {
	}

	/**
	 * The metrics of a standard font at size 1, from its AFM file.
	 */
	static FontMetricsTable standard(String name) {
		FontMetrics afm = Standard14Fonts.getAFM(name);
		BoundingBox box = afm.getFontBBox();
		FontMetricsTable table = new FontMetricsTable();
		// AFM values are thousandths of the size with y up, so an ascender of 700 becomes an
		// ascent of -0.7.
		table.ascent = -afm.getAscender() / 1000;
		table.descent = -afm.getDescender() / 1000;
		table.top = -box.getUpperRightY() / 1000;
		table.bottom = -box.getLowerLeftY() / 1000;
		return table;
	}

	/**
	 * Scales the receiver's own values, so deriving by 2 from a table already at size 10 gives
	 * size 20, not size 2.
	 */
	public FontMetricsTable deriveFont(float size) {
		FontMetricsTable table = new FontMetricsTable();
		table.ascent = ascent * size;
		table.descent = descent * size;
		table.top = top * size;
		table.bottom = bottom * size;
		table.leading = leading * size;
		return table;
	}
}
