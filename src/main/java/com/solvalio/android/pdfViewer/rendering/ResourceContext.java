/*
 * Resolves resource names through a chain of resource dictionaries, nearest first, and adds
 * indirect fonts, graphics states and XObjects to a page under fresh names. When a page is copied,
 * the collect methods run on one set of resources and fill a table keyed by a hash of each
 * resource's text. The map methods then run on another set with that same table, so rt maps each
 * matching reference to the recorded one. copyInherited is static and needs the page dictionary to
 * still have its Parent.
 */
package com.solvalio.android.pdfViewer.rendering;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The resources of a page or form, with the resources it inherits (parent). It names the fonts,
 * graphics states and XObjects that new content uses, and it builds the tables that let a copied
 * page share the equal fonts, graphics states and XObjects of the document it is copied into.
 */
public class ResourceContext {
	/**
	 * The attributes a page inherits from the nodes of the page tree.
	 */
	private static final String[] INHERITED = { "Resources", "MediaBox", "CropBox", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Categories whose entries are compared by content. Fonts and graphics states share one table;
	 * XObjects use their own.
	 */
	private static final String[] DICTIONARIES = { "Font", "ExtGState" }; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] STREAMS = { "XObject" }; //$NON-NLS-1$
	/**
	 * Matches indirect reference text such as 12 0 R. A resource whose text contains one is left
	 * out of content matching.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\d+ \\d+ R"); //$NON-NLS-1$

	private final ResourceContext parent;
	/**
	 * Replaced by add when this context has no resources of its own.
	 */
	private Dictionary resources;

	public ResourceContext(ResourceContext parent, Dictionary resources) {
		this.parent = parent;
		this.resources = resources;
	}

	/**
	 * Copies the attributes a page inherits from its ancestors into the page dictionary, which
	 * must still have its Parent.
	 */
	public static void copyInherited(Dictionary pageDict) throws PDFException {
		for (String key : INHERITED) {
			PDFObject node = pageDict.get("Parent"); //$NON-NLS-1$
			// Walks up the page tree until the page has the key, so the nearest ancestor's value
			// wins. A key that no ancestor has stays absent.
			for (; !pageDict.containsKey(key) && node instanceof Dictionary; node = ((Dictionary) node).get("Parent")) { //$NON-NLS-1$
				PDFObject value = ((Dictionary) node).getReference(key);
				// Indirect values are shared as they are. Direct ones are copied so the page does
				// not share the ancestor's object.
				if (value != null)
					pageDict.set(key, value instanceof ReferenceObject || value.getReference() != null ? value : value.copy());
			}
		}
	}

	/**
	 * The named resource of the category (Font, XObject, ExtGState, ColorSpace, Pattern, Shading,
	 * Properties), here or inherited, or null.
	 */
	public PDFObject getResource(String category, String name) throws PDFException {
		// Own resources shadow inherited ones: the first context that holds the name answers.
		for (ResourceContext context = this; context != null; context = context.parent) {
			PDFObject names = context.resources == null ? null : context.resources.get(category);
			PDFObject value = names instanceof Dictionary ? ((Dictionary) names).get(name) : null;
			if (value != null)
				return value;
		}
		return null;
	}

	public String addFont(Dictionary pageDict, ReferenceObject font) throws PDFException {
		return add(pageDict, "Font", "F", font); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addExtGState(Dictionary pageDict, ReferenceObject state) throws PDFException {
		return add(pageDict, "ExtGState", "GS", state); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addXObject(Dictionary pageDict, ReferenceObject xobject) throws PDFException {
		return add(pageDict, "XObject", "Im", xobject); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Names the resource in the page's resources: the name it already has there, else the first
	 * free one of prefix and a number. A page without resources of its own starts from a copy of
	 * the ones it inherits.
	 */
	private String add(Dictionary pageDict, String category, String prefix, ReferenceObject ref) throws PDFException {
		if (resources == null) {
			// Starts from a copy of the parent's resources, so the page keeps what it inherited
			// once it has a dictionary of its own.
			resources = parent != null && parent.resources != null ? (Dictionary) parent.resources.copy() : new Dictionary();
			pageDict.set("Resources", resources); //$NON-NLS-1$
		}
		Dictionary names = (Dictionary) resources.get(category);
		if (names == null) {
			names = new Dictionary();
			resources.set(category, names);
		}
		// Tries prefix1, prefix2 and so on, stopping at the first free name or at the name that
		// already holds ref. With F1 taken by another font and F2 free, the font becomes F2. A ref
		// stored only beyond a free name gets that free name as a second one.
		for (int n = 1;; n++) {
			PDFObject present = names.getReference(prefix + n);
			if (present == null)
				names.set(prefix + n, ref);
			if (present == null || ref.equals(present))
				return prefix + n;
		}
	}

	/**
	 * Records the fonts and graphics states of these resources in map, by their content.
	 */
	public void collectFontsAndStates(Hashtable map) throws PDFException {
		collect(DICTIONARIES, map, null, null);
	}

	/**
	 * Records the XObjects of these resources in table, by their content.
	 */
	public void collectXObjects(Hashtable table) throws PDFException {
		collect(STREAMS, table, null, null);
	}

	/**
	 * Maps in rt the fonts and graphics states of these resources that equal one of map to it.
	 */
	public void mapFontsAndStates(Hashtable map, Hashtable rt) throws PDFException {
		collect(DICTIONARIES, null, map, rt);
	}

	/**
	 * Maps in rt the XObjects of these resources that equal one of table to it.
	 */
	public void mapXObjects(Hashtable table, Hashtable rt) throws PDFException {
		collect(STREAMS, null, table, rt);
	}

	/**
	 * Goes over the indirect resources of the categories, here and inherited, that hold no
	 * references: each goes into keys by its content, or, when known by that content, into rt.
	 */
	private void collect(String[] categories, Hashtable keys, Hashtable known, Hashtable rt) throws PDFException {
		// Visits own resources first, then inherited ones. In record mode, a later resource with
		// equal content replaces the earlier one in keys.
		for (ResourceContext context = this; context != null; context = context.parent) {
			for (String category : categories) {
				PDFObject names = context.resources == null ? null : context.resources.get(category);
				if (!(names instanceof Dictionary))
					continue;
				for (String name : ((Dictionary) names).keySet()) {
					PDFObject ref = ((Dictionary) names).getReference(name);
					// Only indirect entries take part; direct values are skipped.
					PDFObject value = ref instanceof ReferenceObject ? ((ReferenceObject) ref).getObject() : null;
					String text = value == null ? null : value.toString();
					if (text == null || REFERENCE.matcher(text).find())
						continue;
					// Equal text gives an equal hash, so two separately stored resources with the
					// same content match.
					String key = Hashes.hash(text);
					// Exactly one of keys and known is given: either record the reference, or map
					// it to the reference recorded earlier.
					if (keys != null)
						keys.put(key, ref);
					else if (known.containsKey(key))
						rt.put(ref, known.get(key));
				}
			}
		}
	}
}
