package com.solvalio.android.pdfViewer.rendering;

import com.solvalio.android.pdfViewer.document.LayerManager;

/**
 * The layers that content is drawn or read with.
 */
public class LayerContext {
	private final LayerManager layers;

	public LayerContext(LayerManager layers) {
		this.layers = layers;
	}
}
