package com.solvalio.android.pdfViewer.actions;

/**
 * An action of a link, bookmark or form field.
 */
public interface Action {
}
