package com.solvalio.android.pdfViewer.navigation;

/**
 * What actions of a document act on when they are read, such as the layers of a document.
 */
public interface ActionContext {
}
