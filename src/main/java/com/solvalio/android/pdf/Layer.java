/*
 * An optional content group of a PDF, exposing its name and its default visibility.
 */
package com.solvalio.android.pdf;

/**
 * A layer (optional content group) of a document.
 */
public interface Layer {
	public String getName();

	/**
	 * Whether the layer shows in the document's default configuration.
	 */
	public boolean isVisible();
}
