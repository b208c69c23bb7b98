/*
 * Edits a document catalog in place, removing two entries tied to its interactive form, so that
 * they no longer apply once the fields have been drawn into page content.
 */
package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.objects.Dictionary;

/**
 * Clears what a document keeps for its form fields once they are flattened into page content.
 */
public class FieldFlattener {
	/**
	 * Removes the catalog entries that belong to the removed form: the signature permissions
	 * (Perms) and the XFA rendering request (NeedsRendering).
	 */
	public static void removeFormEntries(Dictionary catalog) {
		catalog.remove("Perms"); //$NON-NLS-1$
		catalog.remove("NeedsRendering"); //$NON-NLS-1$
	}
}
