/*
 * A free text annotation drawn without frame or fill, marked with the intent FreeTextTypeWriter so
 * Annotation2.create rebuilds it as this class when read back; resizeToText fits its rectangle to
 * the contents.
 */
package com.solvalio.android.pdf.annotations.b;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdfProcess.fonts.MetricFonts;

/**
 * A typewriter annotation: free text without a border, sized to its text.
 */
public class TypeWriterAnnotation extends FreeTextAnnotation {
	public TypeWriterAnnotation(String contents) {
		super(contents);
		// The IT entry is what create checks to choose this class over FreeTextAnnotation.
		dict.set("IT", new NameObject("FreeTextTypeWriter")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public TypeWriterAnnotation(Dictionary dict) {
		super(dict);
	}

	@Override
	protected boolean framed() {
		return false;
	}

	/**
	 * Sizes the rectangle to the text, from its top left corner.
	 */
	public void resizeToText() {
		try {
			float size = getFontSize(), width = 0;
			String[] lines = lines();
			for (String line : lines)
				width = Math.max(width, MetricFonts.BASE_FONT.deriveFont(size).getStringBounds(line).width());
			RectF rect = getRectangle();
			// Keeps left and top; the height counts at least one line of 1.2 font sizes plus both
			// margins, so two 12-point lines give 2 * 14.4 + 4 = 32.8.
			setRectangle(new RectF(rect.left, rect.top, rect.left + width + 2 * MARGIN, rect.top + Math.max(1, lines.length) * size * 1.2f + 2 * MARGIN));
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}
}
