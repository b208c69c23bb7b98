/*
 * Base for touch tools that create a new annotation on a page view. startDrawing records the page
 * view, has the subclass build the annotation through initAnnot, and seeds the last position from
 * that annotation's top-left corner. Lifting the finger calls finishDrawing. It asks checkSticky
 * once, adds the annotation to the page, detaches this view, and clears the tool and selects the
 * annotation only when the tool is not sticky. The init* fields hold the style given to each new
 * annotation. The base setters discard their values, so only subclasses that override them can
 * change that style.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

public abstract class AnnotDrawingTool extends AnnotComponentMovable{

	/**
	 * Starting style for the next annotation. Subclasses fill these from their settings, and
	 * callers read them back through the getters below.
	 */
	protected boolean initHasBorderColor;
	protected int initBorderColor, initFillColor, initAlpha;
	protected float initBorderWidth;
	protected boolean initHasFillColor;
	
	public AnnotDrawingTool(Context context) {
		super(context);
	}
	
	@Override
	public void doubleTap(MotionEvent e) {
		//do nothing
	}
	
	protected abstract Annotation initAnnot(PointF pagePoint);
	
	@Override
	protected void drawSelection(Canvas canvas){
		//do nothing
	}
	
	/**
	 * Must run before release, because finishDrawing reads both m_PageView and m_Annot. The cast
	 * throws if initAnnot returns a type that is not an Annotation2.
	 */
	public void startDrawing(PointF pagePoint, PDFPageView pageView){
		m_PageView = pageView;
		m_Annot = (Annotation2) initAnnot(pagePoint);
		m_LastX = m_Annot.getRectangle().left;
		m_LastY = m_Annot.getRectangle().top;
	}
	
	protected void finishDrawing(){
		// Asked once: a sticky tool starts its successor here.
		boolean sticky = checkSticky();
		if (!sticky){
			((NotesViewer) getViewer()).clearDrawingTool();
		}
		
		// The annotation is added whether or not the tool is sticky. Only selection and clearing
		// depend on the stored answer.
		m_PageView.addAnnot(m_Annot);
		
		// A tool that was never attached has no parent, and then removing it is skipped.
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		
		if (!sticky){
			getViewer().selectAnnotation(m_Annot, m_PageView.getPage().getPageIndex());
		}
	}
	
	/**
	 * Keeps the tool active on the document when it is sticky
	 * @return true if the tool is sticky and should not be cleared
	 */
	protected boolean checkSticky(){
		// The base returns false, so a plain tool is cleared after one annotation and that
		// annotation is selected.
		return false;
	}

	@Override
	public void released(MotionEvent e) {
		// The first finger lift ends the drawing. There is no second stroke.
		finishDrawing();
	}
	
	public int getInitBorderColor(){
		return initBorderColor;
	}

	public float getInitBorderWidth(){
		return initBorderWidth;
	}
	
	public int getInitFillColor(){
		return initFillColor;
	}
	
	public int getInitAlpha(){
		return initAlpha;
	}
	
	public abstract boolean supportsFillColor();

	public boolean isInitHasBorderColor(){
		return initHasBorderColor;
	}
	
	public boolean isInitHasFillColor(){
		return initHasFillColor;
	}
	
	/**
	 * These setters do nothing here. Subclasses that allow a property to be changed override the
	 * matching setter.
	 */
	public void setInitBorderColor(int initBorderColor){}
	
	public void setInitBorderWidth(float initBorderWidth){}
	
	public void setInitFillColor(int initFillColor){}
	
	public void setInitHasBorderColor(boolean initHasBorderColor){}
	
	public void setInitAlpha(int initAlpha){}
	
	public void setInitHasFillColor(boolean initHasFillColor){}
	
	/**
	 * Null means the tool offers no preview. Subclasses return a sample annotation instead.
	 */
	public Annotation getPreviewAnnot(){
		return null;
	}
}
