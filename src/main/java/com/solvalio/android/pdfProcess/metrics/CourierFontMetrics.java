/*
 * Holds one size-1 metrics table per Courier style, each read from its standard AFM when the class
 * is first initialized.
 */
package com.solvalio.android.pdfProcess.metrics;

/**
 * The metrics of the Courier family at size 1, per style.
 */
public class CourierFontMetrics {
	public static final FontMetricsTable REGULAR = FontMetricsTable.standard("Courier"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD = FontMetricsTable.standard("Courier-Bold"); //$NON-NLS-1$
	public static final FontMetricsTable ITALIC = FontMetricsTable.standard("Courier-Oblique"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD_ITALIC = FontMetricsTable.standard("Courier-BoldOblique"); //$NON-NLS-1$
}
