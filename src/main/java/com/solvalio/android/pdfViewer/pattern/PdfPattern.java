package com.solvalio.android.pdfViewer.pattern;

/**
 * A pattern that content is painted with instead of a colour.
 */
public abstract class PdfPattern {
}
