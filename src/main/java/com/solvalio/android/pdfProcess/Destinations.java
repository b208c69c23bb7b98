/*
 * Resolves destinations to pages and keeps them consistent when pages are deleted or documents are
 * merged. Named destinations live in two places: name keys go in the catalog's Dests dictionary
 * and strings go in the Names tree's Dests. Every lookup and edit covers both places.
 * NameTree.removeIf serves both for walking a tree (a callback that always returns false) and for
 * deleting entries that lead to a page.
 */
package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfViewer.document.NameTree;
import com.solvalio.android.pdfViewer.navigation.ResolvedDest;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * The destinations of a document: explicit ones ([page view...]) and named ones, from the
 * catalog's Dests dictionary (by name) and its Names tree (by string).
 */
public class Destinations {
	private final Dictionary catalog;
	private final PDFDocument document;

	public Destinations(Dictionary catalog, PDFDocument document) {
		this.catalog = catalog;
		this.document = document;
	}

	/**
	 * The page and destination array of an explicit or named destination, or null.
	 */
	public ResolvedDest resolveDest(PDFObject dest) throws PDFException {
		// Strings are looked up in the Names tree, and name objects in the Dests dictionary. The
		// named entry is resolved first so that the unwrapping below applies to it too.
		if (dest instanceof StringObject || (dest != null && dest.getName() != null))
			dest = named(catalog, dest instanceof StringObject ? ((StringObject) dest).getStringValue() : dest.getName(), dest instanceof StringObject);
		// A destination may be a dictionary holding its array under D.
		if (dest instanceof Dictionary)
			dest = ((Dictionary) dest).get("D"); //$NON-NLS-1$
		// A non-array or an empty array leaves target null, so the page scan is skipped and null
		// is returned.
		PDFObject target = dest instanceof ArrayObject && ((ArrayObject) dest).size() > 0 ? ((ArrayObject) dest).get(0) : null;
		for (int i = 0; target != null && i < document.getPageCount(); i++) {
			// Pages are matched by identity, scanning them in order. A target that is not the very
			// dictionary getPageDict returns never matches.
			if (document.getPage(i).getPageDict() == target)
				return new ResolvedDest(document.getPage(i), (ArrayObject) dest);
		}
		return null;
	}

	/**
	 * The named destination: a name from the Dests dictionary, a string from the Names tree.
	 */
	private static PDFObject named(Dictionary catalog, String name, boolean string) throws PDFException {
		if (!string) {
			Dictionary dests = (Dictionary) catalog.get("Dests"); //$NON-NLS-1$
			return dests == null ? null : dests.get(name);
		}
		Dictionary tree = tree(catalog);
		// The one-element array lets the callback record its result, since a lambda cannot assign
		// to a local variable.
		PDFObject[] found = new PDFObject[1];
		if (tree != null)
			NameTree.removeIf(tree, (n, value) -> {
				if (n.equals(name))
					found[0] = value;
				// The callback always returns false, so nothing is removed and every entry is
				// visited. If a name occurs more than once, the last one visited wins.
				return false;
			});
		return found[0];
	}

	private static Dictionary tree(Dictionary catalog) throws PDFException {
		Dictionary names = (Dictionary) catalog.get("Names"); //$NON-NLS-1$
		return names == null ? null : (Dictionary) names.get("Dests"); //$NON-NLS-1$
	}

	/**
	 * Whether an explicit destination, or the D of one, leads to one of the pages.
	 */
	private static boolean leadsTo(PDFObject dest, HashSet pages) throws PDFException {
		if (dest instanceof Dictionary)
			dest = ((Dictionary) dest).get("D"); //$NON-NLS-1$
		// The page test relies on the set's equals and hashCode for the array's first element.
		return dest instanceof ArrayObject && ((ArrayObject) dest).size() > 0 && pages.contains(((ArrayObject) dest).get(0));
	}

