/*
 * Walks a PDF page tree depth first, numbering pages in document order. Each page gets the
 * resources, media box, crop box and rotation it inherits, gathered by one immutable object per
 * intermediate node that falls back to its parent's values. The static editing methods locate a
 * page by counting through Count entries with find, splice it into or out of a Kids array, and
 * then correct the Count of that node and of every ancestor through count. Count entries must
 * therefore be accurate before any edit.
 */
package com.solvalio.android.pdfViewer.document;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

/**
 * The page tree: the attributes a page inherits from its ancestors (resources, media box, crop
 * box and rotation), a walk over the pages in order, and inserting and removing pages.
 */
public class PageGeometry {
	/**
	 * Visits the pages of a page tree in order.
	 */
	public interface PageTreeVisitor {
		/**
		 * The catalog of the document whose tree is walked.
		 */
		Dictionary getCatalog();

		void visitPage(PageGeometry geometry, Dictionary pageDict, int pageNum) throws PDFException;
	}

	/**
	 * A chain of contexts, each node's own Resources wrapped around what it inherits; null when no
	 * node up to this one had Resources.
	 */
	private final ResourceContext resources;
	private final RectF mediaBox, cropBox;
	private final int rotation;

	/**
	 * The attributes of a node: its own entries, else those it inherits from parent.
	 */
	private PageGeometry(PageGeometry parent, Dictionary node) throws PDFException {
		Dictionary res = (Dictionary) node.get("Resources"); //$NON-NLS-1$
		ResourceContext inherited = parent == null ? null : parent.resources;
		// A node with Resources gets a new context whose parent is the inherited one, so the
		// inherited entries stay reachable.
		resources = res == null ? inherited : new ResourceContext(inherited, res);
		RectF media = RectConverter.toRect((ArrayObject) node.get("MediaBox")); //$NON-NLS-1$
		mediaBox = media != null ? media : parent == null ? null : parent.mediaBox;
		RectF crop = RectConverter.toRect((ArrayObject) node.get("CropBox")); //$NON-NLS-1$
		cropBox = crop != null ? crop : parent == null ? null : parent.cropBox;
		PDFObject rotate = node.get("Rotate"); //$NON-NLS-1$
		// An entry on the node wins, else the parent's value is used; at a root without the entry,
		// rotation is 0 and the boxes are null.
		rotation = rotate != null ? Hashes.toInt(rotate) : parent == null ? 0 : parent.rotation;
	}

	public ResourceContext getResources() {
		return resources;
	}

	public RectF getMediaBox() {
		return mediaBox;
	}

	public RectF getCropBox() {
		return cropBox;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Visits the pages under node in order, numbered from start, with the attributes the pages
	 * inherit from node and its ancestors (parent, or null at the root). Returns the number after
	 * the last page visited.
	 */
	public static int walk(Dictionary node, PageGeometry parent, int start, PageTreeVisitor visitor) throws PDFException {
		ArrayObject kids = (ArrayObject) node.get("Kids"); //$NON-NLS-1$
		if (kids == null) {
			// A node without Kids is a page, visited with the geometry built for its ancestors, or
			// with an empty default when the root itself is a page.
			visitor.visitPage(parent != null ? parent : new PageGeometry(null, new Dictionary()), node, start);
			return start + 1;
		}
		// Built once per intermediate node and shared by all of its kids.
		PageGeometry inherited = new PageGeometry(parent, node);
		for (int i = 0; i < kids.size(); i++) {
			// Entries that are not dictionaries are skipped and take no page number. Example:
			// start 0 and kids that are one page and a node holding three pages, which returns 4.
			if (kids.get(i) instanceof Dictionary)
				start = walk((Dictionary) kids.get(i), inherited, start, visitor);
		}
		return start;
	}

	/**
	 * Appends a page to the root of the page tree.
	 */
	public static void appendPage(ObjectStoreBase store, Dictionary pagesRoot, Dictionary pageDict, int rot) throws PDFException {
		// Appends at the end of the root's own Kids, so the root must have a Kids array.
		insert(store, pagesRoot, pageDict, ((ArrayObject) pagesRoot.get("Kids")).size(), rot); //$NON-NLS-1$
	}

	/**
	 * Inserts a page so that it becomes the page at index; an index past the last page appends.
	 */
	public static void insertPage(ObjectStoreBase store, Dictionary pagesRoot, Dictionary pageDict, int index, int rot) throws PDFException {
		Object[] at = find(pagesRoot, index);
		// find returns null for an index at or past the page count, which turns the insert into an
		// append.
		if (at == null)
			appendPage(store, pagesRoot, pageDict, rot);
		else
			insert(store, (Dictionary) at[0], pageDict, (Integer) at[1], rot);
	}

	/**
	 * Removes the page at index from the page tree.
	 */
	public static void removePage(Dictionary pagesRoot, int index) throws PDFException {
		Object[] at = find(pagesRoot, index);
		if (at != null) {
			((ArrayObject) ((Dictionary) at[0]).get("Kids")).removeAt((Integer) at[1]); //$NON-NLS-1$
			// The count walk starts at the node that held the page, so all of its ancestors lose
			// one as well.
			count((Dictionary) at[0], -1);
		}
	}

	/**
	 * Places the page in the node's Kids at position: the attributes it inherits are copied into
	 * it first, as it may leave its former parent.
	 */
	private static void insert(ObjectStoreBase store, Dictionary node, Dictionary pageDict, int position, int rot) throws PDFException {
		// Inherited attributes are copied into the page before its Parent changes, since
		// afterwards the new ancestors would supply their own values instead.
		ResourceContext.copyInherited(pageDict);
		if (rot != 0)
			pageDict.set("Rotate", new IntegerNumber(rot)); //$NON-NLS-1$
		// Parent and the Kids entry hold what store.addObject returns for the node and the page,
		// not the dictionaries themselves.
		pageDict.set("Parent", store.addObject(node)); //$NON-NLS-1$
		((ArrayObject) node.get("Kids")).add(position, store.addObject(pageDict)); //$NON-NLS-1$
		// Count is updated last, once the page is already in Kids.
		count(node, 1);
	}

	/**
	 * Adds delta to the Count of the node and of its ancestors.
	 */
	private static void count(Dictionary node, int delta) throws PDFException {
		// Climbs through Parent until a node has none, so the root's Count changes too. Example:
		// removing one page under a node with Count 5 whose parent has Count 12 gives 4 and 11.
		for (; node != null; node = (Dictionary) node.get("Parent")) //$NON-NLS-1$
			node.set("Count", new IntegerNumber(Hashes.toInt(node.get("Count")) + delta)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The node whose Kids hold the page at index, and the page's position there; null when index
	 * is past the last page.
	 */
	private static Object[] find(Dictionary node, int index) throws PDFException {
		ArrayObject kids = (ArrayObject) node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids != null && i < kids.size(); i++) {
			Dictionary kid = (Dictionary) kids.get(i);
			// A kid with Kids counts as its Count in pages; any other kid is one page.
			int pages = kid.containsKey("Kids") ? Hashes.toInt(kid.get("Count")) : 1; //$NON-NLS-1$ //$NON-NLS-2$
			// Example: index 5 with kids that are a subtree of Count 3 and then three pages. The
			// index becomes 2, then 1, then 0, and the fourth kid is returned at position 3.
			if (index < pages)
				return kid.containsKey("Kids") ? find(kid, index) : new Object[] { node, i }; //$NON-NLS-1$
			index -= pages;
		}
		return null;
	}
}
