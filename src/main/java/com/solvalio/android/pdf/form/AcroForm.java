/*
 * The interface a document's form implements to hand out its signature fields.
 */
package com.solvalio.android.pdf.form;

import java.util.Vector;

/**
 * The interactive form of a document.
 */
public interface AcroForm {
	public Vector<SignatureField> getSignatureFields();
}
