/*
 * Builds the standard Times-BoldItalic descriptor on the first getMetrics call; the synchronized
 * getter then returns that one instance to everyone.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * The metrics of the standard font Times-BoldItalic.
 */
public class TimesBoldItalicMetrics {
	private static FontDescriptor metrics;

	public static synchronized FontDescriptor getMetrics() {
		if (metrics == null)
			metrics = FontDescriptor.standard("Times-BoldItalic"); //$NON-NLS-1$
		return metrics;
	}
}
