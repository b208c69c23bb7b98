/*
 * A View for one page, sized to the page at the viewer's current scale. onDraw paints tiles from
 * the viewer's TileFactory, then the annotations and the highlight in the page's display
 * coordinates. Adding and removing annotations go to the PDFPage, show any PDFException as a toast
 * and request a redraw.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.utils.StringUtils;

/**
 * A page at the viewer's scale: its content in tiles from the viewer's TileFactory, and its
 * annotations and the found text drawn over them.
 */
public class PDFPageView extends View {
	private final PDFPage page;
	private final QPDFViewerView viewer;
	private final Paint highlightPaint = new Paint();
	private RectF highlight;

	public PDFPageView(Context context, QPDFViewerView viewer, PDFPage page) {
		super(context);
		this.viewer = viewer;
		this.page = page;
		// Alpha 96 of 255 lets the page show through the highlight.
		highlightPaint.setColor(Color.argb(96, 0, 120, 255));
	}

	public PDFPage getPage() {
		return page;
	}

	public QPDFViewerView getViewer() {
		return viewer;
	}

	/**
	 * Marks a rectangle of the page (display coordinates), or nothing with null.
	 */
	public void setHighlight(RectF highlight) {
		this.highlight = highlight;
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}

	/**
	 * Adds the annotation to the page and shows it.
	 */
	public void addAnnot(Annotation2 annot) {
		try {
			page.addAnnotation(annot);
		} catch (PDFException e) {
			StringUtils.showError(viewer.getActivity(), e);
		}
		// Runs even when adding failed, so the view is redrawn either way.
		annotAdded(annot);
	}

	/**
	 * Shows an annotation that is already on the page.
	 */
	public void annotAdded(Annotation2 annot) {
		postInvalidate();
	}

	public void deleteAnnot(Annotation2 annot) {
		try {
			page.removeAnnotation(annot);
		} catch (PDFException e) {
			StringUtils.showError(viewer.getActivity(), e);
		}
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float scale = viewer.getCurrentScale();
		// The measure specs are ignored; ceil gives a partial pixel a whole one, so 595 at scale
		// 1.3 (773.5) becomes 774, the size TileFactory.paint also uses.
		setMeasuredDimension((int) Math.ceil(page.getDisplayWidth() * scale), (int) Math.ceil(page.getDisplayHeight() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = viewer.getCurrentScale();
		try {
			viewer.getTileFactory().paint(canvas, page, scale);
			// The annotations in display coordinates, as the page paints them.
			canvas.save();
			// The canvas applies these in reverse: points are shifted by the display origin, then
			// rotated, then scaled, the same order as StringUtils.convPdfToScreen.
			canvas.scale(scale, scale);
			if (page.getPageRotation() != 0)
				canvas.concat(Hashes.rotationMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix);
			canvas.translate(-page.getDisplayX(), -page.getDisplayY());
			for (Annotation annot : page.getAnnotations()) {
				RectF rect = ((Annotation2) annot).getRectangle();
				// Saving per annotation lets restoreToCount undo whatever its paint leaves on the
				// canvas before the next one.
				int saved = canvas.save();
				canvas.translate(rect.left, rect.top);
				((Annotation2) annot).paint(canvas, false);
				canvas.restoreToCount(saved);
			}
			// Drawn after the annotations, so it lies over them.
			if (highlight != null)
				canvas.drawRect(highlight, highlightPaint);
			canvas.restore();
		} catch (PDFException e) {
			// A failure anywhere stops the rest of the page from being drawn.
			StringUtils.showError(viewer.getActivity(), e);
		}
	}
}
