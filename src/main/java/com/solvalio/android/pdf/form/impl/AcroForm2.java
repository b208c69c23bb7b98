/*
 * Holds the form dictionary and a list of its terminal fields, loaded once by walking the Fields
 * tree. Nodes whose kids are fields are descended into, carrying a dotted name. A terminal node
 * becomes a SignatureFieldImpl when its FT, found on it or an ancestor, is Sig, and a FormField2
 * otherwise. Later calls keep the Fields array and the list in step: createField and addField add
 * to both, and listFields adds to Fields any loaded field it lacks. The raw content for signature
 * checks is set separately.
 */
package com.solvalio.android.pdf.form.impl;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdf.store.PDFContentWrapper;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.rendering.LayerContext;

import java.util.Vector;

/**
 * The interactive form of a document: its dictionary (Fields, SigFlags) and its terminal fields.
 */
public class AcroForm2 implements AcroForm {
	private final Dictionary dict;
	/**
	 * The terminal fields in load order, followed by those that createField and addField added, in
	 * that order.
	 */
	private final Vector<FormField2> fields = new Vector<FormField2>();
	private PDFContentWrapper content;

	/**
	 * A new, empty form.
	 */
	public AcroForm2(PDFDocument document) {
		dict = new Dictionary();
		// A new form starts with an empty Fields array, so getFieldArray finds an array for it.
		dict.set("Fields", new ArrayObject()); //$NON-NLS-1$
	}

	/**
	 * The form of an AcroForm dictionary, with the fields of its tree.
	 */
	public AcroForm2(PDFDocument document, ObjectStoreBase store, Dictionary dict, LayerContext layers, Destinations destinations) throws PDFException {
		this.dict = dict;
		ArrayObject kids = getFieldArray();
		// A form with no Fields array loads no fields.
		for (int i = 0; kids != null && i < kids.size(); i++)
			if (kids.get(i) instanceof Dictionary)
				load((Dictionary) kids.get(i), null);
	}

	private void load(Dictionary node, String parentName) throws PDFException {
		PDFObject partial = node.get("T"); //$NON-NLS-1$
		String name = partial instanceof StringObject ? ((StringObject) partial).getStringValue() : null;
		// Partial names join with dots: a node named city under address is address.city; a node
		// without T takes its parent's name unchanged.
		if (parentName != null)
			name = name == null ? parentName : parentName + "." + name; //$NON-NLS-1$
		ArrayObject kids = (ArrayObject) node.get("Kids"); //$NON-NLS-1$
		boolean terminal = kids == null;
		// A node is terminal when it has no Kids or when one of its kids is a dictionary without
		// T, so the kids are its widgets; the loop stops at the first such kid.
		for (int i = 0; !terminal && i < kids.size(); i++)
			terminal = kids.get(i) instanceof Dictionary && !((Dictionary) kids.get(i)).containsKey("T"); //$NON-NLS-1$
		if (!terminal) {
			for (int i = 0; i < kids.size(); i++)
				if (kids.get(i) instanceof Dictionary)
					load((Dictionary) kids.get(i), name);
			return;
		}
		PDFObject type = null;
		// FT may be inherited, so the Parent chain is followed until one is found.
		for (Dictionary n = node; n != null && type == null; n = (Dictionary) n.get("Parent")) //$NON-NLS-1$
			type = n.get("FT"); //$NON-NLS-1$
		fields.add(type != null && type.isName("Sig") ? new SignatureFieldImpl(this, node, name) : new FormField2(this, node, name)); //$NON-NLS-1$
	}

	/**
	 * Whether the form has a signed signature field, whose signature is to be verified.
	 */
	public boolean hasSignedFields() {
		// Only signature fields with a value count; unsigned ones are skipped.
		for (FormField2 field : fields)
			if (field instanceof SignatureFieldImpl && !field.isEmpty())
				return true;
		return false;
	}

	/**
	 * The document's raw content, which the signatures are verified against.
	 */
	public void setContent(PDFContentWrapper content) {
		this.content = content;
	}

	/**
	 * The raw content the signatures are verified against, or null.
	 */
	public PDFContentWrapper getContent() {
		return content;
	}

	/**
	 * Before a write: every field is listed in Fields.
	 */
	public void listFields() throws PDFException {
		ArrayObject array = getFieldArray();
		for (FormField2 field : fields) {
			boolean listed = false;
			// Comparison is by identity with ==. Within the scan, a field whose dictionary has a
			// Parent counts as listed, since it is reached through its parent.
			for (int i = 0; i < array.size() && !listed; i++)
				listed = array.get(i) == field.getDictionary() || field.getDictionary().containsKey("Parent"); //$NON-NLS-1$
			if (!listed)
				array.addIndirect(field.getDictionary());
		}
	}

	/**
	 * The form's dictionary.
	 */
	public PDFObject getDictionary() {
		return dict;
	}

	/**
	 * The signature flags (SigFlags).
	 */
	public int getSigFlags() throws PDFException {
		// With no SigFlags entry the flags are 0.
		return Hashes.toInt(dict.get("SigFlags")); //$NON-NLS-1$
	}

	public void setSigFlags(int flags) {
		dict.set("SigFlags", new IntegerNumber(flags)); //$NON-NLS-1$
	}

	/**
	 * The terminal fields.
	 */
	public Vector getFields() {
		// The live list, not a copy; changes to it change the form's fields.
		return fields;
	}

	public ArrayObject getFieldArray() throws PDFException {
		return (ArrayObject) dict.get("Fields"); //$NON-NLS-1$
	}

	/**
	 * The field of a widget that the form does not list yet: the widget's parent, or the widget
	 * itself when field and widget are merged. It is added to the fields.
	 */
	public FormField2 createField(ArrayObject array, ReferenceObject widgetRef, LayerContext layers, Destinations destinations) throws PDFException {
		Dictionary widget = (Dictionary) widgetRef.getObject();
		// Returns null, adding nothing, when the reference resolves to nothing.
		if (widget == null)
			return null;
		// The field node is the widget itself when it has its own name or no parent, and otherwise
		// the widget's parent. Unlike load, FT is read from that node only.
		Dictionary node = widget.containsKey("T") || !widget.containsKey("Parent") ? widget : (Dictionary) widget.get("Parent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PDFObject partial = node.get("T"); //$NON-NLS-1$
		String name = partial instanceof StringObject ? ((StringObject) partial).getStringValue() : null;
		PDFObject type = node.get("FT"); //$NON-NLS-1$
		FormField2 field = type != null && type.isName("Sig") ? new SignatureFieldImpl(this, node, name) : new FormField2(this, node, name); //$NON-NLS-1$
		// Only a node with no Parent is added to the given array; a child field is reached through
		// its parent.
		if (!node.containsKey("Parent")) //$NON-NLS-1$
			array.addIndirect(node);
		fields.add(field);
		return field;
	}

	/**
	 * Lists a new signature field in the form.
	 */
	public void addField(ObjectStoreBase store, ReferenceObject acroFormRef, SignatureFieldImpl field) throws PDFException {
		// The field's dictionary is added to the store and what addObject returns is listed in
		// Fields; the field also joins the loaded list, so getSignatureFields finds it.
		getFieldArray().add(store.addObject(field.getDictionary()));
		fields.add(field);
	}

	public Vector<SignatureField> getSignatureFields() {
		// A new Vector on each call, in the order of the fields list.
		Vector<SignatureField> signatures = new Vector<SignatureField>();
		for (FormField2 field : fields)
			if (field instanceof SignatureField)
				signatures.add((SignatureField) field);
		return signatures;
	}
}
