/*
 * Hideable annotation view that draws the annotation through its superclass and then adds a dashed
 * 1-pixel outline just inside its bounds.
 */
package com.solvalio.notes.views.annotcomps.editors;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.viewer.views.PDFPageView;

public class DashedBorderAnnotComponent extends AnnotComponentHideable {

	private Paint dashPaint = new Paint();
	
	public DashedBorderAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
		dashPaint.setStrokeWidth(1f);
		dashPaint.setStyle(Paint.Style.STROKE);
		// The pattern is 4 pixels drawn and 2 skipped, starting at phase 0.
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 4, 2 }, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Restoring to the saved count undoes any transform or clip left by super.onDraw, so the
		// outline is drawn in the view's own coordinates.
		int index = canvas.save();
		super.onDraw(canvas);
		canvas.restoreToCount(index);
		canvas.drawRect(1, 1, getBounds().width() - 1, getBounds().height() - 1, dashPaint);
	}

}
