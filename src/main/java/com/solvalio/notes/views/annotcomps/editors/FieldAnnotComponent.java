package com.solvalio.notes.views.annotcomps.editors;

import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.notes.dialogs.signature.SignatureFieldDialog;
import com.solvalio.viewer.views.PDFPageView;

public class FieldAnnotComponent extends EditorAnnotComponent{
	public FieldAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
	
	@Override
	protected void showEditor(){
		// The annotation must be a WidgetAnnotation whose field is a SignatureField, or these casts throw.
		new SignatureFieldDialog(getContext(), (SignatureField)((WidgetAnnotation) m_Annot).getField()).show();
	}
}
