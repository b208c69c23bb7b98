/*
 * Static helpers that edit a name tree in place. removeIf goes through a node's Names array and
 * then its Kids recursively; put descends to a leaf by the Limits of the kids. Names arrays hold
 * key-value pairs, with a string key at each even index followed by its value, and put keeps them
 * sorted by String.compareTo.
 */
package com.solvalio.android.pdfViewer.document;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;

/**
 * A name tree of a document (Names and Kids arrays, with Limits), such as the embedded files or
 * the named destinations.
 */
public final class NameTree {
	/**
	 * A test on a name and its value.
	 */
	public interface Test {
		boolean test(String name, PDFObject value) throws PDFException;
	}

	private NameTree() {
	}

	/**
	 * Goes over the names of the tree in order and removes those the test holds for. Returns
	 * whether one was removed.
	 */
	public static boolean removeIf(Dictionary node, Test test) throws PDFException {
		boolean removed = false;
		ArrayObject names = (ArrayObject) node.get("Names"); //$NON-NLS-1$
		// Stops before a trailing key that has no value, so the last entry of an odd-length array
		// is left untouched.
		for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
			PDFObject name = names.get(i);
			// Keys that are not strings are skipped, and the test never sees them.
			if (name instanceof StringObject && test.test(((StringObject) name).getStringValue(), names.get(i + 1))) {
				// The value is removed first so that index i still holds the key when it is
				// removed.
				names.removeAt(i + 1);
				names.removeAt(i);
				// Steps back so that the loop's i += 2 revisits the same index, which now holds
				// the next pair. Example: with pairs at 0, 2 and 4 and the pair at 2 removed, i
				// returns to 2 and sees what was at 4.
				i -= 2;
				removed = true;
			}
		}
		ArrayObject kids = (ArrayObject) node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids != null && i < kids.size(); i++) {
			if (kids.get(i) instanceof Dictionary)
				removed |= removeIf((Dictionary) kids.get(i), test);
		}
		return removed;
	}

	/**
	 * Adds a name in order, in the leaf whose range it falls in, widening the Limits on the way.
	 */
	public static void put(Dictionary node, String name, PDFObject value) throws PDFException {
		ArrayObject limits = (ArrayObject) node.get("Limits"); //$NON-NLS-1$
		if (limits != null && limits.size() == 2) {
			if (name.compareTo(((StringObject) limits.get(0)).getStringValue()) < 0) {
				limits.removeAt(0);
				limits.add(0, new StringObject(name));
			}
			if (name.compareTo(((StringObject) limits.get(1)).getStringValue()) > 0) {
				limits.removeAt(1);
				limits.add(new StringObject(name));
			}
		}
		ArrayObject kids = (ArrayObject) node.get("Kids"); //$NON-NLS-1$
		if (kids != null && kids.size() > 0) {
			int i = 0;
			// Takes the last kid whose lower limit is at or below the name; a name below every
			// kid's limits goes to the first kid. Every kid after the first needs a Limits array
			// with a string first entry for this chain of casts to hold.
			while (i + 1 < kids.size() && name.compareTo(((StringObject) ((ArrayObject) ((Dictionary) kids.get(i + 1)).get("Limits")).get(0)).getStringValue()) >= 0) //$NON-NLS-1$
				i++;
			put((Dictionary) kids.get(i), name, value);
			return;
		}
		ArrayObject names = (ArrayObject) node.get("Names"); //$NON-NLS-1$
		if (names == null) {
			names = new ArrayObject();
			node.set("Names", names); //$NON-NLS-1$
		}
		int i = 0;
		// Stops at the first key that is not below the name, so an existing equal key ends up
		// after the new pair, and both pairs are kept.
		while (i < names.size() && name.compareTo(((StringObject) names.get(i)).getStringValue()) > 0)
			i += 2;
		names.add(i, value);
		// Inserting the value and then the key at the same index leaves the key before its value.
		names.add(i, new StringObject(name));
	}
}
