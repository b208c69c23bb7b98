/*
 * Hides the page's own rendering of an annotation and draws the annotation's picture inside this
 * component instead. `hideAnnot` marks the annotation invisible and asks the page view to redraw.
 * `remove` undoes that before the component is torn down. Subclass constructors call `hideAnnot`,
 * so only the component's copy shows while it exists.
 */
package com.solvalio.notes.views.annotcomps;

import android.content.Context;
import android.graphics.Canvas;

import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class AnnotComponentHideable extends AnnotComponent {

	public AnnotComponentHideable(Context context) {
		super(context);
	}
	
	public AnnotComponentHideable(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
	
	protected void drawAnnotPicture(Canvas canvas) {
		if (m_Annot.getDrawingPicture() != null) {
			// Apply the buffer offset, the zoom and the page rotation before drawing the picture
			float scale = getViewer().getCurrentScale();
			
			// The buffer offset comes first, so the buffer margin stays in screen pixels and is
			// not zoomed. The rotation, sized from the annotation rectangle, then applies in
			// already-scaled page units.
			canvas.translate(BUFFER, BUFFER);
			canvas.scale(scale, scale);
			
			canvas.concat(Hashes.rotationMatrix(m_PageView.getPage().getPageRotation(),
					m_Annot.getRectangle().width(), m_Annot.getRectangle().height()).matrix);
			canvas.drawPicture(m_Annot.getDrawingPicture());
		}
	}
	
	protected void hideAnnot() {
		m_Annot.setInvisible(true);
		m_PageView.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawAnnotPicture(canvas);
	}

	@Override
	public void remove() {
		// Visibility is restored before `super.remove()`, so the page view repaints the annotation
		// itself once the component's copy disappears.
		m_Annot.setInvisible(false);
		m_PageView.postInvalidate();

		super.remove();
	}
	
}
