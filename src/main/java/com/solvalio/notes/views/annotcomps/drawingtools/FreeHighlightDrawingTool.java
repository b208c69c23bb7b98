/*
 * Freehand highlight variant of the ink tool. InkDrawingTool builds the InkAnnotation, and this
 * class marks it as a free highlight before handing it back. Its style comes from
 * FreeHighlightAnnotSettings and has no fill. Its setters write back to those settings when
 * IS_SAVEAS_DEFAULT is set.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.InkAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.FreeHighlightAnnotSettings;

public class FreeHighlightDrawingTool extends InkDrawingTool{

	public FreeHighlightDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected boolean checkSticky(){
		// When sticky, a new FreeHighlightDrawingTool is started, and it rereads
		// FreeHighlightAnnotSettings.
		boolean sticky = FreeHighlightAnnotSettings.IS_TOOL_STICKY;
		if (sticky)
			((NotesViewer) getViewer()).startDrawingTool(new FreeHighlightDrawingTool(getContext()));
		return sticky;
	}
	
	@Override
	protected Annotation initAnnot(PointF pagePoint) {
		// Relies on InkDrawingTool.initAnnot returning an InkAnnotation, or this cast throws.
		InkAnnotation annot = (InkAnnotation)super.initAnnot(pagePoint);
		// The annotation is marked before it is returned, so the caller in startDrawing gets it
		// already set as a highlight.
		annot.setFreeHighlight();

		return annot;
	}
	
	@Override
	protected void initProps() {
		// No fill fields are loaded, which matches supportsFillColor returning false.
		initBorderWidth = FreeHighlightAnnotSettings.BORDER_WIDTH;
		initBorderColor = FreeHighlightAnnotSettings.BORDER_COLOR;
		initHasBorderColor = FreeHighlightAnnotSettings.HAS_BORDER_COLOR;
		initAlpha = FreeHighlightAnnotSettings.ALPHA;
	}

	@Override
	public boolean supportsFillColor(){
		// With no fill setters overridden, fill changes fall through to the base setters, which
		// discard them.
		return false;
	}
	
	public void setInitBorderColor(int initBorderColor){
		// The value always applies to this tool. It reaches the shared settings only in
		// save-as-default mode, and the same holds for the three setters below.
		this.initBorderColor = initBorderColor;
		if (FreeHighlightAnnotSettings.IS_SAVEAS_DEFAULT){
			FreeHighlightAnnotSettings.BORDER_COLOR = initBorderColor;
		}
	}
	
	public void setInitBorderWidth(float initBorderWidth){
		this.initBorderWidth = initBorderWidth;
		if (FreeHighlightAnnotSettings.IS_SAVEAS_DEFAULT){
			FreeHighlightAnnotSettings.BORDER_WIDTH = initBorderWidth;
		}
	}
	
	public void setInitHasBorderColor(boolean initHasBorderColor){
		this.initHasBorderColor = initHasBorderColor;
		if (FreeHighlightAnnotSettings.IS_SAVEAS_DEFAULT){
			FreeHighlightAnnotSettings.HAS_BORDER_COLOR = initHasBorderColor;
		}
	}
	
	public void setInitAlpha(int initAlpha){
		this.initAlpha = initAlpha;
		if (FreeHighlightAnnotSettings.IS_SAVEAS_DEFAULT){
			FreeHighlightAnnotSettings.ALPHA = initAlpha;
		}
	}
}
