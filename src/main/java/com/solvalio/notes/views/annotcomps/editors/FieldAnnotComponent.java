package com.solvalio.notes.views.annotcomps.editors;

import com.solvalio.android.pdf.annotations.b.b_2;
import com.solvalio.android.pdf.annotations.b.o;
import com.solvalio.notes.dialogs.signature.SignatureFieldDialog;
import com.solvalio.viewer.views.PDFPageView;

public class FieldAnnotComponent extends EditorAnnotComponent{
	public FieldAnnotComponent(b_2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
	
	@Override
	protected void showEditor(){
		// The annotation must be an o whose field is a form b_2, or these casts throw.
		new SignatureFieldDialog(getContext(), (com.solvalio.android.pdf.form.b.b_2)((o) m_Annot).getField()).show();
	}
}
