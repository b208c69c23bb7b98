/*
 * Rubber-band rectangle tool. A press or startDrawing fixes the start point, and drags move the
 * opposite corner while a 1-pixel black outline is drawn. On release the rectangle, scaled back to
 * page units, goes to drawingFinished. It never builds an annotation itself, and its released does
 * not call the base finishDrawing.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;

public abstract class BlackSquareDrawingTool extends AnnotDrawingTool{
	private Paint borderPaint = new Paint();
	public BlackSquareDrawingTool(Context context) {
		super(context);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public synchronized void dragged(MotionEvent me) {
		// Clamps the dragged corner to the page view. For example, on a page view 800 wide, x =
		// -15 becomes 0 and x = 900 becomes 800.
		m_LastX = me.getX();
		m_LastY = me.getY();
		if (m_LastX < 0)
			m_LastX = 0;
		else if (m_LastX > m_PageView.getWidth())
			m_LastX = m_PageView.getWidth();
		if (m_LastY < 0)
			m_LastY = 0;
		else if (m_LastY > m_PageView.getHeight())
			m_LastY = m_PageView.getHeight();
		
		// The rectangle changes size on each drag, so the view is both redrawn and laid out again.
		postInvalidate();
		requestLayout();
	}

	protected abstract void drawingFinished(RectF newLocation);
	
	@Override
	public RectF getScreenLocation() {
		// min and max keep width and height positive for drags up or left. For example, start
		// (100,80) and last (40,120) give (40,80,100,120) before the left shift.
		float left = Math.min(m_StartX, m_LastX);
		float right = Math.max(m_StartX, m_LastX);
		float top = Math.min(m_StartY, m_LastY);
		float bottom = Math.max(m_StartY, m_LastY);
		RectF screenLoc = new RectF(left, top, right, bottom);
		screenLoc.offset(m_PageView.getLeft(), 0);
		return screenLoc;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Inset by 1 so the 1-pixel stroke stays inside the view's bounds.
		canvas.drawRect(1, 1, getBounds().width() - 1, getBounds().height() - 1, borderPaint);
	}

	@Override
	public synchronized void pressed(MotionEvent me) {
		m_LastX = me.getX();
		// Start and last are the same point, so the rectangle has zero size until the first drag.
		m_StartX = m_LastX;

		m_LastY = me.getY();
		m_StartY = m_LastY;
		
		postInvalidate();
		requestLayout();
	}
	
	@Override
	public void released(MotionEvent e) {
		RectF bounds = new RectF(getScreenLocation());
		// Undoes the left shift added by getScreenLocation, so bounds is relative to the page view
		// again.
		bounds.offset(-m_PageView.getLeft(), 0);
		// Passes 1 / current scale, for example 0.5 at a scale of 2, so the rectangle is given in
		// unscaled page units.
		StringUtils.scaleRect(bounds, 1 / getViewer().getCurrentScale());
		drawingFinished(bounds);
	}
	
	@Override
	public void startDrawing(PointF pagePoint, PDFPageView pageView) {
		// Sets the same start state as pressed, but from a page point.
		m_LastX = pagePoint.x;
		m_StartX = m_LastX;

		m_LastY = pagePoint.y;
		m_StartY = m_LastY;
		
		m_PageView = pageView;
	}

}
