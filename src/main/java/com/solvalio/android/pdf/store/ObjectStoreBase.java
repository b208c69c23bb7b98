package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;

import java.util.HashMap;

/**
 * The objects of a document, by object number, with its trailer. References resolve through it.
 */
public class ObjectStoreBase {
	protected Dictionary trailer;
	protected HashMap<Integer, PDFObject> objects = new HashMap<Integer, PDFObject>();
	protected int nextObjectNumber = 1;
	protected boolean modified;

	protected ObjectStoreBase() {
		trailer = new Dictionary();
		trailer.adopt(this);
	}

	public Dictionary getTrailer() {
		return trailer;
	}

	/**
	 * Stores the object indirectly under a new number and returns its reference. An object this
	 * store already holds keeps its reference.
	 */
	public ReferenceObject addObject(PDFObject obj) {
		ReferenceObject ref = obj.getReference();
		if (ref != null && objects.get(ref.getObjectNumber()) == obj)
			return ref;
		ref = new ReferenceObject(this, nextObjectNumber++, 0);
		obj.setReference(ref);
		objects.put(ref.getObjectNumber(), obj);
		modified = true;
		return ref;
	}

	/**
	 * Returns the object stored under the numbers, or null.
	 */
	public PDFObject getObject(int objectNumber, int generation) throws PDFException {
		PDFObject obj = objects.get(objectNumber);
		return obj != null && obj.getReference().getGeneration() == generation ? obj : null;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
