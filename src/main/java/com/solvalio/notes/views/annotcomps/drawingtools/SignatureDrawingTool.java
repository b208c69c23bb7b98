package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * Turns the drawn rectangle into a new signature form field on the page, not into an ordinary
 * annotation.
 */
public class SignatureDrawingTool extends BlackSquareDrawingTool {

	public SignatureDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		// No annotation is built while drawing. The signature field is only created in
		// drawingFinished.
		return null;
	}

	/**
	 * Check to see if a field with the given name already exists in the list
	 * of given fields
	 */
	private boolean containsFieldName(String strFieldName, Vector<SignatureField> signatureFields) {
		boolean bFieldFound = false;
		// Names match case-insensitively, so an existing "signature2" also blocks "Signature2".
		for (int i=0; i<signatureFields.size(); i++) {
			SignatureField signatureField = signatureFields.get(i);
			if (strFieldName.equalsIgnoreCase(signatureField.getFieldName())) {
				bFieldFound = true;
				break;
			}
		}
		return bFieldFound;
	}
	
	@Override
	protected void drawingFinished(RectF boundingRect) {
		// Ensure a minimum 50 x 50 dimension
		if (boundingRect.width() < 50) {
			// The width is widened to exactly 50 from the left edge. For example, a 20-wide drag
			// from left 100 ends at 150.
			boundingRect.set(boundingRect.left, boundingRect.top, boundingRect.left + 50, boundingRect.bottom);
		}
		if (boundingRect.height() < 50) {
			boundingRect.set(boundingRect.left, boundingRect.top, boundingRect.right, boundingRect.top + 50);
		}

		PDFPage page = m_PageView.getPage();
		
		// Name the new field
		String strFieldName = "Signature1";
		AcroForm acroForm = page.getDocument().getAcroForm();
		if (acroForm != null) {
			// Starting at 1 means the first retry is "Signature2". The loop stops at the first
			// name not taken. Without an AcroForm or signature field list, "Signature1" is used
			// unchecked.
			int index = 1;
			Vector<SignatureField> signatureFields = acroForm.getSignatureFields();
			if (signatureFields != null) {
				while (containsFieldName(strFieldName, signatureFields)) {
					strFieldName = "Signature" + (++index);
				}
			}
		}
		
		try {
			SignatureField field = page.addSignatureField(strFieldName, boundingRect);
			
			// Remove this drawing view
			ViewGroup parent = (ViewGroup)getParent();
			// The tool view is removed and the tool cleared only after the field was added. If
			// addSignatureField throws, the tool stays on the page.
			parent.removeView(this);
			
			NotesViewer viewer = ((NotesViewer)getViewer());
			viewer.clearDrawingTool();
			
			// Callback to the viewer to select this new widget annotation
			Annotation widget = field.getWidgets().get(0);
			AnnotComponent component = m_PageView.getViewer().selectAnnotation(widget, page.getPageIndex());
			if (component != null)
				component.singleTap(null);
			
			// Callback to the PageView to add this annotation to its annotation list
			m_PageView.annotAdded(field.getWidgets().get(0));
		} catch (PDFException e) {
			// No widget was added.
			StringUtils.showError((Activity) getContext(), e);
		}
	}

	@Override
	public boolean supportsFillColor() {
		return false;
	}
}
