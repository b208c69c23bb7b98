/*
 * Refers to a dictionary directly and reads its numbers from the dictionary's own reference on
 * each call, so it reports 0 and 0 until the dictionary is stored. getObject returns the
 * dictionary without any lookup.
 */
package com.solvalio.android.pdf.objects;

/**
 * A reference to a dictionary that may not be stored yet, such as the copy of a page while it is
 * being imported. Once the dictionary has its own reference, this refers by its numbers.
 */
public class ObjectRef extends ReferenceObject {
	private final Dictionary target;

	public ObjectRef(Dictionary target) {
		super(null, 0, 0);
		this.target = target;
	}

	@Override
	public int getObjectNumber() {
		return target.getReference() == null ? 0 : target.getReference().getObjectNumber();
	}

	@Override
	public int getGeneration() {
		return target.getReference() == null ? 0 : target.getReference().getGeneration();
	}

	@Override
	public PDFObject getObject() {
		return target;
	}
}
