/*
 * Holds size-1 metrics for Symbol; all four styles read the same AFM, so they are separate tables
 * with equal values.
 */
package com.solvalio.android.pdfProcess.metrics;

/**
 * The metrics of the Symbol family at size 1, per style.
 */
public class SymbolFontMetrics {
	public static final FontMetricsTable REGULAR = FontMetricsTable.standard("Symbol"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD = FontMetricsTable.standard("Symbol"); //$NON-NLS-1$
	public static final FontMetricsTable ITALIC = FontMetricsTable.standard("Symbol"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD_ITALIC = FontMetricsTable.standard("Symbol"); //$NON-NLS-1$
}
