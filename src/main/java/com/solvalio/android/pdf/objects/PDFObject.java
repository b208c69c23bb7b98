/*
 * Defines the state and helpers shared by every PDF value: the store that holds it and, for an
 * indirect object, its own reference. Containers call adopt, changed and indirectReference when
 * values are added, and writeValue, copyValue and remap when walking their contents. As a result,
 * an indirect value inside a container is always written, copied or remapped as its reference
 * rather than inlined. toString renders any value through write with no target store.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The base of the PDF object model. An object knows the store that holds it (directly, or inside
 * a container that the store holds) and, when it is stored indirectly, its own reference.
 */
public abstract class PDFObject {
	protected ObjectStoreBase store;
	protected ReferenceObject reference;

	/**
	 * Returns this object's own indirect reference, or null when it is a direct object.
	 */
	public ReferenceObject getReference() {
		return reference;
	}

	/**
	 * Makes this object the indirect object of the reference, held by the reference's store.
	 */
	public void setReference(ReferenceObject ref) {
		reference = ref;
		// The reference's store becomes this object's store unless it already has one.
		adopt(ref.store);
	}

	/**
	 * Gives this object, and the direct objects inside it, the store that now holds it, unless
	 * it already has one.
	 */
	public void adopt(ObjectStoreBase owner) {
		// The first store wins; containers override this to pass the store down to their direct
		// contents.
		if (store == null)
			store = owner;
	}

	/**
	 * The reference under which a value is stored indirectly inside this object: the value's own
	 * reference when it has one, else a new one in this object's store.
	 */
	protected ReferenceObject indirectReference(PDFObject value) throws PDFException {
		ReferenceObject ref = value.getReference();
		if (ref == null) {
			if (store == null)
				throw new PDFException("The object does not belong to a document."); //$NON-NLS-1$
			// A value with no reference is registered in this object's store, which supplies the
			// new reference.
			ref = store.addObject(value);
		}
		return ref;
	}

	/**
	 * Marks the store that holds this object as modified.
	 */
	protected void changed() {
		if (store != null)
			store.setModified(true);
	}

	/**
	 * The store that holds this object, or null.
	 */
	public ObjectStoreBase getStore() {
		return store;
	}

	/**
	 * True only for a keyword equal to the given one.
	 */
	public boolean isKeyword(String keyword) {
		return false;
	}

	/**
	 * True only for a name equal to the given one, ignoring case.
	 */
	public boolean isName(String name) {
		return false;
	}

	/**
	 * The name of a name object; null for other objects.
	 */
	public String getName() {
		return null;
	}

	/**
	 * The value of a number; 0 for other objects.
	 */
	public double toDouble() {
		return 0;
	}

	/**
	 * A deep copy with no reference of its own. References inside it are kept as they are.
	 */
	public abstract PDFObject copy();

	/**
	 * Replaces the references inside this object that are keys of the map by their values.
	 */
	public void remapReferences(Hashtable map) {
	}

	/**
	 * Writes this object in PDF syntax. target is the store being written, or null; num and gen
	 * are the numbers of the indirect object being written.
	 */
	public abstract void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException;

	/**
	 * The data of a string or stream of the indirect object num, gen, encrypted as the target
	 * store writes it.
	 */
	protected static byte[] encrypted(ObjectStoreBase target, byte[] data, int num, int gen) throws IOException {
		try {
			// write may throw only IOException, so a PDFException is rethrown carrying just its
			// message.
			return target.encrypt(data, num, gen);
		} catch (PDFException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Writes a value inside a container: an object with its own reference is written as that
	 * reference.
	 */
	protected static void writeValue(PDFObject value, CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		// An indirect value is never written inline inside another object.
		if (value.reference != null)
			value.reference.write(out, target, num, gen);
		else
			value.write(out, target, num, gen);
	}

	/**
	 * Replaces a value inside a container when it is a reference that the map holds.
	 */
	protected static PDFObject remap(PDFObject value, Hashtable map) {
		// A reference, or a value that has its own reference, is replaced when the map holds it
		// and is otherwise left alone without looking inside it. Only direct containers are
		// walked.
		PDFObject ref = value instanceof ReferenceObject ? value : value.reference;
		if (ref != null && map.containsKey(ref))
			return (PDFObject) map.get(ref);
		if (ref == null)
			value.remapReferences(map);
		return value;
	}

	/**
	 * Copies a value inside a container: an object with its own reference is copied as that
	 * reference.
	 */
	protected static PDFObject copyValue(PDFObject value) {
		// Indirect values are shared by reference, so a deep copy stops at indirect boundaries.
		return value.reference != null ? value.reference : value.copy();
	}

	/**
	 * The object in PDF syntax.
	 */
	@Override
	public String toString() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Written with no target and the numbers 0 and 0, then read back one character per
			// byte.
			write(new CountingOutput(bytes), null, 0, 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
