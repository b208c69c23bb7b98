/*
 * Builds the standard Helvetica-Bold descriptor on the first getMetrics call and gives every later
 * caller that same shared instance.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * The metrics of the standard font Helvetica-Bold.
 */
public class HelveticaBoldMetrics {
	private static FontDescriptor metrics;

	public static synchronized FontDescriptor getMetrics() {
		if (metrics == null)
			metrics = FontDescriptor.standard("Helvetica-Bold"); //$NON-NLS-1$
		return metrics;
	}
}
