/*
 * Creates and edits signature fields, whose widgets are built as signature annotations through the
 * widget factory override. create assembles a merged field-and-widget dictionary with no Kids, so
 * the constructor turns that dictionary into the field's only widget. Both create and setSignature
 * rely on that widget sitting at index 0.
 */
package com.solvalio.android.pdf.form.impl;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StringObject;

/**
 * A signature field (FT Sig), whose widgets are signature annotations.
 */
public class SignatureFieldImpl extends FormField2 implements SignatureField {
	public SignatureFieldImpl(AcroForm2 form, Dictionary dict, String name) throws PDFException {
		super(form, dict, name);
	}

	@Override
	protected WidgetAnnotation widget(Dictionary widget) {
		return new SignatureAnnotation(widget, this);
	}

	/**
	 * A new signature field of the name with one widget at the rectangle (display coordinates of
	 * a page whose top lies at topOffset), rotated with the page. parent is its parent field, or
	 * null.
	 */
	public static SignatureFieldImpl create(AcroForm2 form, Dictionary parent, String name, RectF rect, float topOffset, int rotation)
			throws PDFException {
		Dictionary dict = new Dictionary();
		dict.set("FT", new NameObject("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.set("T", new StringObject(name)); //$NON-NLS-1$
		dict.set("Type", new NameObject("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.set("Subtype", new NameObject("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		// Annotation flag 4 is the Print flag.
		dict.set("F", new IntegerNumber(4)); //$NON-NLS-1$
		// Flips display y, which grows down from topOffset, into page y, which grows up: with
		// topOffset 792, a rect from top 100 to bottom 150 gives a page rectangle from y 642 to
		// 692.
		dict.set("Rect", RectConverter.toArray(rect.left, topOffset - rect.bottom, rect.right, topOffset - rect.top)); //$NON-NLS-1$
		Dictionary mk = new Dictionary();
		mk.set("R", new IntegerNumber(rotation)); //$NON-NLS-1$
		dict.set("MK", mk); //$NON-NLS-1$
		if (parent != null)
			dict.set("Parent", parent); //$NON-NLS-1$
		SignatureFieldImpl field = new SignatureFieldImpl(form, dict, name);
		// Hands the same page top to the widget that the constructor built from dict.
		field.getWidgets().get(0).setTopOffset(topOffset);
		return field;
	}

	public String getFieldName() {
		return getName();
	}

	/**
	 * Joins the field to its signature dictionary (V) and its widget to the appearance of the
	 * signature, when there is one.
	 */
	public void setSignature(ReferenceObject signature, ReferenceObject appearance) {
		// Replaces any earlier V. A null appearance leaves the widget's AP as it was, and an
		// appearance is set only on the first widget.
		dict.set("V", signature); //$NON-NLS-1$
		if (appearance != null) {
			Dictionary ap = new Dictionary();
			ap.set("N", appearance); //$NON-NLS-1$
			getWidgets().get(0).getDictionary().set("AP", ap); //$NON-NLS-1$
		}
	}
}
