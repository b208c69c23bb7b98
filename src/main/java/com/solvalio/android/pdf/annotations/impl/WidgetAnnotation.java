package com.solvalio.android.pdf.annotations.impl;

import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.Dictionary;

/**
 * The widget of a form field on a page, shown with the appearance the field gives it.
 */
public class WidgetAnnotation extends Annotation2 {
	private final FormField field;

	public WidgetAnnotation(Dictionary dict, FormField field) {
		super(dict);
		this.field = field;
	}

	public FormField getField() {
		return field;
	}
}
