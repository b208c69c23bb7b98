/*
 * An immutable record of one optional content group: the reference to its dictionary, its name and
 * whether it is shown by default, offered through the Layer interface.
 */
package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;

/**
 * An optional content group (OCG) of a document, a layer.
 */
public class OptionalContentGroup implements Layer {
	private final ReferenceObject reference;
	private final String name;
	/**
	 * This is an int flag, not a boolean. Only exactly 0 hides the group.
	 */
	private final int visible;

	/**
	 * visible: 0 when the default configuration turns the group off.
	 */
	public OptionalContentGroup(ReferenceObject reference, String name, int visible) {
		this.reference = reference;
		this.name = name;
		this.visible = visible;
	}

	/**
	 * The reference of the group's dictionary.
	 */
	public PDFObject getReference() {
		return reference;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible != 0;
	}
}
