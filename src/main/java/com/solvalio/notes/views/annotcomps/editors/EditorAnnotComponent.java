/*
 * Base for views whose annotation is edited in a dialog. A single tap and showing the note both
 * open the subclass's editor, and updateWidget redraws the area the annotation covers.
 */
package com.solvalio.notes.views.annotcomps.editors;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class EditorAnnotComponent extends AnnotComponent{

	public EditorAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
	
	@Override
	public boolean isTapOnSelect(){
		// Returning true lets a tap on an already selected annotation reach singleTap.
		return true;
	}
	
	protected abstract void showEditor();
	
	@Override
	public void showNote(){
		showEditor();
	}
	
	@Override
	public void singleTap(MotionEvent e) {
		showEditor();
	}
	
	public void updateWidget(){
		// Only the dirty rectangle is redrawn, not the whole scroll view.
		getViewer().redrawScrollView(getDirtyRect());
	}
}
