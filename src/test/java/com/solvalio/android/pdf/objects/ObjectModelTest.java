package com.solvalio.android.pdf.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.zip.InflaterInputStream;

public class ObjectModelTest {
	private final ObjectStoreBase store = new ObjectStoreBase() {
	};

	@Test
	public void lookupsResolveReferencesToTheSameInstance() throws Exception {
		Dictionary catalog = new Dictionary();
		store.addObject(catalog);
		Dictionary pages = new Dictionary();
		ReferenceObject pagesRef = store.addObject(pages);
		catalog.set("Pages", pagesRef);
		catalog.set("BaseFont", new NameObject("Helvetica"));
		catalog.set("basefont", new NameObject("Courier"));

		assertSame(pages, catalog.get("Pages"));
		assertSame(pagesRef, catalog.getReference("Pages"));
		assertSame(pagesRef, store.addObject(pages));
		assertEquals("Helvetica", catalog.get("BaseFont").getName());
		assertEquals("Helvetica", catalog.get("BASEFONT").getName());
		assertEquals("Courier", catalog.get("basefont").getName());
		assertNull(catalog.get("Outlines"));
		assertFalse(catalog.containsKey("Outlines"));

		ArrayObject kids = new ArrayObject();
		pages.set("Kids", kids);
		Dictionary page = new Dictionary();
		ReferenceObject pageRef = kids.addIndirect(page);
		assertSame(page, kids.get(0));
		assertSame(pageRef, kids.getRaw(0));
		assertSame(pageRef, catalog.putDictionary("First", page));

		Dictionary annot = new Dictionary();
		ReferenceObject annotRef = page.putDictionary("Annot", annot);
		assertSame(annot, annotRef.getObject());
		assertEquals(new ReferenceObject(null, annotRef.getObjectNumber(), 0), annotRef);

		try {
			new Dictionary().putDictionary("P", new Dictionary());
			fail("a dictionary outside a store has nowhere to put an indirect value");
		} catch (PDFException expected) {
		}
	}

	@Test
	public void deepCopyIsIndependentAndRemapsItsReferences() throws Exception {
		ReferenceObject font = store.addObject(new Dictionary());
		Dictionary fonts = new Dictionary();
		fonts.set("F1", font);
		Dictionary resources = new Dictionary();
		resources.set("Font", fonts);
		ArrayObject box = new ArrayObject();
		box.add(new IntegerNumber(0));
		Dictionary page = new Dictionary();
		page.set("Resources", resources);
		page.set("MediaBox", box);
		page.set("Self", store.addObject(page));

		Dictionary copy = (Dictionary) page.copy();
		assertNull(copy.getReference());
		((ArrayObject) copy.get("MediaBox")).add(new IntegerNumber(612));
		assertEquals(1, box.size());

		Dictionary target = new Dictionary();
		Hashtable<ReferenceObject, PDFObject> map = new Hashtable<ReferenceObject, PDFObject>();
		map.put(font, new ReferenceObject(null, 9, 0));
		map.put(page.getReference(), new ObjectRef(target));
		copy.remapReferences(map);

		assertEquals("9 0 R", ((Dictionary) ((Dictionary) copy.get("Resources")).get("Font")).getReference("F1").toString());
		assertEquals(font, fonts.getReference("F1"));
		assertSame(target, copy.get("Self"));
		store.addObject(target);
		assertEquals(target.getReference().getObjectNumber() + " 0 R", copy.getReference("Self").toString());
	}

	@Test
	public void stringsEscapeLiteralsAndWriteHex() {
		assertEquals("(a\\(b\\)c\\\\d\\r)", new StringObject("a(b)c\\d\r").toString());

		StringObject hex = new StringObject(new byte[] { 1, (byte) 0xAB }, 1);
		assertEquals("<01AB>", hex.toString());
		hex.setType(0);
		assertEquals("(\u0001\u00AB)", hex.toString());

		StringObject doc = new StringObject("Grüße \u20AC\u2022");
		assertEquals(8, doc.getBytes().length);
		assertEquals((byte) 0xA0, doc.getBytes()[6]);
		assertEquals((byte) 0x80, doc.getBytes()[7]);
		assertEquals("Grüße \u20AC\u2022", doc.getStringValue());

		StringObject unicode = new StringObject("日本");
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x65, (byte) 0xE5, 0x67, 0x2C }, unicode.getBytes());
		assertEquals("日本", unicode.getStringValue());
	}

	@Test
	public void numbersAreWrittenWithoutExponents() {
		assertEquals("612", new RealNumber(612.0).toString());
		assertEquals("0.1", new RealNumber(0.1f).toString());
		assertEquals("-0.5", new RealNumber(-0.5).toString());
		assertEquals("0", new RealNumber(1e-9).toString());
		assertEquals("12345678.125", new RealNumber(12345678.125).toString());
		assertEquals("10000000000", new LongNumber(10000000000L).toString());
		assertEquals("-3", new IntegerNumber(-3).toString());
	}

	@Test
	public void dictionaryWritesEveryObjectKind() throws Exception {
		ArrayObject array = new ArrayObject();
		array.add(new IntegerNumber(1));
		array.add(new NameObject("X"));
		Dictionary inner = new Dictionary();
		inner.set("K", new RealNumber(2));
		Dictionary indirect = new Dictionary();
		ReferenceObject indirectRef = store.addObject(indirect);

		Dictionary dict = new Dictionary();
		dict.set("Type", new NameObject("Catalog"));
		dict.set("Name", new NameObject("A B#"));
		dict.set("S", new StringObject("x"));
		dict.set("H", new StringObject(new byte[] { (byte) 0xFF }, 1));
		dict.set("I", new IntegerNumber(1));
		dict.set("L", new LongNumber(10000000000L));
		dict.set("R", new RealNumber(0.5));
		dict.set("N", new NullObject());
		dict.set("A", array);
		dict.set("D", inner);
		dict.set("Ref", new ReferenceObject(null, 7, 0));
		dict.set("Ind", indirect);
		assertEquals("<</Type /Catalog /Name /A#20B#23 /S (x) /H <FF> /I 1 /L 10000000000 /R 0.5 /N null"
				+ " /A [1 /X] /D <</K 2>> /Ref 7 0 R /Ind " + indirectRef + ">>", dict.toString());

		Dictionary streamDict = new Dictionary();
		streamDict.set("Filter", new NameObject("FlateDecode"));
		streamDict.set("DecodeParms", new Dictionary());
		StreamObject stream = new StreamObject(streamDict);
		stream.setStreamData("BT ET".getBytes(StandardCharsets.ISO_8859_1));
		String written = stream.toString();
		assertTrue(written, written.startsWith("<</Filter /FlateDecode /Length "));
		assertTrue(streamDict.containsKey("DecodeParms"));
		int start = written.indexOf("stream\n") + 7;
		byte[] encoded = written.substring(start, written.lastIndexOf("\nendstream")).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("/Length " + encoded.length + ">>", written.substring(written.indexOf("/Length"), start - 8));
		assertEquals("BT ET", new String(new InflaterInputStream(new ByteArrayInputStream(encoded)).readAllBytes(), StandardCharsets.ISO_8859_1));

		Dictionary lzw = new Dictionary();
		lzw.set("Filter", new NameObject("LZWDecode"));
		StreamObject plain = new StreamObject(lzw);
		plain.setStreamData(new byte[] { 'q' });
		assertEquals("<</Length 1>>\nstream\nq\nendstream", plain.toString());
	}
}
