/*
 * Keeps only what is needed to show an annotation on a page: its dictionary, its rectangle in
 * display coordinates, a recorded picture of its appearance and the page index. The building
 * constructor creates a temporary Annotation2 through Annotation2.create and copies its rectangle
 * and drawing at once.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

/**
 * An annotation as a page lists it for display only: its dictionary, rectangle, drawing and
 * page.
 */
public class SlimAnnotation {
	private final Dictionary dict;
	private final RectF rectangle;
	private final Picture picture;
	private final int pageIndex;

	/**
	 * The annotation of a dictionary, drawn from its appearance.
	 */
	public SlimAnnotation(Dictionary dict, LayerContext layers, float topOffset, ResourceContext resources, int pageIndex) throws PDFException {
		// existing is true so a stored appearance is used as it is; no destinations are passed
		// because only drawing is needed.
		Annotation2 annot = Annotation2.create(dict, true, layers, null, topOffset);
		this.dict = dict;
		// create returns null for kinds it leaves to other code, such as widgets and popups; those
		// get an empty rectangle and no picture.
		this.rectangle = annot == null ? new RectF() : annot.getRectangle();
		this.picture = annot == null ? null : annot.getDrawingPicture();
		this.pageIndex = pageIndex;
	}

	public SlimAnnotation(Dictionary dict, RectF rectangle, Picture picture, int pageIndex) {
		this.dict = dict;
		this.rectangle = rectangle;
		this.picture = picture;
		this.pageIndex = pageIndex;
	}

	public Dictionary getDictionary() {
		return dict;
	}

	public RectF getRectangle() {
		return rectangle;
	}

	public Picture getDrawingPicture() {
		return picture;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
