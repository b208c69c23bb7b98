/*
 * Adds the text before and after a positioned text run, so it can be shown in context with a page
 * label.
 */
package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

public class TextPositionWithContext extends TextPosition {

	public String m_BeforeText;
	public String m_AfterText;

	public TextPositionWithContext(int pageIndex, String beforeText, String validAdjunct, String afterText, Shape ptsBoundingRect, PointF[] quad, float angle) {
		super(validAdjunct, ptsBoundingRect, quad, angle, pageIndex);

		m_BeforeText = beforeText;
		m_AfterText = afterText;
	}

	public String getAfterText() {
		return m_AfterText;
	}

	public String getBeforeText() {
		return m_BeforeText;
	}

	/**
	 * The page index is zero-based, so index 2 gives "(P3) ".
	 */
	public String getPrefix() {
		return "(P" + (m_PageIndex + 1) + ") ";
	}

	@Override
	public String toString() {
		// Joins before, main and after text with no separators.
		return m_BeforeText + text + m_AfterText;
	}
}
