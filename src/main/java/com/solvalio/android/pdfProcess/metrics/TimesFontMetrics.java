/*
 * Holds one size-1 metrics table per Times style, the regular one read from Times-Roman, each
 * loaded when the class is first initialized.
 */
package com.solvalio.android.pdfProcess.metrics;

/**
 * The metrics of the Times family at size 1, per style.
 */
public class TimesFontMetrics {
	public static final FontMetricsTable REGULAR = FontMetricsTable.standard("Times-Roman"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD = FontMetricsTable.standard("Times-Bold"); //$NON-NLS-1$
	public static final FontMetricsTable ITALIC = FontMetricsTable.standard("Times-Italic"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD_ITALIC = FontMetricsTable.standard("Times-BoldItalic"); //$NON-NLS-1$
}
