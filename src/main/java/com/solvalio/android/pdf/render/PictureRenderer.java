/*
 * Draws a content stream through the CanvasRenderer pipeline onto the canvas that a
 * RecordingCanvas records into, so the drawing ends up in its Picture.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

/**
 * Records a content stream into the Picture of a RecordingCanvas.
 */
public class PictureRenderer extends CanvasRenderer {
	public PictureRenderer(ResourceContext resources, LayerContext layers, RecordingCanvas canvas) {
		super(resources, layers, canvas.canvas);
	}
}
