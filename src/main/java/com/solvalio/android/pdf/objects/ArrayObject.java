/*
 * Holds an ordered list of PDF values and keeps them tied to the store that owns the array:
 * inserted values adopt the array's store, and each change marks that store modified. Reads
 * resolve references unless getRaw is used. Writing and copying treat an element that has its own
 * reference as that reference.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A PDF array.
 */
public class ArrayObject extends PDFObject {
	private final ArrayList<PDFObject> items = new ArrayList<PDFObject>();

	public ArrayObject() {
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns the element, with a reference resolved.
	 */
	public PDFObject get(int index) throws PDFException {
		PDFObject value = items.get(index);
		return value instanceof ReferenceObject ? ((ReferenceObject) value).getObject() : value;
	}

	/**
	 * Returns the element as stored, without resolving a reference.
	 */
	public PDFObject getRaw(int index) {
		return items.get(index);
	}

	public void add(PDFObject value) {
		add(items.size(), value);
	}

	/**
	 * Inserts the value at index.
	 */
	public void add(int index, PDFObject value) {
		// Insertion adopts only when the array already has a store; otherwise the values get one
		// when the array itself is adopted.
		items.add(index, value);
		if (store != null)
			value.adopt(store);
		changed();
	}

	/**
	 * Adds the value indirectly: its own reference when it has one, else a new one in this
	 * array's store.
	 */
	public ReferenceObject addIndirect(PDFObject value) throws PDFException {
		ReferenceObject ref = indirectReference(value);
		add(ref);
		return ref;
	}

	public void removeAt(int index) {
		items.remove(index);
		changed();
	}

	@Override
	public void adopt(ObjectStoreBase owner) {
		// Only the first owner is taken, and only then is it passed down, so adopting again never
		// moves elements.
		if (store == null) {
			store = owner;
			for (PDFObject value : items)
				value.adopt(owner);
		}
	}

	@Override
	public PDFObject copy() {
		ArrayObject copy = new ArrayObject();
		// The copy gets its elements directly, without a store or a modified mark.
		for (PDFObject value : items)
			copy.items.add(copyValue(value));
		return copy;
	}

	@Override
	public void remapReferences(Hashtable map) {
		for (int i = 0; i < items.size(); i++)
			items.set(i, remap(items.get(i), map));
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				out.write(' ');
			writeValue(items.get(i), out, target, num, gen);
		}
		out.write(']');
	}
}
