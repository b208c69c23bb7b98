/*
 * Lets the user move or resize a shape annotation by dragging one of eight corner or side handles,
 * or its middle. On press, `selectHandleAt` converts the touch to PDF units relative to the
 * annotation rectangle and picks the handle. Each drag turns the finger motion into a PDF-space
 * delta and clamps it against the page edge the handle moves. `delta` then sorts it into move or
 * per-edge resize accumulators, and `applyResize` writes them into the annotation rectangle at
 * once. Release resets the handle to NONE, and `drawSelection` highlights the handle that lies
 * under the finger on screen.
 */
package com.solvalio.notes.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;

public class ShapeComponent extends AnnotComponentMovable {

	/**
	 * Handles are unit direction points. `delta` and `dragged` compare them by identity, while
	 * `drawSelection` compares them with `equals` after rotating. NONE's coordinates fall outside
	 * -1..1, so it equals no other handle.
	 */
	protected static final Point NONE = new Point(3, 3),
			N = new Point(0, -1),
			NE = new Point(1, -1),
			E = new Point(1, 0),
			SE = new Point(1, 1),
			S = new Point(0, 1),
			SW = new Point(-1, 1),
			W = new Point(-1, 0),
			NW = new Point(-1, -1),
			MIDDLE = new Point (0, 0);
	
	/**
	 * Pending translation and per-edge resize offsets in PDF units. `applyResize` clears them at
	 * the end of every `delta` call, so they never carry over between drags.
	 */
	private float pendingDx = 0, pendingDy = 0;
	private float resizeLeft = 0, resizeTop = 0, resizeRight = 0, resizeBottom = 0;
	/**
	 * Set on press and reset to NONE on release. With NONE, `delta` adds nothing, but
	 * `applyResize` still runs.
	 */
	private Point activeHandle = NONE;
	
	public ShapeComponent(Annotation annot, View pageView) {
		super(annot, pageView);
	}
	
	/**
	 * Handle and bounds sizes are view pixels. They are rotated by the page rotation and taken as
	 * absolute values, so width and height swap at 90 or 270 degrees, then divided by the zoom to
	 * get PDF units. Corners are tested before sides, and every other point, including exact
	 * borders because the comparisons are strict, means MIDDLE. For example, with bounds 400x300
	 * at scale 2 and no rotation, handles are 25x25 and the box is 200x150, so a touch at (190,
	 * 10) selects NE.
	 */
	private void selectHandleAt(float xScreen, float yScreen) {
		PointF pdfPoint = convScreenToPdf(xScreen, yScreen);
		float x = pdfPoint.x - m_Annot.getRectangle().left;
		float y = pdfPoint.y - m_Annot.getRectangle().top;
		
		PointF handleDims = rotateToPdf(getHandleWidth(), getHandleHeight());
		float handleWidth = Math.abs(handleDims.x) * 1 / getViewer().getCurrentScale(); 
		float handleHeight = Math.abs(handleDims.y) * 1 / getViewer().getCurrentScale();
		
		PointF boundsDims = rotateToPdf((float) getBounds().width(), (float) getBounds().height());
		float width = Math.abs(boundsDims.x) * 1 / getViewer().getCurrentScale();
		float height = Math.abs(boundsDims.y) * 1 / getViewer().getCurrentScale();
		
		if(x > 0 && x < handleWidth && y > 0 && y < handleHeight){
			//NW
			activeHandle = NW;
		} 
		else if (x > 0 && x < handleWidth && y > height - handleHeight && y < height){
			//SW
			activeHandle = SW;
		}
		else if(x > width - handleWidth && x < width && y > 0 && y < handleHeight){
			//NE
			activeHandle = NE;
		}
		else if(x > width - handleWidth && x < width && y > height - handleHeight && y < height){
			//SE
			activeHandle = SE;
		}
		else if(x > handleWidth && x < width - handleWidth && y > 0 && y < handleHeight){
			//N
			activeHandle = N;
		} 
		else if (x > 0 && x < handleWidth && y > handleHeight && y < height - handleHeight){
			//W
			activeHandle = W;
		} 
		else if (x > handleWidth && x < width - handleWidth && y > height - handleHeight && y < height){
			//S
			activeHandle = S;
		}
		else if (x > width - handleWidth && x < width && y > handleHeight && y < height - handleHeight){
			//E
			activeHandle = E;
		}
		else {
			//MIDDLE
			activeHandle = MIDDLE;
		}
		
		postInvalidate();
	}
	
	private void accumulateResize(float left, float top, float right, float bottom) {
		resizeLeft += left;
		resizeTop += top;
		resizeRight += right;
		resizeBottom += bottom;
	}
	
