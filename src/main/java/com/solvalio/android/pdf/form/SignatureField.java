/*
 * The interface for a signature field: its name and the widget annotations that show it.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;

import java.util.List;

/**
 * A signature field: where a document is signed.
 */
public interface SignatureField {
	public String getFieldName();

	public List<WidgetAnnotation> getWidgets();
}
