/*
 * Models one form field: it keeps the field dictionary, its fully qualified name and the widget
 * annotations it builds once, in the constructor. The widget factory method is called from that
 * constructor, so a subclass chooses the annotation type before its own constructor body runs.
 * Entry lookups walk the Parent chain, so flags and values set on an ancestor field apply here,
 * and isRequired and isEmpty both build on that walk.
 */
package com.solvalio.android.pdf.form.impl;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StringObject;

import java.util.Vector;

/**
 * A terminal field of a form: its dictionary, fully qualified name and widgets (its own
 * dictionary when field and widget are merged, else its Kids).
 */
public class FormField2 implements FormField {
	protected final AcroForm2 form;
	protected final Dictionary dict;
	private final String name;
	private final Vector<WidgetAnnotation> widgets = new Vector<WidgetAnnotation>();

	/**
	 * Without Kids the dictionary itself is the single widget. With Kids, every dictionary element
	 * becomes a widget and other elements are skipped, so an empty Kids array leaves no widgets at
	 * all.
	 */
	public FormField2(AcroForm2 form, Dictionary dict, String name) throws PDFException {
		this.form = form;
		this.dict = dict;
		this.name = name;
		ArrayObject kids = (ArrayObject) dict.get("Kids"); //$NON-NLS-1$
		if (kids == null)
			widgets.add(widget(dict));
		for (int i = 0; kids != null && i < kids.size(); i++)
			if (kids.get(i) instanceof Dictionary)
				widgets.add(widget((Dictionary) kids.get(i)));
	}

	/**
	 * Runs during construction, before a subclass constructor body, so an override must not read
	 * subclass fields.
	 */
	protected WidgetAnnotation widget(Dictionary widget) {
		return new WidgetAnnotation(widget, this);
	}

	public AcroForm2 getForm() {
		return form;
	}

	public Dictionary getDictionary() {
		return dict;
	}

	public String getName() {
		return name;
	}

	/**
	 * The widget of the field whose dictionary has the numbers, or null.
	 */
	public static WidgetAnnotation findWidget(FormField2 field, int objectNumber, int generation) {
		// Matches by the widget dictionary's own object and generation numbers, so a widget
		// without a reference never matches.
		for (WidgetAnnotation widget : field.widgets) {
			ReferenceObject ref = widget.getDictionary().getReference();
			if (ref != null && ref.getObjectNumber() == objectNumber && ref.getGeneration() == generation)
				return widget;
		}
		return null;
	}

	public Vector<WidgetAnnotation> getWidgets() {
		return widgets;
	}

	/**
	 * An entry of the field, inherited from its parents when it has none.
	 */
	protected PDFObject inherited(String key) throws PDFException {
		return inherited(dict, key);
	}

	/**
	 * An entry of a field or widget dictionary, inherited from its parents when it has none.
	 */
	public static PDFObject inherited(Dictionary node, String key) throws PDFException {
		for (; node != null; node = (Dictionary) node.get("Parent")) //$NON-NLS-1$
			if (node.containsKey(key))
				return node.get(key);
		return null;
	}

	public boolean isRequired() {
		try {
			return (Hashes.toInt(inherited("Ff")) & 2) != 0; //$NON-NLS-1$
		} catch (PDFException e) {
			return false;
		}
	}

	public boolean isEmpty() {
		try {
			PDFObject value = inherited("V"); //$NON-NLS-1$
			// Only a missing V or a zero-length string counts as empty, and a failed lookup is
			// also treated as empty.
			return value == null || (value instanceof StringObject && ((StringObject) value).getBytes().length == 0);
		} catch (PDFException e) {
			return true;
		}
	}
}