	/**
	 * The handle is 50 pixels wide, or a quarter of the width when the bounds are narrower than
	 * 200. The division is integer, so a width of 130 gives 32.
	 */
	private float getHandleWidth() {
		return getBounds().width() < 4 * 50 ? getBounds().width() / 4 : 50;
	}
	
	/**
	 * Translation shifts all four edges, while the resize offsets shift single edges. A minimum
	 * size of 10 is enforced only on the edge being dragged. For example, left 0, right 40 and a
	 * `resizeLeft` of 35 give left `min(35, 30)` = 30. A pure move leaves every resize offset at
	 * zero and so skips the size check.
	 */
	private void applyResize() {
		RectF rect = new RectF(m_Annot.getRectangle());
		float left = rect.left + pendingDx + resizeLeft;
		float top = rect.top + pendingDy + resizeTop;
		float right = rect.right + pendingDx + resizeRight;
		float bottom = rect.bottom + pendingDy + resizeBottom;
		
		if (resizeLeft != 0) {
			left = Math.min(left, right - 10);
		} else if (resizeRight != 0) {
			right = Math.max(left + 10, right);
		}
		
		if (resizeTop != 0) {
			top = Math.min(top, bottom - 10);
		} else if (resizeBottom != 0) {
			bottom = Math.max(top + 10, bottom);
		}
		
		rect.set(left, top, right, bottom);
		
		m_Annot.setRectangle(rect);
		
		pendingDx = 0;
		pendingDy = 0;
		resizeLeft = 0;
		resizeTop = 0;
		resizeRight = 0;
		resizeBottom = 0;
	}
	
	private float getHandleHeight()
	{
		return getBounds().height() < 4 * 50 ? getBounds().height() / 4 : 50;
	}
	
	@Override
	public void delta(float deltaX, float deltaY) {
		if(activeHandle == MIDDLE) {
			pendingDx += deltaX;
			pendingDy += deltaY;
		}
		else if(activeHandle == NW) {
			accumulateResize(deltaX, deltaY, 0, 0);
		}
		else if(activeHandle == SW) {
			accumulateResize(deltaX, 0, 0, deltaY);
		}
		else if(activeHandle == NE) {
			accumulateResize(0, deltaY, deltaX, 0);
		}
		else if(activeHandle == SE) {
			accumulateResize(0, 0, deltaX, deltaY);
		}
		else if(activeHandle == N) {
			accumulateResize(0, deltaY, 0, 0);
		}
		else if(activeHandle == W) {
			accumulateResize(deltaX, 0, 0, 0);
		}
		else if(activeHandle == S) {
			accumulateResize(0, 0, 0, deltaY);
		}
		else if(activeHandle == E) {
			accumulateResize(0, 0, deltaX, 0);
		}
		
		applyResize();
		requestLayout();
		postInvalidate();
	}

	@Override
	public void dragged(MotionEvent evt) {
		// The last point is updated before clamping, so any motion cut off at the page edge is
		// dropped rather than carried into the next drag. Each axis is clamped against the edge
		// that handle moves: right-side handles use the right clamp, MIDDLE keeps the whole
		// rectangle inside, and the rest use the left clamp. That includes N and S, whose x delta
		// `delta` ignores anyway. The vertical choice follows the same pattern with top, middle
		// and bottom.
		PointF point = convScreenToPdf(evt.getX(), evt.getY());

		float deltaX = point.x - m_LastX;
		float deltaY = point.y - m_LastY;
		
		m_LastX = point.x;
		m_LastY = point.y;
		
		//			    Top Right			  Right				  Bottom Right
		if(activeHandle == NE || activeHandle == E || activeHandle == SE) {
			deltaX = constrainDeltaXRight(deltaX);
		}
		else if(activeHandle == MIDDLE) {
			deltaX = constrainDeltaXMiddle(deltaX);
		}
		else {
			deltaX = constrainDeltaXLeft(deltaX);
		}
		
			    //Top				  //Top Right			//Top Left
		if(activeHandle == N || activeHandle == NE || activeHandle == NW) {
			deltaY = constrainDeltaYTop(deltaY);
		}
		else if(activeHandle == MIDDLE) {
			deltaY = constrainDeltaYMiddle(deltaY);
		}
		else {
			deltaY = constrainDeltaYBottom(deltaY);
		}

		delta(deltaX, deltaY);
	}
	
