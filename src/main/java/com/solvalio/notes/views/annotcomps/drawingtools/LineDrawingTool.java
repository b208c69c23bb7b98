/*
 * Draws a straight line annotation. initAnnot places both endpoints at the touch point, each drag
 * moves the end point to the clamped PDF position under the finger, and release finishes. A line
 * that never moved is given a fixed diagonal length before the shared finishing runs. Style comes
 * from LineAnnotSettings, and the setters can write changes back there.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.LineAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.LineAnnotSettings;

public class LineDrawingTool extends AnnotDrawingTool {
	
	public LineDrawingTool(Context context) {
		super(context);
		
		initBorderWidth = LineAnnotSettings.BORDER_WIDTH;
		initBorderColor = LineAnnotSettings.BORDER_COLOR;
		initHasBorderColor = LineAnnotSettings.HAS_BORDER_COLOR;
		initFillColor = LineAnnotSettings.FILL_COLOR;
		initHasFillColor = LineAnnotSettings.HAS_FILL_COLOR;
		initAlpha = LineAnnotSettings.ALPHA;
	}

	@Override
	protected boolean checkSticky() {
		boolean isSticky = false;
		
		// When sticky, a fresh LineDrawingTool is started, and it reads its style from
		// LineAnnotSettings again.
		if (LineAnnotSettings.IS_TOOL_STICKY) {
			((NotesViewer) getViewer()).startDrawingTool(new LineDrawingTool(getContext()));
			isSticky = true;
		}
		
		return isSticky;
	}

	@Override
	public void dragged(MotionEvent event) {
		PointF pt = convScreenToPdf(event.getX(), event.getY());
		float x2 = pt.x;
		float y2 = pt.y;

		// Only the end point is clamped to the page; the start point stays where the press landed.
		x2 = constrainX(x2);
		y2 = constrainY(y2);

		((LineAnnotation) m_Annot).setEndPoint(x2, y2);

		postInvalidate();
		requestLayout();
	}
	
	@Override
	protected void finishDrawing() {
		float x1 = ((LineAnnotation) m_Annot).getX1();
		float x2 = ((LineAnnotation) m_Annot).getX2();
		float y1 = ((LineAnnotation) m_Annot).getY1();
		float y2 = ((LineAnnotation) m_Annot).getY2();

		// A tap without a drag leaves start and end equal, so the end is pushed 30 units right and
		// down, for example from (100, 50) to (130, 80), giving the line a length before it is
		// finished.
		if ((x1 == x2) && (y1 == y2)) {
			((LineAnnotation) m_Annot).setX2(x1 + 30);
			((LineAnnotation) m_Annot).setY2(y1 + 30);
		}

		super.finishDrawing();
	}

	@Override
	public Annotation getPreviewAnnot() {
		// Fixed diagonal from (0, 0) to (200, 200), styled with the tool's current values to show
		// that style.
		LineAnnotation drawingAnnot = new LineAnnotation("", 0, 0, 200, 200, null);
		drawingAnnot.setBorderWidth(initBorderWidth);
		drawingAnnot.setColor(initBorderColor);
		drawingAnnot.setAlpha(initAlpha);
		return drawingAnnot;
	}

	@Override
	protected Annotation initAnnot(PointF touchLoc) {
		PointF startPt = convScreenToPdf(touchLoc);
		float x = startPt.x;
		float y = startPt.y;

		// Start and end begin at the same point, and dragged moves only the end.
		m_Annot = new LineAnnotation("", x, y, x, y, "");

		// Style is read from the tool's init fields, as the preview draws it. Line endings come
		// only from settings.
		m_Annot.setBorderWidth(initBorderWidth);
		m_Annot.setColor(initBorderColor);
		m_Annot.setHasBorderColor(initHasBorderColor);
		((LineAnnotation) m_Annot).setInternalColor(initFillColor);
		((LineAnnotation) m_Annot).setHasInternalColor(initHasFillColor);
		((LineAnnotation) m_Annot).setEndLineEnding(LineAnnotSettings.LINEENDING_END);
		((LineAnnotation) m_Annot).setStartLineEnding(LineAnnotSettings.LINEENDING_START);
		m_Annot.setAlpha(initAlpha);

		return m_Annot;
	}

	@Override
	public void released(MotionEvent event) {
		finishDrawing();
	}

	@Override
	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;
		// As with the other setters, the tool takes the value in every case, and the shared
		// default changes only in save-as-default mode.
		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			LineAnnotSettings.ALPHA = alpha;
		}
	}

	@Override
	public void setInitBorderColor(int color) {
		this.initBorderColor = color;

		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			LineAnnotSettings.BORDER_COLOR = color;
		}
	}

	@Override
	public void setInitBorderWidth(float width) {
		this.initBorderWidth = width;

		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			LineAnnotSettings.BORDER_WIDTH = width;
		}
	}

	@Override
	public void setInitFillColor(int color) {
		// not supported
	}

	@Override
	public void setInitHasBorderColor(boolean hasBorderColor) {
		this.initHasBorderColor = hasBorderColor;

		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			LineAnnotSettings.HAS_BORDER_COLOR = hasBorderColor;
		}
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
