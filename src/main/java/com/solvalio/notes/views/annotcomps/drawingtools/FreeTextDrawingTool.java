/*
 * Text box tool. It copies border, fill, alpha, font, font size and text colour from
 * FreeTextAnnotSettings. initAnnotProps builds a FreeTextAnnotation whose rotation follows the
 * page. After the base finish, finishDrawing selects the new annotation and opens its properties
 * dialog. Border width, font, font size and text colour setters store their values, and they write
 * back to the settings in save-as-default mode.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.FreeTextAnnotSettings;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;

public class FreeTextDrawingTool extends ShapeDrawingTool{

	/**
	 * Font settings are kept here because the base class has no fields for them.
	 */
	private float fontSize;
	private String font;
	private int textColor;
	

	public FreeTextDrawingTool(Context context) {
		super(context);

		initBorderWidth = FreeTextAnnotSettings.BORDER_WIDTH;
		initBorderColor = FreeTextAnnotSettings.BORDER_COLOR;
		initFillColor = FreeTextAnnotSettings.FILL_COLOR;
		initHasFillColor = FreeTextAnnotSettings.HAS_FILL_COLOR;
		initAlpha = FreeTextAnnotSettings.ALPHA;
		// Like the base style, these are copied once, so settings changes made later do not reach
		// this instance.
		fontSize = FreeTextAnnotSettings.FONT_SIZE;
		font = FreeTextAnnotSettings.FONT;
		textColor = FreeTextAnnotSettings.TEXT_COLOR;
	}

	@Override
	protected boolean checkSticky(){
		boolean sticky = FreeTextAnnotSettings.IS_TOOL_STICKY;
		// A sticky successor is a new FreeTextDrawingTool, so it reads the current settings again.
		if (sticky)
			((NotesViewer) getViewer()).startDrawingTool(new FreeTextDrawingTool(getContext()));
		return sticky;
	}
	
	@Override
	protected void initAnnotProps() {
		// A new FreeTextAnnotation is built for each drawing, with its rotation matched to the page's rotation so
		// the text lines up with the page.
		m_Annot = new FreeTextAnnotation(0f);
		((FreeTextAnnotation) m_Annot).setRotation(m_PageView.getPage().getPageRotation());
		((FreeTextAnnotation) m_Annot).setFontSize(fontSize);
		((FreeTextAnnotation) m_Annot).setFont(font);
		((FreeTextAnnotation) m_Annot).setTextColor(textColor);
		((FreeTextAnnotation) m_Annot).setBorderColor(initBorderColor);
		((FreeTextAnnotation) m_Annot).setColor(initFillColor);
		((FreeTextAnnotation) m_Annot).setHasBorderColor(initHasFillColor);
		((FreeTextAnnotation) m_Annot).setBorderWidth(initBorderWidth);
		((FreeTextAnnotation) m_Annot).setAlpha(initAlpha);
	}
	
	@Override
	public Annotation getPreviewAnnot(){
		FreeTextAnnotation a = new FreeTextAnnotation("ABC");
		a.setBorderWidth(initBorderWidth);
		a.setColor(initBorderColor);
		a.setHasBorderColor(initHasBorderColor);
		a.setInternalColor(initFillColor);
		a.setHasInternalColor(initHasFillColor);
		a.setAlpha(initAlpha);
		a.setTextColor(textColor);
		a.setFontSize(fontSize);
		a.setFont(font);
		// The preview box scales with font size. For example, size 12 gives a 48 by 48 box around
		// the text "ABC".
		a.setBounds(0, 0, fontSize * 4, fontSize * 4);
		return a;
	}
	
	/**
	 * These getters report the font, size and colour the next text box will use.
	 */
	public String getInitFont(){
		return font;
	}

	public float getInitFontSize(){
		return fontSize;
	}
	
	public int getInitTextColor(){
		return textColor;
	}

	@Override
	public boolean supportsFillColor(){
		return true;
	}
	
	@Override
	public void setInitBorderColor(int initBorderColor){}
	
	@Override
	public void setInitBorderWidth(float initBorderWidth){
		// Border width, unlike the colours, can be changed on this tool and saved as a default.
		this.initBorderWidth = initBorderWidth;
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT)
			FreeTextAnnotSettings.BORDER_WIDTH = initBorderWidth;
	}
	
	@Override
	public void setInitFillColor(int initFillColor){
	}
	
	@Override
	public void setInitHasBorderColor(boolean initHasBorderColor){}
	
	@Override
	public void setInitAlpha(int initAlpha){}
	
	@Override
	public void setInitHasFillColor(boolean initHasFillColor){}
	
	public void setInitFont(String font){
		// Stored with no check, so whatever string is passed here becomes the font of the next
		// annotation.
		this.font = font;
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT)
			FreeTextAnnotSettings.FONT = font;
	}

	public void setInitFontSize(float fontSize){
		this.fontSize = fontSize;
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT)
			FreeTextAnnotSettings.FONT_SIZE = fontSize;
	}
	
	public void setInitTextColor(int textColor){
		this.textColor = textColor;
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT)
			FreeTextAnnotSettings.TEXT_COLOR = textColor;
	}
	
	@Override
	protected void finishDrawing(){
		// Runs first, so any size adjustment is in place before the base adds the annotation to
		// the page.
		ensureMinimum();
		
		super.finishDrawing();
		
		// Selection here runs even when the tool is sticky, because the dialog needs the
		// component. The cast throws if the viewer returns a component that is not an
		// AnnotComponentMovable.
		AnnotComponentMovable component = (AnnotComponentMovable) getViewer().selectAnnotation(m_Annot, m_PageView.getPage().getPageIndex());
		((NotesViewer) getViewer()).initAnnotPropsDialog(component, true).show();
	}
}
