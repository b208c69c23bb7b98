/*
 * Provides a drawing tool for square annotations whose border width, border color, fill color,
 * their on/off flags and alpha are copied from the static fields of SquareAnnotSettings when the
 * tool is built. Each setter changes only this tool's value unless IS_SAVEAS_DEFAULT is set, in
 * which case it also writes the value back to SquareAnnotSettings so later tools start with it.
 * initAnnotProps turns the current values into the annotation being drawn, getPreviewAnnot builds
 * a separate sample for the properties dialog, and checkSticky restarts a fresh tool of the same
 * kind.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.SquareAnnotSettings;

/**
 * SquareDrawingTool draws square annotations.
 */
public class SquareDrawingTool extends ShapeDrawingTool {

	/**
	 * The defaults are read once, here; changing SquareAnnotSettings afterwards does not affect a
	 * tool that already exists.
	 */
	public SquareDrawingTool(Context context) {
		super(context);
		
		// get default values
		initBorderWidth		= SquareAnnotSettings.BORDER_WIDTH;
		initBorderColor 	= SquareAnnotSettings.BORDER_COLOR;
		initHasBorderColor 	= SquareAnnotSettings.HAS_BORDER_COLOR;
		initFillColor 		= SquareAnnotSettings.FILL_COLOR;
		initHasFillColor 	= SquareAnnotSettings.HAS_FILL_COLOR;
		initAlpha 			= SquareAnnotSettings.ALPHA;
	}
	
	@Override
	public boolean supportsFillColor() {
		return true;
	}

	@Override
	protected void finishDrawing() {
		// The size adjustment has to happen before super.finishDrawing() runs, so the base class
		// finishes with the adjusted size.
		ensureMinimum(); // make sure size is at least the minimum
		super.finishDrawing();
	}

	@Override
	protected void initAnnotProps() {
		// Each call makes a new annotation that replaces m_Annot. The casts to SquareAnnotation
		// below hold because of this assignment, and they are needed because fill color is set
		// only through SquareAnnotation.
		m_Annot = new SquareAnnotation("");
		m_Annot.setBorderWidth(initBorderWidth);
		m_Annot.setColor(initBorderColor);
		m_Annot.setHasBorderColor(initHasBorderColor);
		((SquareAnnotation) m_Annot).setInternalColor(initFillColor);
		((SquareAnnotation) m_Annot).setHasInternalColor(initHasFillColor);
		m_Annot.setAlpha(initAlpha);
	}

	/**
	 * Used for displaying a preview in the Properties Dialog.
	 */
	@Override
	public Annotation getPreviewAnnot() {
		// The preview is a separate object, so showing or editing it in the dialog leaves m_Annot
		// untouched.
		SquareAnnotation square = new SquareAnnotation("");
		square.setBorderWidth(initBorderWidth);
		square.setColor(initBorderColor);
		square.setHasBorderColor(initHasBorderColor);
		square.setInternalColor(initFillColor);
		square.setHasInternalColor(initHasFillColor);
		square.setAlpha(initAlpha);
		// The preview always gets the same fixed 200 by 200 bounds, whatever size the user drew.
		square.setBounds(0,0,200,200);
		return square;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;
		// The same rule applies to each setter below: this tool always changes, but the shared
		// default changes only when IS_SAVEAS_DEFAULT is true.
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.ALPHA = alpha;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitBorderColor(int color) {
		this.initBorderColor = color;

		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.BORDER_COLOR = color;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitBorderWidth(float width) {
		this.initBorderWidth = width;
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.BORDER_WIDTH = width;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitFillColor(int color) {
		this.initFillColor = color;
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.FILL_COLOR = color;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitHasBorderColor(boolean has) {
		this.initHasBorderColor = has;
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.HAS_BORDER_COLOR = has;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitHasFillColor(boolean has) {
		this.initHasFillColor = has;
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.HAS_FILL_COLOR = has;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean checkSticky() {
		if (SquareAnnotSettings.IS_TOOL_STICKY) {
			NotesViewer viewer = (NotesViewer)getViewer();
			// The new tool takes its values from SquareAnnotSettings in its constructor. Values
			// saved as the default carry over to it, while values set only on this tool do not.
			viewer.startDrawingTool(new SquareDrawingTool(getContext()));
			return true;
		}
		return false;
	}
	

}
