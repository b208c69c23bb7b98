/*
 * Exercises the document structure over an in-memory store. A nested page tree is walked, grown
 * and shrunk through PageGeometry. Resources get names through ResourceContext and are matched
 * across documents. Optional content groups are read by LayerManager, files are embedded and
 * listed after a save and reload, and names are put into and removed from a two-leaf name tree.
 */
package com.solvalio.android.pdfViewer.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.source.ByteArrayPDFSource;
import com.solvalio.android.pdfProcess.store.ObjectStore;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DocumentStructureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test starts from its own store, whose
	 * trailer already holds a Root with a Pages dictionary.
	 */
	private final ObjectStore store = new ObjectStore(new ArrayObject());

	private Dictionary catalog() throws PDFException {
		return (Dictionary) store.getTrailer().get("Root");
	}

	private Dictionary page(String name) {
		Dictionary page = new Dictionary();
		page.set("Type", new NameObject("Page"));
		page.set("Name", new NameObject(name));
		return page;
	}

	/**
	 * The names of the pages in tree order, each with the media box height and rotation it inherits.
	 */
	private static List<String> walk(Dictionary root) throws PDFException {
		List<String> seen = new ArrayList<String>();
		// Numbering starts at 0; the visitor records each page as number:name/height/rotation,
		// with the height and rotation taken from the geometry the walk hands it.
		PageGeometry.walk(root, null, 0, new PageGeometry.PageTreeVisitor() {
			public Dictionary getCatalog() {
				return null;
			}

			public void visitPage(PageGeometry geometry, Dictionary pageDict, int pageNum) throws PDFException {
				seen.add(pageNum + ":" + pageDict.get("Name").getName() + "/" + (int) geometry.getMediaBox().height() + "/" + geometry.getRotation());
			}
		});
		return seen;
	}

	@Test
	public void walksInsertsAndRemovesPagesOfANestedTree() throws Exception {
		Dictionary root = (Dictionary) catalog().get("Pages");
		// The root gives a 612 by 792 media box and rotation 90 to everything below it; node
		// overrides only the box, with 100 by 200.
		root.set("MediaBox", RectConverter.toArray(0, 0, 612, 792));
		root.set("Rotate", new IntegerNumber(90));
		Dictionary node = new Dictionary();
		node.set("Kids", new ArrayObject());
		node.set("MediaBox", RectConverter.toArray(0, 0, 100, 200));
		ReferenceObject nodeRef = store.addObject(node);
		PageGeometry.appendPage(store, root, page("p3"), 0);
		((ArrayObject) root.get("Kids")).add(0, nodeRef);
		node.set("Parent", root.getReference());
		PageGeometry.appendPage(store, node, page("p1"), 0);
		PageGeometry.appendPage(store, node, page("p2"), 0);
		root.set("Count", new IntegerNumber(3));
		// p1 and p2 inherit node's height of 200 and the root's rotation of 90; p3 takes its 792
		// height from the root.
		assertEquals(List.of("0:p1/200/90", "1:p2/200/90", "2:p3/792/90"), walk(root));

		// A new page in the middle joins the node that holds that position; Counts follow.
		PageGeometry.insertPage(store, root, page("new"), 1, 180);
		assertEquals(List.of("0:p1/200/90", "1:new/200/90", "2:p2/200/90", "3:p3/792/90"), walk(root));
		assertEquals(4, Hashes.toInt(root.get("Count")));
		assertEquals(3, Hashes.toInt(node.get("Count")));
		// The last argument of insertPage becomes the new page's own Rotate entry; the new page
		// sits at index 1 of node's Kids.
		assertEquals(180, Hashes.toInt(((Dictionary) ((ArrayObject) node.get("Kids")).get(1)).get("Rotate")));

		// A page moved to another parent keeps the attributes it inherited.
		Dictionary p3 = (Dictionary) ((ArrayObject) root.get("Kids")).get(1);
		PageGeometry.removePage(root, 3);
		PageGeometry.insertPage(store, root, p3, 0, 0);
		assertEquals(List.of("0:p3/200/90", "1:p1/200/90", "2:new/200/90", "3:p2/200/90"), walk(root));
		// Under node, whose box is 200 high, p3 now carries as its own entries the 792 box and
		// rotation 90 it used to inherit from the root.
		assertEquals(792, (int) RectConverter.toRect((ArrayObject) p3.get("MediaBox")).height());
		assertEquals(90, Hashes.toInt(p3.get("Rotate")));
		// get resolves the Parent reference to the node dictionary itself.
		assertSame(node, p3.get("Parent"));

		PageGeometry.removePage(root, 0);
		// There is no page 9; the test expects no exception and both Counts left at 3 after p3 was
		// removed.
		PageGeometry.removePage(root, 9);
		assertEquals(3, Hashes.toInt(root.get("Count")));
		assertEquals(3, Hashes.toInt(node.get("Count")));
		// Only node is left in the root's Kids, since p3 moved into it.
		assertEquals(1, ((ArrayObject) root.get("Kids")).size());
	}

	@Test
	public void namesResourcesAndSharesEqualOnes() throws Exception {
		Dictionary inherited = new Dictionary();
		Dictionary fonts = new Dictionary();
		Dictionary helvetica = new Dictionary();
		helvetica.set("BaseFont", new NameObject("Helvetica"));
		fonts.set("F1", store.addObject(helvetica));
		inherited.set("Font", fonts);
		Dictionary page = new Dictionary();
		ResourceContext context = new ResourceContext(new ResourceContext(null, inherited), null);

		// A page without its own resources starts from a copy of the inherited ones.
		Dictionary courier = new Dictionary();
		courier.set("BaseFont", new NameObject("Courier"));
		ReferenceObject courierRef = store.addObject(courier);
		// The new font takes the next free name after the inherited F1; adding it again returns
		// the same F2, and the inherited Helvetica keeps F1, so one reference never gets two
		// names.
		assertEquals("F2", context.addFont(page, courierRef));
		assertEquals("F2", context.addFont(page, courierRef));
		assertEquals("F1", context.addFont(page, helvetica.getReference()));
		// The inherited Font dictionary is left unchanged, so F2 went into the page's own copy.
		assertFalse(fonts.containsKey("F2"));
		// Graphics states and XObjects are numbered under their own prefixes, each starting at 1.
		assertEquals("GS1", context.addExtGState(page, courierRef));
		assertEquals("Im1", context.addXObject(page, courierRef));

		// A font of another document that equals one of this document maps to it.
		ObjectStore other = new ObjectStore(new ArrayObject());
		Dictionary otherFonts = new Dictionary();
		Dictionary copy = (Dictionary) helvetica.copy();
		ReferenceObject copyRef = other.addObject(copy);
		otherFonts.set("F9", copyRef);
		Dictionary referring = new Dictionary();
		referring.set("BaseFont", new NameObject("Symbol"));
		referring.set("FontDescriptor", copyRef);
		otherFonts.set("F8", other.addObject(referring));
		Dictionary otherResources = new Dictionary();
		otherResources.set("Font", otherFonts);
		// Raw Hashtables: map is filled from this document's fonts and states; rt then receives,
		// for each object of the other document found equal, its counterpart here.
		Hashtable map = new Hashtable(), rt = new Hashtable();
		context.collectFontsAndStates(map);
		new ResourceContext(null, otherResources).mapFontsAndStates(map, rt);
		assertEquals(helvetica.getReference(), rt.get(copyRef));
		// Only the Helvetica copy maps; the Symbol font differs, even though it refers to that
		// copy.
		assertEquals(1, rt.size());
	}

	@Test
	public void readsLayerVisibility() throws Exception {
		Dictionary properties = new Dictionary();
		ArrayObject ocgs = new ArrayObject(), off = new ArrayObject();
		Dictionary config = new Dictionary();
		properties.set("OCGs", ocgs);
		properties.set("D", config);
		config.set("OFF", off);
		for (String name : new String[] { "Shown", "Hidden" }) {
			Dictionary ocg = new Dictionary();
			ocg.set("Name", new StringObject(name));
			ocgs.add(store.addObject(ocg));
		}
		// getRaw keeps the reference unresolved, so OFF names the second group by the same
		// reference that OCGs holds.
		off.add(ocgs.getRaw(1));
		catalog().set("OCProperties", properties);

		LayerManager layers = new LayerManager();
		// With no BaseState, every group is shown except those listed in OFF.
		layers.readLayers(catalog());
		assertEquals(2, layers.getLayerCount());
		assertEquals("Shown", layers.getLayer(0).getName());
		assertTrue(layers.getLayer(0).isVisible());
		assertFalse(layers.getLayer(1).isVisible());

		// With BaseState OFF only the ON list shows.
		config.set("BaseState", new NameObject("OFF"));
		config.set("ON", off);
		// A fresh manager reads the changed configuration; ON now names only the Hidden group, so
		// both visibilities flip.
		layers = new LayerManager();
		layers.readLayers(catalog());
		assertFalse(layers.getLayer(0).isVisible());
		assertTrue(layers.getLayer(1).isVisible());
	}

	@Test
	public void embedsListsAndRemovesFiles() throws Exception {
		File file = folder.newFile("notes.txt");
		Files.write(file.toPath(), "some notes".getBytes(StandardCharsets.ISO_8859_1));
		EmbeddedFileStore files = new EmbeddedFileStore(catalog());
		// A file that doesn't exist gives null and adds nothing, as the later count of three
		// shows.
		assertNull(files.addFile(store, new File(folder.getRoot(), "missing.txt"), catalog()));
		for (String name : new String[] { "b.txt", "a.txt" }) {
			File other = folder.newFile(name);
			Files.write(other.toPath(), name.getBytes(StandardCharsets.ISO_8859_1));
			// b.txt is added before a.txt, so the listing order after reloading can be told apart
			// from insertion order.
			files.addFile(store, other, catalog());
		}
		files.addFile(store, file, catalog());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.write(out, true);

		// Reading the saved bytes into a new store makes the listing come from parsed objects, not
		// the ones just built.
		ObjectStore read = new ObjectStore(new ByteArrayPDFSource(out.toByteArray()), null);
		Dictionary catalog = (Dictionary) read.getTrailer().get("Root");
		EmbeddedFileStore listed = new EmbeddedFileStore(catalog);
		List<String> names = new ArrayList<String>();
		for (IEmbeddedFile embedded : listed.getFiles())
			names.add(embedded.getName());
		// Files are listed sorted by name, not in the order they were added.
		assertEquals(List.of("a.txt", "b.txt", "notes.txt"), names);
		IEmbeddedFile notes = listed.getFiles().get(2);
		// The size is the byte length of "some notes", which is 10.
		assertEquals(10, notes.getSize());
		assertEquals("some notes", new String(notes.getData(), StandardCharsets.ISO_8859_1));

		assertTrue(listed.removeFile(notes, catalog));
		// The second removal finds nothing and returns false; a fresh EmbeddedFileStore over the
		// same catalog sees the change and lists 2 files.
		assertFalse(listed.removeFile(notes, catalog));
		assertEquals(2, new EmbeddedFileStore(catalog).getFiles().size());
	}

	@Test
	public void namesGoInOrderIntoTheLeafOfTheirRange() throws Exception {
		// Two leaves: low is limited to b and high to m, and each holds a single entry with value
		// 0.
		Dictionary root = new Dictionary(), low = new Dictionary(), high = new Dictionary();
		ArrayObject kids = new ArrayObject();
		kids.add(low);
		kids.add(high);
		root.set("Kids", kids);
		for (Dictionary leaf : new Dictionary[] { low, high }) {
			String name = leaf == low ? "b" : "m";
			ArrayObject limits = new ArrayObject(), names = new ArrayObject();
			limits.add(new StringObject(name));
			limits.add(new StringObject(name));
			names.add(new StringObject(name));
			names.add(new IntegerNumber(0));
			leaf.set("Limits", limits);
			leaf.set("Names", names);
		}
		NameTree.put(root, "a", new IntegerNumber(1));
		NameTree.put(root, "c", new IntegerNumber(2));
		// a comes before low's range and c lies between the leaves; both go into low, whose limits
		// widen to a and c, while z, past the last leaf, goes into high.
		NameTree.put(root, "z", new IntegerNumber(3));
		assertEquals("[(a) 1 (b) 0 (c) 2]", low.get("Names").toString());
		assertEquals("[(a) (c)]", low.get("Limits").toString());
		assertEquals("[(m) 0 (z) 3]", high.get("Names").toString());
		assertEquals("[(m) (z)]", high.get("Limits").toString());
		// removeIf drops every entry whose value is 0, here b and m, and the test expects it to
		// return true.
		assertTrue(NameTree.removeIf(root, (name, value) -> Hashes.toInt(value) == 0));
		assertEquals("[(a) 1 (c) 2]", low.get("Names").toString());
		assertEquals("[(z) 3]", high.get("Names").toString());
	}
}
