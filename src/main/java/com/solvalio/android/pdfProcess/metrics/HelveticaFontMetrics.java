/*
 * Holds one size-1 metrics table per Helvetica style, each read from its standard AFM when the
 * class is first initialized.
 */
package com.solvalio.android.pdfProcess.metrics;

/**
 * The metrics of the Helvetica family at size 1, per style.
 */
public class HelveticaFontMetrics {
	public static final FontMetricsTable REGULAR = FontMetricsTable.standard("Helvetica"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD = FontMetricsTable.standard("Helvetica-Bold"); //$NON-NLS-1$
	public static final FontMetricsTable ITALIC = FontMetricsTable.standard("Helvetica-Oblique"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD_ITALIC = FontMetricsTable.standard("Helvetica-BoldOblique"); //$NON-NLS-1$
}
