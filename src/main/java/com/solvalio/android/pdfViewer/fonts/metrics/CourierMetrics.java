/*
 * Builds the standard Courier descriptor on the first getMetrics call and gives every later caller
 * that same shared instance.
 */
package com.solvalio.android.pdfViewer.fonts.metrics;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * The metrics of the standard font Courier.
 */
public class CourierMetrics {
	private static FontDescriptor metrics;

	public static synchronized FontDescriptor getMetrics() {
		if (metrics == null)
			metrics = FontDescriptor.standard("Courier"); //$NON-NLS-1$
		return metrics;
	}
}
