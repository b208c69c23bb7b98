/*
 * Base for tools whose annotation is bounded by a rectangle. initAnnot stores the clamped touch
 * point as the screen anchor, each drag spans the rectangle from that anchor to the finger, and
 * release finishes. Subclasses create and style the annotation in initAnnotProps.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;

public abstract class ShapeDrawingTool extends AnnotDrawingTool {

	public ShapeDrawingTool(Context context) {
		super(context);
	}

	public void dragged(MotionEvent event) {
		// Normalizes the corners so any drag direction works: anchor (100, 100) and finger (60,
		// 150) give left 60, top 100, right 100, bottom 150 in screen units, before conversion and
		// clamping.
		float x1 = Math.min(m_StartX, event.getX());
		float y1 = Math.min(m_StartY, event.getY());
		float x2 = Math.abs(event.getX() - m_StartX) + x1;
		float y2 = Math.abs(event.getY() - m_StartY) + y1;

		RectF newLocation = convScreenToPdf(new RectF(x1, y1, x2, y2));
		
		constrainRect(newLocation);

		m_Annot.setRectangle(newLocation);

		requestLayout();
		postInvalidate();
	}

	protected void ensureMinimum() {
		RectF loc = m_Annot.getRectangle();
		float l = loc.left;
		float t = loc.top;
		float r = loc.right;
		float b = loc.bottom;

		// Only a rectangle with zero width and zero height is grown, to 30 by 30; a zero-width
		// rectangle that has height stays as it is.
		if ((l == r) && (t == b)) {
			m_Annot.setRectangle(new RectF(l, t, l + 30, t + 30));
		}
	}

	protected Annotation initAnnot(PointF touchLoc) {
		// Must run first, since it creates the m_Annot that the next steps set.
		initAnnotProps();

		float x = touchLoc.x;
		float y = touchLoc.y;

		x = Math.max(0, x);
		y = Math.max(0, y);

		RectF startPt = convScreenToPdf(new RectF(x, y, x, y));

		m_Annot.setRectangle(startPt);

		m_StartX = x;
		m_StartY = y;

		return m_Annot;
	}

	protected abstract void initAnnotProps() ;

	public void released(MotionEvent event) {
		finishDrawing();
	}
}
