/*
 * Records freehand ink as one ink annotation that can hold several strokes. Each press cancels any
 * pending finish and starts a new polyline in the same annotation. Each drag appends a clamped PDF
 * point to that polyline, and each release arms a one-second timer. If no press arrives before the
 * timer fires, the drawing is finished on the UI thread, while stopTool finishes at once when a
 * finish is pending.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.impl.InkAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.InkAnnotSettings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class InkDrawingTool extends AnnotDrawingTool {

	/**
	 * Polyline the current stroke appends to; it is replaced on every press and in initAnnot, and
	 * dragged adds to it.
	 */
	private Vertices vertices;
	/**
	 * Set on each release; the task clears it when it runs, and stopTool clears it when it
	 * cancels.
	 */
	private Timer timer;

	public InkDrawingTool(Context context) {
		super(context);
		
		initProps();
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Replaces any earlier timer so only the latest release counts: with two releases 0.4 s apart,
	 * finishing happens 1 s after the second.
	 */
	private synchronized void restartTimer() {
		if (timer != null) {
			timer.cancel();
		}
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				finishOnUiThread();
				timer = null;
			}
		};

		timer = new Timer("inkTimer");
		timer.schedule(timerTask, 1000);
	}
	
	private synchronized void finishOnUiThread() {
		// Timer tasks run on the timer's own thread, so finishing is posted to the UI thread; the
		// parent check skips it once the tool view has been removed.
		getViewer().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (getParent() != null)
					finishDrawing();
			}
		});
	}

	@Override
	protected boolean checkSticky() {
		boolean isSticky = false;

		// The successor's constructor reads InkAnnotSettings through initProps, so it keeps this
		// tool's style only if the setters saved it as default.
		if (InkAnnotSettings.IS_TOOL_STICKY) {
			((NotesViewer) getViewer()).startDrawingTool(new InkDrawingTool(getContext()));
			isSticky = true;
		}

		return isSticky;
	}

	@Override
	public void doubleTap(MotionEvent event) {
	}

	@Override
	public void dragged(MotionEvent event) {
		PointF pt = convScreenToPdf(event.getX(), event.getY());
		float x = pt.x;
		float y = pt.y;

		x = constrainX(x);
		y = constrainY(y);

		vertices.addVertex(x, y);

		((InkAnnotation) m_Annot).revalidateRectangle();

		requestLayout();
		postInvalidate();
	}

	@Override
	public Annotation getPreviewAnnot() {
		Vector<PointF> vertices = new Vector<PointF>();
		vertices.add(new PointF(0, 40));
		vertices.add(new PointF(30, 70));
		vertices.add(new PointF(100, 200));
		vertices.add(new PointF(80, 120));
		Vector<Vector<PointF>> paths = new Vector<Vector<PointF>>();
		paths.add(vertices);
		InkAnnotation drawingAnnot = new InkAnnotation("", paths); 
		drawingAnnot.setBorderWidth(initBorderWidth);
		drawingAnnot.setColor(initBorderColor);
		drawingAnnot.setAlpha(initAlpha);
		return drawingAnnot;
	}

	@Override
	protected Annotation initAnnot(PointF touchLoc) {
		m_Annot = new InkAnnotation(0);
		m_Annot.setBorderWidth(initBorderWidth);
		m_Annot.setColor(initBorderColor);
		m_Annot.setHasBorderColor(initHasBorderColor);
		m_Annot.setAlpha(initAlpha);

		float x = touchLoc.x;
		float y = touchLoc.y;

		// Negative touch coordinates are clamped to zero before conversion, so the first point
		// never lies left of or above the view's origin.
		x = Math.max(0, x);
		y = Math.max(0, y);

		PointF startPt = convScreenToPdf(x, y);

		float x1 = startPt.x;
		float y1 = startPt.y;

		vertices = ((InkAnnotation) m_Annot).addPolyline();
		vertices.addVertex(x1, y1);
		((InkAnnotation) m_Annot).revalidateRectangle();

		return m_Annot;
	}

	protected void initProps() {
		initBorderWidth = InkAnnotSettings.BORDER_WIDTH;
		initBorderColor = InkAnnotSettings.BORDER_COLOR;
		initHasBorderColor = InkAnnotSettings.HAS_BORDER_COLOR;
		initAlpha = InkAnnotSettings.ALPHA;
	}

	@Override
	public void pressed(MotionEvent event) {
		// A new stroke within the one-second window adds to the same annotation instead of
		// finishing it.
		cancelTimer();

		PointF pt = convScreenToPdf(event.getX(), event.getY());
		float x1 = pt.x;
		float y1 = pt.y;

		vertices = ((InkAnnotation) m_Annot).addPolyline();
		vertices.addVertex(x1, y1);

		((InkAnnotation) m_Annot).revalidateRectangle();
		requestLayout();
		postInvalidate();
	}

	@Override
	public void released(MotionEvent event) {
		restartTimer();
	}

	@Override
	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;

		// The tool always takes the new value; the shared setting changes only in save-as-default
		// mode, and that setting is what later tools, including a sticky successor, start from.
		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.ALPHA = alpha;
		}
	}

	@Override
	public void setInitBorderColor(int color) {
		this.initBorderColor = color;

		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.BORDER_COLOR = color;
		}
	}

	@Override
	public void setInitBorderWidth(float width) {
		this.initBorderWidth = width;

		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.BORDER_WIDTH = width;
		}
	}

	@Override
	public void setInitFillColor(int color) {
		// not supported
	}

	@Override
	public void setInitHasBorderColor(boolean hasBorderColor) {
		this.initHasBorderColor = hasBorderColor;

		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.HAS_BORDER_COLOR = hasBorderColor;
		}
	}

	@Override
	public void setInitHasFillColor(boolean hasFillColor) {
		// not supported
	}

	@Override
	public void singleTap(MotionEvent event) {
	}

	public void stopTool() {
		// Acts only while a timer is set: it cancels the pending finish and finishes now instead
		// of waiting out the delay.
		if (timer != null) {
			timer.cancel();
			timer = null;

			finishOnUiThread();
		}
	}

	@Override
	public boolean supportsFillColor() {
		return false;
	}
}
