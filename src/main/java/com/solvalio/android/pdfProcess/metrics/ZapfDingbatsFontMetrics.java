/*
 * Holds size-1 metrics for ZapfDingbats; all four styles read the same AFM, so they are separate
 * tables with equal values.
 */
package com.solvalio.android.pdfProcess.metrics;

/**
 * The metrics of the ZapfDingbats family at size 1, per style.
 */
public class ZapfDingbatsFontMetrics {
	public static final FontMetricsTable REGULAR = FontMetricsTable.standard("ZapfDingbats"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD = FontMetricsTable.standard("ZapfDingbats"); //$NON-NLS-1$
	public static final FontMetricsTable ITALIC = FontMetricsTable.standard("ZapfDingbats"); //$NON-NLS-1$
	public static final FontMetricsTable BOLD_ITALIC = FontMetricsTable.standard("ZapfDingbats"); //$NON-NLS-1$
}
