package com.solvalio.android.pdfViewer.images.painters;

/**
 * What a native image decoder paints decoded rows through.
 */
public interface Painter2 {
}
