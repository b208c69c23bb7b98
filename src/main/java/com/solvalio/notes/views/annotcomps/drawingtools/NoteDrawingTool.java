/*
 * Places a fixed-size note annotation on the page and opens its properties dialog. initAnnot
 * creates the note at the clamped touch point. Each drag moves the note's top-left corner to the
 * finger while keeping the whole note inside the page. Finishing adds the note to the page view,
 * opens it, selects it and shows the dialog. The inherited drag and initAnnot are replaced because
 * the note keeps its own size and is positioned by location, not by rectangle.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.NoteAnnotSettings;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.utils.StringUtils;

public class NoteDrawingTool extends ShapeDrawingTool {

	public NoteDrawingTool(Context context) {
		super(context);

		initBorderColor = NoteAnnotSettings.COLOR;
		initAlpha = NoteAnnotSettings.ALPHA;
	}

	protected boolean checkSticky() {
		boolean isSticky = false;

		if (NoteAnnotSettings.IS_TOOL_STICKY) {
			((NotesViewer) getViewer()).startDrawingTool(new NoteDrawingTool(getContext()));
			isSticky = true;
		}

		return isSticky;
	}

	public void dragged(MotionEvent event) {
		PointF pt = convScreenToPdf(event.getX(), event.getY());
		float x2 = pt.x;
		float y2 = pt.y;

		// The note keeps its own width and height; only its position follows the finger.
		RectF newLoc = new RectF(x2, y2, x2 + ((StatefulAnnotation) m_Annot).getNoteWidth(), y2 + ((StatefulAnnotation) m_Annot).getNoteHeight());
		RectF pageRect = getPageRect();

		// Each axis is shifted back inside the page rect: with a page right edge of 600, a note 20
		// wide and the finger at x 590, right is 610, so the note moves 10 left to start at 580.
		if (newLoc.left < pageRect.left) {
			newLoc.offset(pageRect.left - newLoc.left, 0);
		} else if (newLoc.right > pageRect.right) {
			newLoc.offset(pageRect.right - newLoc.right, 0);
		}

		if (newLoc.top < pageRect.top) {
			newLoc.offset(0, pageRect.top - newLoc.top);
		} else if (newLoc.bottom > pageRect.bottom) {
			newLoc.offset(0, pageRect.bottom - newLoc.bottom);
		}

		((StatefulAnnotation) m_Annot).setLocation(newLoc.left, newLoc.top);

		requestLayout();
		postInvalidate();
	}

	protected void finishDrawing() {
		// Stickiness is checked before the note is added, so a successor tool is started, or the
		// tool is cleared, first.
		if (!checkSticky())
			((NotesViewer) getViewer()).clearDrawingTool();

		m_PageView.addAnnot(m_Annot);

		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		
		((StatefulAnnotation) m_Annot).setOpen(true);

		// Open the properties dialog on creation
		AnnotComponentMovable comp = (AnnotComponentMovable) getViewer().selectAnnotation(m_Annot, m_PageView.getPage().getPageIndex());
		((NotesViewer) getViewer()).initAnnotPropsDialog(comp, true).show();
	}

	@Override
	public Annotation getPreviewAnnot() {
		StatefulAnnotation previewAnnot = new StatefulAnnotation(0);
		previewAnnot.setColor(initBorderColor);
		previewAnnot.setAlpha(initAlpha);
		// Fixed 20 by 20 preview bounds show the current color and alpha.
		previewAnnot.setBounds(0, 0, 20, 20);
		return previewAnnot;
	}

	/**
	 * Returns the note's bounds in screen coordinates, shifted by the page view's left edge, or an
	 * empty rect when the annotation, page view or page is missing.
	 */
	public RectF getScreenLocation() {
		RectF bounds = null;

		if (m_Annot != null && m_PageView != null && m_PageView.getPage() != null) {
			bounds = new RectF(m_Annot.getRectangle());
			StringUtils.convPdfToScreen(bounds, m_PageView.getPage(), getViewer(), BUFFER);
			bounds.offset(m_PageView.getLeft(), 0);
		} else {
			bounds = new RectF();
		}

		return bounds;
	}

	protected Annotation initAnnot(PointF touchLoc) {
		initAnnotProps();

		float x = touchLoc.x;
		float y = touchLoc.y;

		x = Math.max(0, x);
		y = Math.max(0, y);

		RectF startPt = convScreenToPdf(new RectF(x, y, x, y));

		((StatefulAnnotation) m_Annot).setLocation(startPt.left, startPt.top);

		// The start is stored in screen coordinates, as ShapeDrawingTool keeps it, while the note
		// location is set in PDF units.
		m_StartX = x;
		m_StartY = y;

		return m_Annot;
	}

	protected void initAnnotProps() {
		m_Annot = new StatefulAnnotation(0);
		m_Annot.setColor(initBorderColor);
		m_Annot.setAlpha(initAlpha);
	}

	protected void onDraw(Canvas canvas) {
		// Draws nothing until the annotation has a picture; otherwise the picture is offset by
		// BUFFER and scaled by the viewer's current scale times its scale factor.
		if (m_Annot.getDrawingPicture() != null) {
			canvas.translate(BUFFER, BUFFER);
			canvas.scale(getViewer().getCurrentScale() * StringUtils.getScaleFactor(getViewer()), getViewer().getCurrentScale() * StringUtils.getScaleFactor(getViewer()));
			canvas.drawPicture(m_Annot.getDrawingPicture());
		}
	}

	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;

		if (NoteAnnotSettings.IS_SAVEAS_DEFAULT)
			NoteAnnotSettings.ALPHA = alpha;
	}

	@Override
	public void setInitBorderColor(int color) {
		this.initBorderColor = color;

		if (NoteAnnotSettings.IS_SAVEAS_DEFAULT) {
			NoteAnnotSettings.COLOR = color;
		}
	}

	@Override
	public void setInitBorderWidth(float width) {
		// not supported
	}

	@Override
	public void setInitFillColor(int color) {
		// not supported
	}

	@Override
	public void setInitHasBorderColor(boolean hasBorderColor) {
		// not supported
	}

	@Override
	public void setInitHasFillColor(boolean hasFillColor) {
		// not supported
	}

	@Override
	public boolean supportsFillColor() {
		return false;
	}
}
