/*
 * Callback interface that is handed a DocumentEvent whenever a document changes.
 */
package com.solvalio.android.pdf;

/**
 * Is told of the changes to a document.
 */
public interface DocumentChangeListener {
	public void documentChanged(DocumentEvent event);
}
