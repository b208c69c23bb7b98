package com.solvalio.notes.views.annotcomps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Lets an annotation be dragged on its page. The annotation is hidden on creation and this
 * component draws its picture instead; stored positions are in PDF units.
 */
public class AnnotComponentMovable extends AnnotComponentHideable {
	
	protected float m_StartX = 0, m_StartY = 0, m_LastX = 0, m_LastY = 0;
	protected int cornerColor = Color.argb(155, 160, 160, 160);
	protected int sideColor = Color.argb(155, 220, 220, 220);
	protected int selectedColor = Color.argb(155, 0, 0, 0);
	protected boolean m_Pressed = false;
	private RectF pageRect = null;
	

	public AnnotComponentMovable(Context context) {
		super(context);
	}
	
	public AnnotComponentMovable(Annotation annot, View pageView) {
		super((Annotation2) annot, (PDFPageView) pageView);
		hideAnnot();
		BUFFER = 2;
	}

	// Keeps the left edge from moving past the left edge of the page.
	protected float constrainDeltaXLeft(float deltaX) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		float left = rect.left + deltaX;
		
		// If we were going to go past the left edge of the page, set the delta to the edge of the page.
		if (left < pageRect.left)
			deltaX = pageRect.left - rect.left;

		return deltaX;
	}
	
	// Keeps the whole rectangle horizontally within the page.
	protected float constrainDeltaXMiddle(float deltaX) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		// Constrain horizontally
		float right = rect.right + deltaX;
		float left = rect.left + deltaX;
		
		// If we were going to go past the right edge of the page, set the delta to the edge of the page.
		if (right > pageRect.right){
			deltaX = pageRect.right - rect.right;
			
		}
		// If we were going to go past the left edge of the page, set the delta to the edge of the page.
		else if (left < pageRect.left)
			deltaX = pageRect.left - rect.left;

		return deltaX;
	}

	// Keeps the right edge from moving past the right edge of the page.
	protected float constrainDeltaXRight(float deltaX) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		float right = rect.right + deltaX;
		
		// If we were going to go past the right edge of the page, set the delta to the edge of the page.
		if (right > pageRect.right)
			deltaX = pageRect.right - rect.right;

		return deltaX;
	}

	// Keeps the bottom edge from moving past the bottom edge of the page.
	protected float constrainDeltaYBottom(float deltaY) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		// Constrain vertically
		float bottom = rect.bottom + deltaY;
		
		// If we were going to go past the bottom edge of the page, set the delta to the edge of the page.
		if (bottom > pageRect.bottom)
			deltaY = pageRect.bottom - rect.bottom;
		
		return deltaY;
	}
	
	// Keeps the whole rectangle vertically within the page.
	protected float constrainDeltaYMiddle(float deltaY) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		// Constrain vertically
		float top = rect.top + deltaY;
		float bottom = rect.bottom + deltaY;
		
		// If we were going to go past the top edge of the page, set the delta to the edge of the page.
		if(top < pageRect.top)
			deltaY = pageRect.top - rect.top;
		
		// If we were going to go past the bottom edge of the page, set the delta to the edge of the page.
		else if(bottom > pageRect.bottom)
			deltaY = pageRect.bottom - rect.bottom;
		
		return deltaY;
	}
	
	// Keeps the top edge from moving past the top edge of the page.
	protected float constrainDeltaYTop(float deltaY) {
		RectF pageRect = getPageRect();
		RectF rect = new RectF(m_Annot.getRectangle());
		
		// Constrain vertically
		float top = rect.top + deltaY;
		
		// If we were going to go past the top edge of the page, set the delta to the edge of the page.
		if(top < pageRect.top)
			deltaY = pageRect.top - rect.top;
		
		return deltaY;
	}
	
	/**
	 * Clips each edge to the page on its own; edges already inside are left alone, so the
	 * rectangle can shrink but is never shifted.
	 */
	protected void constrainRect(RectF rect) {
		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
		float bottom = rect.bottom;
		
		RectF pageRect = getPageRect();
		
		float newLeft = left < pageRect.left ? pageRect.left : left;
		float newTop = top < pageRect.top ? pageRect.top : top;
		float newRight = right > pageRect.right ? pageRect.right : right;
		float newBottom = bottom > pageRect.bottom ? pageRect.bottom : bottom;
		
		rect.set(newLeft, newTop, newRight, newBottom);
	}
	
	protected float constrainX(float x) {
		RectF pageRect = getPageRect();
		
		if(x > pageRect.right)
			x = pageRect.right;
		
		else if(x < pageRect.left)
			x = pageRect.left;
		
		return x;
	}
	
	protected float constrainY(float y) {
		RectF pageRect = getPageRect();
		
		if(y > pageRect.bottom)
			y = pageRect.bottom;
		
		else if(y < pageRect.top)
			y = pageRect.top;
		
		return y;
	}
		
	// Converts screen coords to pdf coords
	protected PointF convScreenToPdf(float x, float y){
		// The zoom is undone first, then the page maps the point. At scale 2 the screen point
		// (100, 40) becomes (50, 20) before conversion.
		float zoom = 1 / getViewer().getCurrentScale();
		PointF scaled = new PointF(x * zoom, y * zoom);
		return m_PageView.getPage().convPoint(scaled.x, scaled.y);
	}
	
	
	// Converts screen coords to pdf coords
	protected PointF convScreenToPdf(PointF point) {
		return convScreenToPdf(point.x, point.y);
	}
	
	protected RectF convScreenToPdf(RectF rect) {
		float zoom = 1 / getViewer().getCurrentScale();
		
		StringUtils.scaleRect(rect, zoom);
		return m_PageView.getPage().convRect(rect);
	}
	
	protected synchronized void delta(float deltaX, float deltaY) {
		RectF rect = new RectF(m_Annot.getRectangle());
		rect.set(rect.left + deltaX, rect.top + deltaY, rect.right + deltaX, rect.bottom + deltaY);
		m_Annot.setRectangle(rect);
		// The rectangle changed, so the component is laid out again as well as redrawn.
		requestLayout();
		postInvalidate();
	}
	
	@Override
	public synchronized void dragged(MotionEvent evt) {
		PointF point = convScreenToPdf(evt.getX(), evt.getY());
		float deltaX = point.x - m_LastX;
		float deltaY = point.y - m_LastY;
		
		deltaX = constrainDeltaXMiddle(deltaX);
		deltaY = constrainDeltaYMiddle(deltaY);
		
		// The last point takes the raw pointer position even when the delta was clamped, so motion
		// past a page edge is dropped instead of saved up.
		m_LastX = point.x;
		m_LastY = point.y;

		delta(deltaX, deltaY);
	}

	protected void drawSelection(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		
		if (m_Pressed)
			paint.setColor(selectedColor);	
		else 
			paint.setColor(cornerColor);
		
		canvas.drawRect(getBounds(), paint);
	}
	
	/**
	 * Computed on first use and kept; later changes to the page's display position or crop box are
	 * not picked up.
	 */
	protected RectF getPageRect() {
		if (pageRect == null)
			pageRect = new RectF(m_PageView.getPage().getDisplayX(), 
					m_PageView.getPage().getDisplayY(), m_PageView.getPage().getCropBox().right, 
					m_PageView.getPage().getDisplayY() + m_PageView.getPage().getCropBox().height());
		
		return pageRect;
	}
	
	public boolean getPressed(){
		return m_Pressed;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The save and restore keep the offset, zoom and rotation set by drawAnnotPicture away
		// from the selection, which is drawn in component coordinates.
		final int savedState = canvas.save();

		super.onDraw(canvas);

		canvas.restoreToCount(savedState);
		drawSelection(canvas);
	}
	
	@Override
	public synchronized void pressed(MotionEvent evt) {
		super.pressed(evt);
		
		// Start and last points are in PDF units, matching what dragged compares against.
		PointF point = convScreenToPdf(evt.getX(), evt.getY());
		m_StartX = point.x;
		m_StartY = point.y;		
		m_LastX = m_StartX;
		m_LastY = m_StartY;
		m_Pressed = true;
		
		postInvalidate();
	}

	@Override
	public synchronized void released(MotionEvent evt) {
		super.released(evt);

		m_Pressed = false;
		
		postInvalidate();
	}
	
	/**
	 * Rotates a vector about the origin by the page rotation. At 90 degrees, (10, 0) becomes (0,
	 * 10), so a width and height pair comes back swapped and possibly negative.
	 */
	protected Point rotateToPdf(int x, int y) {
		Matrix m = new Matrix();
		int angle = m_PageView.getPage().getPageRotation();
		m.setRotate(angle);
		
		float[] coords = new float[2];
		coords[0] = x;
		coords[1] = y;
		
		m.mapPoints(coords);
		
		// Rounded rather than truncated, so a matrix result such as 9.9999 gives 10.
		return new Point(Math.round(coords[0]), Math.round(coords[1]));
	}
	
	protected PointF rotateToPdf(float x, float y) {
		Matrix m = new Matrix();
		int angle = m_PageView.getPage().getPageRotation();
		m.setRotate(angle);
		
		float[] coords = new float[2];
		coords[0] = x;
		coords[1] = y;
		
		m.mapPoints(coords);
		
		return new PointF(coords[0], coords[1]);
	}
	

}
