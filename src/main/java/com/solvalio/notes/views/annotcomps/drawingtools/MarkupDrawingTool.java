/*
 * Creates text markup annotations (underline, strikeout or highlight) from a region drawn with the
 * inherited square tool. When drawing ends, the text under the region is selected on the page. Its
 * quadrilaterals are converted with the page's point conversion and become one markup annotation
 * added to the page view, and the tool then removes itself. The markup type string picks which
 * settings class supplies color, alpha, stickiness and save-as-default: "Underline" and
 * "StrikeOut" map to their own classes, and any other string falls back to highlight.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.MarkupAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.notes.utils.AnnotationType;

import java.util.Vector;

public class MarkupDrawingTool extends BlackSquareDrawingTool {

	/**
	 * Markup subtype passed to MarkupAnnotation; it must not be null, since every branch calls
	 * equals on it.
	 */
	private String markupType;

	public MarkupDrawingTool(Context context, String markupType) {
		super(context);

		this.markupType = markupType;
		
		if (this.markupType.equals("Underline")) {
			initBorderColor = UnderlineAnnotSettings.COLOR;
			initAlpha = UnderlineAnnotSettings.ALPHA;
		} else if (this.markupType.equals("StrikeOut")) {
			initBorderColor = StrikethroughAnnotSettings.COLOR;
			initAlpha = StrikethroughAnnotSettings.ALPHA;
		} else {
			initBorderColor = HighlightAnnotSettings.COLOR;
			initAlpha = HighlightAnnotSettings.ALPHA;
		}
	}

	@Override
	protected boolean checkSticky() {
		boolean isSticky = false;

		if (markupType.equals("Underline"))
			isSticky = UnderlineAnnotSettings.IS_TOOL_STICKY;
		else if (markupType.equals("StrikeOut"))
			isSticky = StrikethroughAnnotSettings.IS_TOOL_STICKY;
		else
			isSticky = HighlightAnnotSettings.IS_TOOL_STICKY;

		if (isSticky) {
			((NotesViewer) getViewer()).startDrawingTool(new MarkupDrawingTool(getContext(), markupType));
			return true;
		}

		return false;
	}

	@Override
	protected void drawingFinished(RectF boundsRect) {
		// The selection is made from the drawn bounds; a null or empty result adds nothing, but
		// the tool is still removed.
		TextSelection selection = m_PageView.getPage().selectText(boundsRect);
		// Asked once: a sticky tool starts its successor here.
		boolean sticky = checkSticky();

		if (selection != null && selection.getQuadrilaterals().size() > 0) {
			
			// Each quad point is replaced in place with the page's converted coordinates before
			// the quads are handed to the annotation.
			for (PointF[] quad : selection.getQuadrilaterals())
				for (int i = 0; i < quad.length; i++)
					quad[i] = m_PageView.getPage().convPoint(quad[i].x, quad[i].y);
			
			MarkupAnnotation annot = new MarkupAnnotation("", selection.getQuadrilaterals(), markupType, "");

			annot.setColor(initBorderColor);
			annot.setAlpha(initAlpha);
			// Markup annotations are created with border width 1, since setInitBorderWidth ignores
			// changes.
			annot.setBorderWidth(1);

			m_PageView.addAnnot(annot);
			
			// select the drawn annotation
			if (!sticky) {
				// Skipped for a sticky tool, whose successor was already started by checkSticky.
				getViewer().selectAnnotation(annot, m_PageView.getPage().getPageIndex());
			}
		}

		((ViewGroup) getParent()).removeView(MarkupDrawingTool.this);
		
		// When sticky, the viewer's drawing tool is left as the successor started in checkSticky.
		if (!sticky)
			((NotesViewer) getViewer()).clearDrawingTool();
	}

	/**
	 * Maps the type string the same way as the constructor and checkSticky, so the setters route
	 * to the matching settings class.
	 */
	public AnnotationType getMarkupType() {
		if (markupType.equals("Underline"))
			return AnnotationType.UNDERLINE;
		if (markupType.equals("StrikeOut"))
			return AnnotationType.STRIKETHROUGH;
		return AnnotationType.HIGHLIGHT;
	}

	@Override
	public Annotation getPreviewAnnot() {
		Vector<PointF[]> previewLoc = new Vector<PointF[]>();
		// One 200 by 200 quad gives the preview a fixed area to show the current color and alpha.
		previewLoc.add(new PointF[] { new PointF(0, 0), new PointF(0, 200), new PointF(200, 200), new PointF(200, 0) });
		MarkupAnnotation drawingAnnot = new MarkupAnnotation("", previewLoc, markupType, "");
		drawingAnnot.setColor(initBorderColor);
		drawingAnnot.setAlpha(initAlpha);
		drawingAnnot.setBorderWidth(1);
		return drawingAnnot;
	}

	@Override
	protected Annotation initAnnot(PointF touchLoc) {
		// not used for text markup tools
		return null;
	}

	@Override
	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;
		// Routes the saved default to the settings class of this markup type, and only in
		// save-as-default mode.
		if (getMarkupType() == AnnotationType.STRIKETHROUGH) {
			if (StrikethroughAnnotSettings.IS_SAVEAS_DEFAULT) {
				StrikethroughAnnotSettings.ALPHA = alpha;
			}
		} else if (getMarkupType() == AnnotationType.UNDERLINE) {
			if (UnderlineAnnotSettings.IS_SAVEAS_DEFAULT) {
				UnderlineAnnotSettings.ALPHA = alpha;
			}
		} else {
			if (HighlightAnnotSettings.IS_SAVEAS_DEFAULT) {
				HighlightAnnotSettings.ALPHA = alpha;
			}
		}
	}

	@Override
	public void setInitBorderColor(int color) {
		this.initBorderColor = color;
		if (getMarkupType() == AnnotationType.STRIKETHROUGH) {
			if (StrikethroughAnnotSettings.IS_SAVEAS_DEFAULT) {
				StrikethroughAnnotSettings.COLOR = color;
			}
		} else if (getMarkupType() == AnnotationType.UNDERLINE) {
			if (UnderlineAnnotSettings.IS_SAVEAS_DEFAULT) {
				UnderlineAnnotSettings.COLOR = color;
			}
		} else {
			if (HighlightAnnotSettings.IS_SAVEAS_DEFAULT) {
				HighlightAnnotSettings.COLOR = color;
			}
		}
	}

	@Override
	public void setInitBorderWidth(float width) {
		// not used for text markup annotations
	}

	@Override
	public void setInitFillColor(int color) {
		// not used for text markup annotations
	}

	@Override
	public void setInitHasBorderColor(boolean hasBorderColor) {
		// not used for text markup annotations
	}

	@Override
	public void setInitHasFillColor(boolean hasFillColor) {
		// not used for text markup annotations
	}

	@Override
	public boolean supportsFillColor() {
		return false;
	}
}