	@Override
	protected void drawSelection(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		float handleWidth = getHandleWidth();
		float handleHeight = getHandleHeight();
		
		paint.setColor(cornerColor);
		Rect bounds = getBounds();
		
		Point handle = new Point(activeHandle.x, activeHandle.y);
		
		// The active direction is rotated by the page rotation, so the highlight matches the edge
		// under the finger. For example, at 90 degrees E (1,0) maps to (0,1), so S is highlighted.
		// Rounding removes the matrix's floating-point residue so that `equals` can match.
		int angle = m_PageView.getPage().getPageRotation();
		
		if (!handle.equals(MIDDLE) && angle % 360 != 0) {
			Matrix m = new Matrix();
			m.setRotate(angle);
			
			float[] coords = new float[2];
			coords[0] = handle.x;
			coords[1] = handle.y;
			
			m.mapPoints(coords);
			handle.set(Math.round(coords[0]), Math.round(coords[1]));
		}
		
		// draw the 4 corners
		// Top Left
		if(handle.equals(NW)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(0, 0, handleWidth, handleHeight);
			canvas.drawRect(rect, paint);
			
			paint.setColor(cornerColor);
		}
		else{
			RectF rect = new RectF(0, 0, handleWidth, handleHeight);
			canvas.drawRect(rect, paint);
		}
		
		// Bottom Left
		if(handle.equals(SW)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(0, bounds.height() - handleHeight, handleWidth, bounds.height());
			canvas.drawRect(rect, paint);
			
			paint.setColor(cornerColor);
		}
		else{
			RectF rect = new RectF(0, bounds.height() - handleHeight, handleWidth, bounds.height());
			canvas.drawRect(rect, paint);
		}
		
		// Top Right
		if(handle.equals(NE)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(bounds.width() - handleWidth, 0, bounds.width(), handleHeight);
			canvas.drawRect(rect, paint);
			
			paint.setColor(cornerColor);
		}
		else{
			RectF rect = new RectF(bounds.width() - handleWidth, 0, bounds.width(), handleHeight);
			canvas.drawRect(rect, paint);
		}
		
		// Bottom Right
		if(handle.equals(SE)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(bounds.width() - handleWidth, bounds.height() - handleHeight, bounds.width(), bounds.height());
			canvas.drawRect(rect, paint);
			
			paint.setColor(cornerColor);
		}
		else {
			RectF rect = new RectF(bounds.width() - handleWidth, bounds.height() - handleHeight, bounds.width(), bounds.height());
			canvas.drawRect(rect, paint);
		}
		
		// draw the sides
		// Top
		paint.setColor(sideColor);
		if(handle.equals(N)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(handleWidth, 0, bounds.width() - handleWidth, handleHeight);
			canvas.drawRect(rect, paint);
			
			paint.setColor(sideColor);
		}
		else{
			RectF rect = new RectF(handleWidth, 0, bounds.width() - handleWidth, handleHeight);
			canvas.drawRect(rect, paint);
		}
		
		// Left
		if(handle.equals(W)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(0, handleHeight, handleWidth, bounds.height() - handleHeight);
			canvas.drawRect(rect, paint);
			
			paint.setColor(sideColor);
		}
		else{
			RectF rect = new RectF(0, handleHeight, handleWidth, bounds.height() - handleHeight);
			canvas.drawRect(rect, paint);
		}
		
		// Bottom
		if(handle.equals(S)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(handleWidth, bounds.height() - handleHeight, bounds.width() - handleWidth, bounds.height());
			canvas.drawRect(rect, paint);
			
			paint.setColor(sideColor);
		}
		else{
			RectF rect = new RectF(handleWidth, bounds.height() - handleHeight, bounds.width() - handleWidth, bounds.height());
			canvas.drawRect(rect, paint);
		}
		
		// Right
		if(handle.equals(E)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(bounds.width() - handleWidth, handleHeight, bounds.width(), bounds.height() - handleHeight);
			canvas.drawRect(rect, paint);
			
			paint.setColor(sideColor);
		}
		else{
			RectF rect = new RectF(bounds.width() - handleWidth, handleHeight, bounds.width(), bounds.height() - handleHeight);
			canvas.drawRect(rect, paint);
		}
		
		//MIDDLE
		if(handle.equals(MIDDLE)){
			paint.setColor(selectedColor);
			RectF rect = new RectF(handleWidth, handleHeight, bounds.width() - handleWidth, bounds.height() - handleHeight);
			canvas.drawRect(rect, paint);
		}
	}
	
	@Override
	public void pressed(MotionEvent evt) {
		// `super.pressed` records the PDF start and last points that `dragged` measures from, and
		// sets the pressed flag used for colouring.
		super.pressed(evt);
		selectHandleAt(evt.getX(), evt.getY());
	}
	
	@Override
	public void released(MotionEvent evt) {
		super.released(evt);
		// From now on, any `delta` call moves nothing until the next press selects a handle.
		activeHandle = NONE;
		postInvalidate();
	}

}
