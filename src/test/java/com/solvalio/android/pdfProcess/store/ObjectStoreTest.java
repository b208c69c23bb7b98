/*
 * Tests the object store that parses and writes the PDF file structure, using documents assembled
 * byte by byte. One has a classic xref table and an indirect stream Length; the other keeps its
 * objects in a compressed object stream indexed by an xref stream. The helpers build these files,
 * reach the single page through Root, Pages and Kids, and read its decoded content. The tests
 * cover reading both forms, writing a whole file or an incremental update, copying a page with its
 * references into another store, the /Info dictionary, each stream filter and predictor, later
 * updates that replace or free objects, and broken input.
 */
package com.solvalio.android.pdfProcess.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.source.ByteArrayPDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdfProcess.xref.DocumentInfoImpl;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

public class ObjectStoreTest {
	static final String TEXT = "BT /F1 12 Tf 72 720 Td (Hello) Tj ET";

	/**
	 * Joins the parts into bytes: byte arrays as they are, anything else by toString in ISO-8859-1
	 * at one byte per character, so string lengths equal byte offsets.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.writeBytes(part instanceof byte[] ? (byte[]) part : part.toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the deflater finishes the zlib stream before the bytes are taken.
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
			deflater.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] stream(String dict, byte[] data) {
		// Length is the exact byte count of data; the newlines after stream and before endstream
		// fall outside it.
		return bytes("<< ", dict, " /Length ", data.length, " >>\nstream\n", data, "\nendstream");
	}

	/**
	 * A PDF of the objects, numbered from 1, with an xref table and a trailer.
	 */
	private static byte[] pdf(String trailer, Object... bodies) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes("%PDF-1.4\n"));
		// Entry 0 heads the free list; each body then gets a 20-byte line holding the offset
		// recorded just before that body is written.
		StringBuilder xref = new StringBuilder("xref\n0 " + (bodies.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < bodies.length; i++) {
			// %010d pads the offset to the ten digits a fixed-width xref line needs.
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.writeBytes(bytes(i + 1, " 0 obj\n", bodies[i], "\nendobj\n"));
		}
		// startxref points at the xref keyword, written right after the last object; Size counts
		// entry 0 as well as the bodies.
		int start = out.size();
		out.writeBytes(bytes(xref, "trailer\n<< /Size ", bodies.length + 1, " ", trailer, " >>\nstartxref\n", start, "\n%%EOF\n"));
		return out.toByteArray();
	}

	/**
	 * One page whose content stream has an indirect Length, and an /Info dictionary.
	 */
	static byte[] tableDocument() throws Exception {
		byte[] content = deflate(TEXT.getBytes(StandardCharsets.ISO_8859_1));
		// Bodies are numbered from 1: catalog 1, pages 2, page 3, content stream 4, its Length 5
		// as a bare integer, and Info 6. The ID strings are the bytes 0a 0b, that is 10 and 11.
		return pdf("/Root 1 0 R /Info 6 0 R /ID [<0a0b> <0a0b>]", "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>",
				bytes("<< /Filter /FlateDecode /Length 5 0 R >>\nstream\n", content, "\nendstream"), content.length,
				"<< /Producer (Test \\(1\\)) /CreationDate (D:20200102030405+01'00') >>");
	}

	/**
	 * The same page with the catalog, page tree and page in an object stream, indexed by a
	 * compressed xref stream with the PNG Up predictor.
	 */
	private static byte[] streamDocument() throws Exception {
		String[] packed = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>" };
		// The object stream header pairs each object number with its offset from First. With the
		// bodies joined by single spaces and the catalog 33 characters long, object 2 starts at 33
		// + 1 = 34 and object 3 at 33 + 41 + 2 = 76.
		String header = "1 0 2 " + (packed[0].length() + 1) + " 3 " + (packed[0].length() + packed[1].length() + 2) + " ";
		String body = String.join(" ", packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes("%PDF-1.5\n"));
		// Offsets are indexed by object number; 4, 5 and 6 are the only objects written directly.
		int[] offsets = new int[7];
		offsets[4] = out.size();
		out.writeBytes(bytes("4 0 obj\n", stream("/Filter /FlateDecode", deflate(TEXT.getBytes())), "\nendobj\n"));
		offsets[5] = out.size();
		// N counts the packed objects, and First is the header length, where the first object
		// begins.
		out.writeBytes(bytes("5 0 obj\n", stream("/Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode",
				deflate(bytes(header, body))), "\nendobj\n"));
		offsets[6] = out.size();
		// Gives the xref stream entries: type 0 for free entry 0, type 2 for objects 1 to 3 in
		// stream 5 at their index, and type 1 for objects 4 to 6 at their byte offsets.
		int[][] rows = { { 0, 0, 255 }, { 2, 5, 0 }, { 2, 5, 1 }, { 2, 5, 2 }, { 1, offsets[4], 0 }, { 1, offsets[5], 0 }, { 1, offsets[6], 0 } };
		byte[] previous = new byte[4], encoded = new byte[rows.length * 5];
		for (int r = 0; r < rows.length; r++) {
			// With W [1 2 1] each row is 4 bytes: the type, a two-byte big-endian offset or stream
			// number, and one byte of generation or index.
			byte[] row = { (byte) rows[r][0], (byte) (rows[r][1] >> 8), (byte) rows[r][1], (byte) rows[r][2] };
			// Predictor 12 is PNG Up: each row begins with tag 2 and stores every byte minus the
			// byte above it, with zeros above the first row.
			encoded[r * 5] = 2;
			for (int i = 0; i < 4; i++)
				encoded[r * 5 + 1 + i] = (byte) (row[i] - previous[i]);
			previous = row;
		}
		// The xref stream is object 6 and carries the trailer keys itself; startxref points at it.
		out.writeBytes(bytes("6 0 obj\n", stream("/Type /XRef /Size 7 /W [1 2 1] /Root 1 0 R /ID [<0a0b> <0a0b>] /Filter /FlateDecode"
				+ " /DecodeParms << /Columns 4 /Predictor 12 >>", deflate(encoded)), "\nendobj\nstartxref\n", offsets[6], "\n%%EOF\n"));
		return out.toByteArray();
	}

	/**
	 * Walks Root, Pages and Kids to the only page, checking the catalog type and a count of 1 on
	 * the way.
	 */
	static Dictionary page(ObjectStoreBase store) throws PDFException {
		Dictionary catalog = (Dictionary) store.getTrailer().get("Root");
		assertTrue(catalog.get("Type").isName("Catalog"));
		Dictionary pages = (Dictionary) catalog.get("Pages");
		assertEquals(1, Hashes.toInt(pages.get("Count")));
		return (Dictionary) ((ArrayObject) pages.get("Kids")).get(0);
	}

	static String text(Dictionary page) throws PDFException {
		// Reads Contents as a single stream; getData returns it already decoded.
		return new String(((StreamObject) page.get("Contents")).getData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void readsADocumentWithAnXrefTable() throws Exception {
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(tableDocument()), null);

		Dictionary page = page(store);
		assertTrue(page.get("Type").isName("Page"));
		assertEquals(TEXT, text(page));
		// The version comes from the %PDF-1.4 header.
		assertEquals(1, store.getMajorVersion());
		assertEquals(4, store.getMinorVersion());
		assertFalse(store.isModified());
	}

	@Test
	public void readsADocumentWithAnXrefStreamAndObjectStreams() throws Exception {
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(streamDocument()), null);

		assertEquals(TEXT, text(page(store)));
		assertEquals(5, store.getMinorVersion());
		// The trailer taken from the xref stream dictionary still supplies the ID.
		assertArrayEquals(new byte[] { 10, 11 }, ((StringObject) ((ArrayObject) store.getTrailer().get("ID")).get(1)).getBytes());
	}

	@Test
	public void writesADocumentThatReadsBackEqual() throws Exception {
		StringObject id = new StringObject(Hashes.newFileId(), 1);
		ArrayObject fileId = new ArrayObject();
		fileId.add(id);
		fileId.add(id);
		// A new store built around the file ID; it starts with a Root catalog and a Pages node,
		// which the following lines fill in.
		ObjectStore store = new ObjectStore(fileId);
		Dictionary pages = (Dictionary) ((Dictionary) store.getTrailer().get("Root")).get("Pages");
		Dictionary page = new Dictionary();
		page.set("Type", new NameObject("Page"));
		((ArrayObject) pages.get("Kids")).add(store.addObject(page));
		StreamObject content = new StreamObject(new Dictionary());
		content.set("Filter", new NameObject("FlateDecode"));
		// The data is set unencoded with a FlateDecode filter named, so reading it back checks
		// that what was written decodes to the same text.
		content.setStreamData(TEXT.getBytes(StandardCharsets.ISO_8859_1));
		page.putDictionary("Contents", content);
		pages.set("Count", new com.solvalio.android.pdf.objects.IntegerNumber(1));
		// Version 2.0 is set before writing and must come back from the written header.
		store.setMajorVersion(2);
		store.setMinorVersion(0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.write(out, true);
		ObjectStore read = new ObjectStore(new ByteArrayPDFSource(out.toByteArray()), null);
		assertEquals(page.toString(), page(read).toString());
		assertEquals(TEXT, text(page(read)));
		assertEquals(2, read.getMajorVersion());
		assertEquals(0, read.getMinorVersion());
		assertArrayEquals(id.getBytes(), ((StringObject) ((ArrayObject) read.getTrailer().get("ID")).get(0)).getBytes());

		// A document read from an xref stream is written whole with one, or as itself plus an update.
		for (boolean whole : new boolean[] { true, false }) {
			ObjectStore streamed = new ObjectStore(new ByteArrayPDFSource(streamDocument()), null);
			// Rotate is set on a page read from the object stream, so that page must be written
			// out again.
			page(streamed).set("Rotate", new com.solvalio.android.pdf.objects.IntegerNumber(90));
			out.reset();
			// With whole set to false the output is the original bytes plus an update; in both
			// cases the rotated page and the text must read back.
			streamed.write(out, whole);
			assertTrue(streamed.isModified());
			read = new ObjectStore(new ByteArrayPDFSource(out.toByteArray()), null);
			assertEquals(90, Hashes.toInt(page(read).get("Rotate")));
			assertEquals(TEXT, text(page(read)));
		}
	}

	@Test
	public void copiesAPageOfAnotherDocumentWithItsReferences() throws Exception {
		ObjectStore source = new ObjectStore(new ByteArrayPDFSource(tableDocument()), null);
		Dictionary sourcePage = page(source);
		Dictionary annot = new Dictionary();
		// The annotation points back at the page through P, and at the page's parent tree node
		// through Up.
		annot.set("P", sourcePage.getReference());
		annot.set("Up", sourcePage.getReference("Parent"));
		ArrayObject annots = new ArrayObject();
		sourcePage.set("Annots", annots);
		// addIndirect stores the annotation as an indirect object, so the import must follow that
		// reference too.
		annots.addIndirect(annot);

		ObjectStore target = new ObjectStore(new ArrayObject());
		Dictionary pages = (Dictionary) ((Dictionary) target.getTrailer().get("Root")).get("Pages");
		Dictionary clone = (Dictionary) sourcePage.copy();
		clone.set("Parent", pages.getReference());
		// importPage fills rt with the mapping from source references to the references of their
		// copies.
		Hashtable rt = new Hashtable();
		((ArrayObject) pages.get("Kids")).add(target.importPage(sourcePage.getReference(), clone, rt));
		pages.set("Count", new com.solvalio.android.pdf.objects.IntegerNumber(1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		target.write(out, true);

		// The back reference maps to the copy; a page node that was not copied becomes null.
		Dictionary page = page(new ObjectStore(new ByteArrayPDFSource(out.toByteArray()), null));
		assertEquals(TEXT, text(page));
		Dictionary copiedAnnot = (Dictionary) ((ArrayObject) page.get("Annots")).get(0);
		assertEquals(page.getReference(), copiedAnnot.getReference("P"));
		assertTrue(copiedAnnot.get("Up") instanceof com.solvalio.android.pdf.objects.NullObject);
		assertEquals(rt.get(sourcePage.getReference()), clone.getReference());
	}

	@Test
	public void givesTheDocumentInfo() throws Exception {
		// As PDFDocument.getDocumentInfo(InputStream, IPassword) reads it: the count from the root.
		ObjectStoreBase store = new ObjectStoreBase(new InputStreamPDFSource(new ByteArrayInputStream(tableDocument())), null);
		Dictionary pages = (Dictionary) ((Dictionary) store.getTrailer().get("Root")).get("Pages");
		// The page count is read from the root's Pages node and passed in; the store supplies the
		// other fields.
		DocumentInfo info = new DocumentInfoImpl(Hashes.toInt(pages.get("Count")), store);
		assertEquals(1, info.getPageCount());
		assertEquals("Test (1)", info.getProducer());
		// The CreationDate string with its +01'00' offset becomes UTC milliseconds, with the
		// offset subtracted.
		assertEquals(1577930645000L, info.getCreationDate().getTime());
		// A missing ModDate gives null.
		assertNull(info.getModifiedDate());

		// A new document gets an /Info dictionary when the first value is set.
		ObjectStore created = new ObjectStore(new ArrayObject());
		DocumentInfoImpl newInfo = new DocumentInfoImpl(0, created);
		// A store without /Info returns null values instead of failing.
		assertNull(newInfo.getProducer());
		Date now = new Date(1700000000000L);
		newInfo.setCreationDate(now);
		newInfo.setModifiedDate(now);
		newInfo.setProducer("Producer");
		assertEquals(now, newInfo.getCreationDate());
		assertEquals(now, newInfo.getModifiedDate());
		assertTrue(created.getTrailer().getReference("Info") instanceof ReferenceObject);
	}

	private static byte[] decode(String filter, String parms, byte[] data) throws Exception {
		// Builds a one-object PDF whose object 1 is just the filter dictionary; Root points at it
		// only so the file parses, and the data is then decoded through that dictionary.
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(pdf("/Root 1 0 R", bytes("<< /Filter ", filter, parms == null ? "" : " /DecodeParms " + parms, " >>"))), null);
		return new StreamObject((Dictionary) store.getObject(1, 0), data).getData();
	}

	@Test
	public void decodesEachFilter() throws Exception {
		byte[] hello = "Hello".getBytes(StandardCharsets.ISO_8859_1);
		// Whitespace and mixed case between hex digits are accepted, and > ends the data.
		assertArrayEquals(hello, decode("/ASCIIHexDecode", null, bytes("48 65 6C6c6F>")));
		// An odd final digit counts as followed by 0, so a gives 0xA0; the short name AHx works
		// too.
		assertArrayEquals(new byte[] { (byte) 0xA0 }, decode("/AHx", null, bytes("a>")));
		assertArrayEquals(bytes("Hell", new byte[4], "o!"), decode("/ASCII85Decode", null, bytes("87cURzD]o~>")));
		// A length byte n from 0 to 127 copies the next n + 1 bytes, one from 129 to 255 repeats
		// the next byte 257 - n times (so -3, that is 253, gives four x), and 128 ends the data,
		// so nothing after it is output.
		assertArrayEquals(bytes("abcxxxxy"), decode("/RunLengthDecode", null, new byte[] { 2, 'a', 'b', 'c', -3, 'x', 0, 'y', -128, 'z' }));
		// The example of the LZW section of the PDF specification, with the default EarlyChange.
		assertArrayEquals(bytes("-----A---B"), decode("/LZWDecode", null, new byte[] { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 }));
		// Filters apply in array order: hex first, then Flate. BigInteger prints the deflated
		// bytes as hex without leading zeros, which keeps them intact only while the first byte is
		// at least 0x10.
		assertArrayEquals(hello, decode("[/AHx /Fl]", null, bytes(String.format("%x>", new java.math.BigInteger(1, deflate(hello))))));
		// An image codec hands its data on undecoded.
		assertArrayEquals(bytes("\u00ff\u00d8"), decode("[/AHx /DCTDecode]", null, bytes("ffd8>")));

		// PNG rows of types 0 to 4 (none, Sub, Up, Average, Paeth) with 2 bytes per pixel.
		byte[] png = { 0, 1, 2, 3, 4, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1, 3, 5, 5, 0, 0, 4, 1, 1, 1, 1 };
		// With 2 colours, 8 bits and 2 columns, each row is 4 bytes plus a tag, so the 25 bytes
		// are five rows tagged 0 to 4. The row tagged 1 (Sub) adds the byte one pixel, that is 2
		// bytes, to its left: 1, 2, 1, 1 becomes 1, 2, 2, 3.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 1, 2, 2, 3, 2, 3, 3, 4, 6, 6, 4, 5, 7, 7, 5, 7 },
				decode("/FlateDecode", "<< /Predictor 12 /Colors 2 /Columns 2 >>", deflate(png)));
		// TIFF predictor 2: each sample adds the one before it, per colour.
		assertArrayEquals(new byte[] { 10, 20, 11, 22, 12, 24 },
				decode("/FlateDecode", "<< /Predictor 2 /Colors 2 /Columns 3 >>", deflate(new byte[] { 10, 20, 1, 2, 1, 2 })));
	}

	@Test
	public void aLaterUpdateReplacesAndFreesObjects() throws Exception {
		byte[] base = tableDocument();
		String text = new String(base, StandardCharsets.ISO_8859_1);
		// The old xref offset is the number after the last startxref, skipping the keyword and its
		// newline.
		String prev = text.substring(text.lastIndexOf("startxref") + 10).trim().split("\\s+")[0];
		String object = "3 0 obj\n<< /Type /Page /Parent 2 0 R /Rotate 90 /Contents 4 0 R >>\nendobj\n";
		// The object is ASCII, so its length in characters is its length in bytes, and the new
		// xref starts right after it.
		int xref = base.length + object.length();
		// The update's xref has three subsections: entry 0, object 3 rewritten at the end of the
		// old file with Rotate 90, and object 6 marked free with generation 1; Prev chains to the
		// old table.
		byte[] updated = bytes(base, object, "xref\n0 1\n0000000000 65535 f \n3 1\n", String.format("%010d 00000 n \n", base.length),
				"6 1\n0000000000 00001 f \ntrailer\n<< /Size 7 /Root 1 0 R /Info 6 0 R /Prev ", prev, " >>\nstartxref\n", xref, "\n%%EOF\n");

		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(updated), null);
		// The updated page wins, while its content stream 4 still comes from the old section.
		assertEquals(90, Hashes.toInt(page(store).get("Rotate")));
		assertEquals(TEXT, text(page(store)));
		// Info refers to an object the update freed, so it reads as null.
		assertNull(store.getTrailer().get("Info"));
	}

	@Test
	public void brokenInputGivesAPDFException() throws Exception {
		byte[] document = tableDocument();
		// Three failures: bytes that are no PDF, a file cut in half so its xref and trailer are
		// gone, and a startxref of 9, which the 9-byte header line %PDF-1.4 makes the offset of 1
		// 0 obj rather than of an xref table.
		byte[][] inputs = { bytes("<html>not a pdf</html>"), java.util.Arrays.copyOf(document, document.length / 2),
				bytes(new String(document, StandardCharsets.ISO_8859_1).replaceAll("startxref\n\\d+", "startxref\n9")) };
		for (byte[] input : inputs) {
			try {
				new ObjectStore(new ByteArrayPDFSource(input), null);
				fail("not a readable PDF");
			} catch (PDFException expected) {
			}
		}
	}
}
