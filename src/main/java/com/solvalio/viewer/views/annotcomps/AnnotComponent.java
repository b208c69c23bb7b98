/*
 * Renders a child view for one PDF annotation on a page view, sized and placed from the
 * annotation's rectangle. The rectangle is mapped from PDF space through the page's rotation
 * matrix, shifted by the page's display origin, scaled by the viewer's current zoom and offset by
 * the page view's left edge. It is then padded by BUFFER on every side. That padded rectangle
 * drives both measurement and the dirty area for repainting, while drawing only outlines the view
 * with a dashed stroke. Touch callbacks are hooks for subclasses; by default only a double tap
 * acts, showing the annotation's text.
 */
package com.solvalio.viewer.views.annotcomps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.i18n.Localizer;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.digest.PageMatrix;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;

public class AnnotComponent extends View {

	/**
	 * Padding in pixels added on each side of the mapped rectangle, so a 100×40 mapped area
	 * becomes 106×46.
	 */
	protected static int BUFFER = 3;
	protected Annotation2 m_Annot;
	protected PDFPageView m_PageView;
	private Paint strokePaint;
	
	public AnnotComponent(Annotation2 annot, PDFPageView pageview) {
		super(pageview.getContext());
		m_Annot = annot;
		m_PageView = pageview;
		
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(1);
		strokePaint.setStyle(Paint.Style.STROKE);
		// Dash pattern of 4 pixels drawn then 2 skipped, repeating from phase 0.
		strokePaint.setPathEffect(new DashPathEffect(new float[] {
			4, 2
		}, 0));
	}

	public AnnotComponent(Context context) {
		super(context);

		strokePaint = new Paint();
		strokePaint.setStrokeWidth(1);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setPathEffect(new DashPathEffect(new float[] {
			4, 2
		}, 0));
	}
	
	protected PointF convPdfToScreen(float x, float y) {
		PDFPage page = m_PageView.getPage();

		PageMatrix mat = Hashes.rotationMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height());
		// The pre-translation subtracts the page's display origin before rotation is applied, so
		// points become relative to the shown area first.
		mat.matrix.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		float[] pts = new float[] { x, y };
		mat.matrix.mapPoints(pts);

		// No page-view left offset is added in this overload, unlike the RectF version.
		float zoom = m_PageView.getViewer().getCurrentScale();
		return new PointF(pts[0] * zoom, pts[1] * zoom);
	}
	
	protected void convPdfToScreen(RectF rect) {
		PDFPage page = m_PageView.getPage();

		PageMatrix mat = Hashes.rotationMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height());
		mat.matrix.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		mat.matrix.mapRect(rect);

		float scale = getViewer().getCurrentScale();

		StringUtils.scaleRect(rect, scale);
		
		// Shifts horizontally into the parent's coordinates; vertical placement is not adjusted
		// here.
		rect.offset(m_PageView.getLeft(), 0);
	}

	public void remove() {
		if (getParent() != null) {
			ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
		}
	}

	/**
	 * Removes the annotation through the page view before detaching this view, whereas remove()
	 * only detaches.
	 */
	public void delete() {
		m_PageView.deleteAnnot(m_Annot);

		if (getParent() != null) {
			ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
		}
	}
	
	public Annotation2 getAnnot() {
		return m_Annot;
	}
	
	/**
	 * Gets the location of the attached annotation on the screen
	 * @return RectF
	 */
	public RectF getScreenLocation() {
		RectF rect;
		
		// Without an annotation, page view or page, an empty rectangle is returned, which measures
		// as 0×0.
		if (m_Annot != null && m_PageView != null && m_PageView.getPage() != null) {
			rect = new RectF(m_Annot.getRectangle());
			convPdfToScreen(rect);
			rect.set(rect.left - BUFFER, rect.top - BUFFER, rect.right + BUFFER, rect.bottom + BUFFER);
		} else {
			rect = new RectF();
		}
		
		return rect;
	}
	
	public PDFPageView getPageView() {
		return m_PageView;
	}
	
	public QPDFViewerView getViewer() {
		return m_PageView.getViewer();
	}

	protected void onDraw(Canvas canvas) {
		// Inset by 1 pixel so the 1-pixel stroke stays within the view's drawing area.
		canvas.drawRect(1, 1, getBounds().width() - 1, getBounds().height() - 1, strokePaint);
	}

	protected void onMeasure(int widthSpec, int heightSpec) {
		RectF rect = getScreenLocation();
		setMeasuredDimension((int) rect.width(), (int) rect.height());
	}

	/**
	 * Gets bounds of the component
	 * 
	 * @return Rect
	 */
	public Rect getBounds() {
		Rect rect = new Rect();
		getDrawingRect(rect);
		return rect;
	}

	/**
	 * Gets the area to repaint for this component, shifted down by the page view's top
	 * 
	 * @return Rect
	 */
	public Rect getDirtyRect() {
		RectF rect = getScreenLocation();
		int top = m_PageView.getTop();

		// Adds 2 more pixels around the padded location, e.g. a screen rectangle from 10 to 50
		// with page top 200 gives a vertical range of 208 to 252.
		return new Rect ((int) rect.left - 2, (int) rect.top - 2 + top, (int) rect.right + 2, (int) rect.bottom + 2 + top);
	}
	
	public void pressed(MotionEvent event) {
		// To be overridden by child classes as appropriate
	}

	public void dragged(MotionEvent event) {
		// To be overridden by child classes as appropriate
	}

	public void released(MotionEvent event) {
		// To be overridden by child classes as appropriate
	}

	public void singleTap(MotionEvent event) {
		// To be overridden by child classes as appropriate
	}

	public void doubleTap(MotionEvent event) {
		showNote();
	}

	public boolean isTapOnSelect() {
		return false;
	}

	public void showNote() {
		String str = getAnnot().getContents();

		if (StringUtils.isEmpty(str)) {
			// Empty contents are replaced with the localized placeholder in parentheses so the
			// message is never blank.
			str = "(" + Localizer.getString("nocontents") + ")";
		}
		
		StringUtils.showMessage(m_PageView.getViewer().getActivity(), str);
	}
	
}
