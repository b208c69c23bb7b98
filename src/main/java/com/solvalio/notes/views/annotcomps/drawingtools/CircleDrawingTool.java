/*
 * Circle tool. Each instance copies its starting style from CircleAnnotSettings and builds a
 * CircleAnnotation with that style in initAnnotProps. It offers a fixed 200 by 200 preview. Its
 * setters update this tool and, when IS_SAVEAS_DEFAULT is set, also the shared settings. A sticky
 * circle tool starts a fresh CircleDrawingTool before the base finish runs.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.CircleAnnotSettings;

public class CircleDrawingTool extends ShapeDrawingTool{

	public CircleDrawingTool(Context context) {
		super(context);
		
		// Values are copied when the tool is built. Later changes to the settings affect only
		// tools built afterward.
		initBorderWidth = CircleAnnotSettings.BORDER_WIDTH;
		initBorderColor = CircleAnnotSettings.BORDER_COLOR;
		initHasBorderColor = CircleAnnotSettings.HAS_BORDER_COLOR;
		initFillColor = CircleAnnotSettings.FILL_COLOR;
		initHasFillColor = CircleAnnotSettings.HAS_FILL_COLOR;
		initAlpha = CircleAnnotSettings.ALPHA;
	}

	@Override
	protected boolean checkSticky(){
		// The successor is a new instance, so it rereads the settings and picks up any values
		// saved as defaults during this drawing.
		boolean sticky = CircleAnnotSettings.IS_TOOL_STICKY;
		if (sticky)
			((NotesViewer) getViewer()).startDrawingTool(new CircleDrawingTool(getContext()));
		return sticky;
	}
	
	@Override
	protected void finishDrawing() {
		// Runs before super.finishDrawing, so whatever ensureMinimum does to the shape is done
		// before the annotation is added to the page.
		ensureMinimum();
		
		super.finishDrawing();
	}
	
	@Override
	protected void initAnnotProps(){
		// Each call replaces m_Annot with a new object. The border uses setColor, and the fill
		// uses the internal colour.
		m_Annot = new CircleAnnotation("");
		m_Annot.setBorderWidth(initBorderWidth);
		m_Annot.setColor(initBorderColor);
		m_Annot.setHasBorderColor(initHasBorderColor);
		((CircleAnnotation) m_Annot).setInternalColor(initFillColor);
		((CircleAnnotation) m_Annot).setHasInternalColor(initHasFillColor);
		m_Annot.setAlpha(initAlpha);
	}
	
	@Override
	public Annotation getPreviewAnnot(){
		// Built apart from m_Annot, so showing a preview never touches the annotation being drawn.
		CircleAnnotation a = new CircleAnnotation("");
		a.setBorderWidth(initBorderWidth);
		a.setColor(initBorderColor);
		a.setHasBorderColor(initHasBorderColor);
		a.setInternalColor(initFillColor);
		a.setHasInternalColor(initHasFillColor);
		a.setAlpha(initAlpha);
		a.setBounds(0, 0, 200, 200);
		return a;
	}
	
	@Override
	public boolean supportsFillColor(){
		return true;
	}
	
	public void setInitBorderColor(int initBorderColor){
		// Each setter always changes this tool. It writes to the static settings only when
		// IS_SAVEAS_DEFAULT is set, and future tools, including sticky successors, read those
		// settings.
		this.initBorderColor = initBorderColor;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.BORDER_COLOR = initBorderColor;
	}
	
	public void setInitBorderWidth(float initBorderWidth){
		this.initBorderWidth = initBorderWidth;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.BORDER_WIDTH = initBorderWidth;
	}
	
	public void setInitFillColor(int initFillColor){
		this.initFillColor = initFillColor;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.FILL_COLOR = initFillColor;
	}
	
	public void setInitHasBorderColor(boolean initHasBorderColor){
		this.initHasBorderColor = initHasBorderColor;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.HAS_BORDER_COLOR = initHasBorderColor;
	}
	
	public void setInitAlpha(int initAlpha){
		this.initAlpha = initAlpha;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.ALPHA = initAlpha;
	}
	
	public void setInitHasFillColor(boolean initHasFillColor){
		this.initHasFillColor = initHasFillColor;
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT)
			CircleAnnotSettings.HAS_FILL_COLOR = initHasFillColor;
	}
}
