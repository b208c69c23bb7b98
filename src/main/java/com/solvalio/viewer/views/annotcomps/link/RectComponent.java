/*
 * Annotation view whose screen rectangle comes from a shared StringUtils conversion, given the
 * page, viewer and BUFFER, instead of the inherited matrix mapping.
 */
package com.solvalio.viewer.views.annotcomps.link;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class RectComponent extends AnnotComponent {

	public RectComponent(Annotation2 annot, PDFPageView pageview) {
		super(annot, pageview);
	}
	
	public RectF getScreenLocation() {
		RectF rect;
		
		if (m_Annot != null && m_PageView != null && m_PageView.getPage() != null) {
			rect = new RectF(m_Annot.getRectangle());
			
			StringUtils.convPdfToScreen(rect, m_PageView.getPage(), getViewer(), BUFFER);
			// The helper's result is then shifted by the page view's left edge, matching the base
			// class's horizontal placement.
			rect.offset(m_PageView.getLeft(), 0);
		} else {
			rect = new RectF();
		}
		
		return rect;
	}
}
