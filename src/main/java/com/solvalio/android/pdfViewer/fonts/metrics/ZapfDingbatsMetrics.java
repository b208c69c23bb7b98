/*
 * Builds the standard ZapfDingbats descriptor on the first getMetrics call and gives every later
 * caller that same shared instance.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * The metrics of the standard font ZapfDingbats.
 */
public class ZapfDingbatsMetrics {
	private static FontDescriptor metrics;

	public static synchronized FontDescriptor getMetrics() {
		if (metrics == null)
			metrics = FontDescriptor.standard("ZapfDingbats"); //$NON-NLS-1$
		return metrics;
	}
}