	/**
	 * Removes the annotation's destination under key when it leads to one of the pages.
	 */
	public static void prunePageDests(Dictionary annot, String key, HashSet pages) throws PDFException {
		if (leadsTo(annot.get(key), pages))
			annot.remove(key);
	}

	/**
	 * Removes the destination of each go-to action of the chain that leads to one of the pages.
	 */
	public static void prunePageActions(PDFObject action, HashSet pages) throws PDFException {
		// An action chain may hold one action or an array of them under Next. The recursion
		// follows both forms to their ends.
		if (action instanceof ArrayObject) {
			for (int i = 0; i < ((ArrayObject) action).size(); i++)
				prunePageActions(((ArrayObject) action).get(i), pages);
		} else if (action instanceof Dictionary) {
			prunePageDests((Dictionary) action, "D", pages); //$NON-NLS-1$
			prunePageActions(((Dictionary) action).get("Next"), pages); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the named destinations and the open action that lead to a page being deleted.
	 */
	public void removePageReferences(Dictionary catalog, Dictionary pageDict, Dictionary pagesRoot, int index) throws PDFException {
		// A one-element set lets the same leadsTo test serve for a single page.
		HashSet<Dictionary> page = new HashSet<Dictionary>();
		page.add(pageDict);
		Dictionary dests = (Dictionary) catalog.get("Dests"); //$NON-NLS-1$
		if (dests != null) {
			// The keys are copied to an array first, so removing entries does not disturb the
			// iteration.
			for (String name : dests.keySet().toArray(new String[0])) {
				if (leadsTo(dests.get(name), page))
					dests.remove(name);
			}
		}
		Dictionary tree = tree(catalog);
		if (tree != null)
			NameTree.removeIf(tree, (name, dest) -> leadsTo(dest, page));
		// The open action is removed only when it is an explicit destination, or a dictionary
		// whose D leads to the deleted page.
		prunePageDests(catalog, "OpenAction", page); //$NON-NLS-1$
	}

	/**
	 * Adds the named destinations of src that dst lacks, their pages mapped through refMap.
	 */
	public static void mergeDestinations(Dictionary dst, Dictionary src, Hashtable refMap) throws PDFException {
		Dictionary from = (Dictionary) src.get("Dests"); //$NON-NLS-1$
		if (from != null) {
			Dictionary to = (Dictionary) dst.get("Dests"); //$NON-NLS-1$
			if (to == null) {
				to = new Dictionary();
				dst.set("Dests", to); //$NON-NLS-1$
			}
			for (String name : from.keySet()) {
				// Names that dst already has keep dst's value, and src's entry for them is
				// dropped.
				if (!to.containsKey(name))
					to.set(name, mapped(from.get(name), refMap));
			}
		}
		Dictionary tree = tree(src);
		if (tree != null) {
			Dictionary names = (Dictionary) dst.get("Names"); //$NON-NLS-1$
			if (names == null) {
				names = new Dictionary();
				dst.set("Names", names); //$NON-NLS-1$
			}
			Dictionary into = (Dictionary) names.get("Dests"); //$NON-NLS-1$
			if (into == null) {
				into = new Dictionary();
				names.set("Dests", into); //$NON-NLS-1$
			}
			// An effectively final copy is needed because the lambda captures it.
			Dictionary target = into;
			NameTree.removeIf(tree, (name, dest) -> {
				// Each source entry is looked up across dst's whole tree. Entries added earlier in
				// the walk are found, so when a name repeats in src, only its first value is kept.
				if (named(dst, name, true) == null)
					NameTree.put(target, name, mapped(dest, refMap));
				return false;
			});
		}
	}

	private static PDFObject mapped(PDFObject dest, Hashtable refMap) {
		// The references are remapped in what copy() returns, not in dest itself, so the entry in
		// src is left as it was.
		PDFObject copy = dest.copy();
		copy.remapReferences(refMap);
		return copy;
	}
}
