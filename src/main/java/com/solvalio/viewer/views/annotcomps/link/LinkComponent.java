/*
 * Annotation view for link annotations that runs the annotation's actions when tapped.
 * isTapOnSelect returns true here, where the base class returns false.
 */
package com.solvalio.viewer.views.annotcomps.link;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;

public class LinkComponent extends AnnotComponent {

	public LinkComponent(Annotation2 annot, PDFPageView pageview) {
		super(annot, pageview);
	}
	
	public boolean isTapOnSelect() {
		return true;
	}
	
	public void singleTap(MotionEvent event) {
		try {
			// Actions are fetched for the current page on each tap and passed to the viewer in
			// list order; a null list does nothing, and a PDFException is shown to the user as an
			// error.
			List<Action> actions = m_Annot.getActions(m_PageView.getPage());
			
			if (actions!=null) {
				for (int ii = 0; ii < actions.size(); ii++) {
					Action action = actions.get(ii);
					getViewer().handleAction(action);
				}
			}
			
		} catch (PDFException e) {
			StringUtils.showError(m_PageView.getViewer().getActivity(), e);
		}
	}

}
