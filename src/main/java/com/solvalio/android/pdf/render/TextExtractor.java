/*
 * Runs a content stream through CanvasRenderer without a canvas, only to collect each shown text
 * run with a matrix that places it on the page. Runs pile up in show order, and getTextItems
 * returns the live list rather than a copy.
 */
package com.solvalio.android.pdf.render;

import android.graphics.Matrix;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import java.util.Vector;

/**
 * Collects the text runs of a content stream in the order they are shown, placed on the page by
 * the matrix from user space.
 */
public class TextExtractor extends CanvasRenderer {
	private final Vector<TextRun> runs = new Vector<TextRun>();

	public TextExtractor(ResourceContext resources, LayerContext layers, Matrix matrix) {
		super(resources, layers, null);
		// Seeds the current transform, so placements come out in the caller's page space instead
		// of user space.
		state.ctm.set(matrix);
	}

	@Override
	protected void textShown(TextRun run, Matrix textSpace) {
		Matrix placed = new Matrix(getTransform());
		placed.preConcat(textSpace);
		// Scales x by font size times horizontal scale and y by font size alone, mapping glyph
		// units into text space.
		placed.preScale((float) (state.fontSize * state.scale), state.fontSize);
		run.setMatrix(placed);
		runs.add(run);
	}

	public Vector<TextRun> getTextItems() {
		return runs;
	}
}
