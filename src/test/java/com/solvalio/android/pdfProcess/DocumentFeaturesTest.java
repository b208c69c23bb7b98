package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdfProcess.PDFDocumentTest.bytes;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.catalog;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.document;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.firstLine;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.reopen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.cb;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StringObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DocumentFeaturesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addsRemovesAndFlattensAnnotations() throws Exception {
		PDFDocument doc = document("Notes");
		PDFPage page = doc.getPage(0);
		assertFalse(page.hasAnnotations());
		cb square = new cb("A box");
		square.setRectangle(new RectF(100, 200, 200, 300));
		square.setColor(Color.BLUE);
		square.setInternalColor(Color.RED);
		page.addAnnotation(square);
		PDFPage read = reopen(doc).getPage(0);
		assertTrue(read.hasAnnotations());
		Annotation2 loaded = (Annotation2) read.getAnnotations().get(0);
		assertEquals("A box", loaded.getContents());
		assertEquals(new RectF(100, 200, 200, 300), loaded.getRectangle());
		assertSame(loaded, read.intersectsAnnot(150, 201));
		assertEquals(Color.RED, read.getBitmap(612, 792, true).getPixel(150, 250));

		read.flattenAnnotations(true);
		assertFalse(read.hasAnnotations());
		assertEquals(Color.RED, reopen(read.getDocument()).getPage(0).getBitmap().getPixel(150, 250));

		page.removeAnnotation(square);
		assertTrue(page.getAnnotations().isEmpty());
		page.addAnnotation(square);
		page.deleteAnnotations();
		assertTrue(page.getAnnotations().isEmpty());
	}

	@Test
	public void keepsBookmarksLayersAndEmbeddedFiles() throws Exception {
		PDFDocument doc = document("One", "Two");
		Bookmark root = doc.createRootBookmark();
		Bookmark first = root.addChildBookmark("First");
		root.addChildBookmark("Second").setTitle("Renamed");
		first.addChildBookmark("Inner");
		root.insertChildBookmark("Zero", 0);
		root.removeChildBookmark(0);
		doc.addLayer("Hidden", 0);
		File file = folder.newFile("notes.txt");
		Files.write(file.toPath(), "notes".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(doc.addEmbeddedFile(file));

		PDFDocument read = reopen(doc);
		Bookmark readRoot = read.getRootBookmark();
		assertEquals(2, readRoot.getChildCount());
		assertEquals("Renamed", readRoot.getChildBookmarkAt(1).getTitle());
		assertEquals("Inner", readRoot.getChildBookmarkAt(0).getChildBookmarkAt(0).getTitle());
		assertEquals(1, read.getLayerCount());
		assertFalse(read.getLayer(0).isVisible());
		IEmbeddedFile embedded = read.getEmbeddedFiles().get(0);
		assertEquals("notes", new String(embedded.getData(), StandardCharsets.ISO_8859_1));
		assertTrue(read.removeEmbeddedFile(embedded));
		assertTrue(reopen(read).getEmbeddedFiles().isEmpty());
	}

	@Test
	public void savesTheOpenViewSettings() throws Exception {
		PDFDocument doc = document("One", "Two");
		doc.setInitialPage(1);
		doc.setMagnification("150");
		doc.setPageLayout(PDFDocument.PAGELAYOUT_TWOCOLUMNLEFT);
		doc.setPageMode(PDFDocument.PAGEMODE_USEOUTLINES);
		try {
			doc.setMagnification("huge");
			fail("a magnification that is no number nor constant");
		} catch (IllegalArgumentException expected) {
		}
		Dictionary catalog = catalog(reopen(doc));
		assertTrue(catalog.get("PageLayout").isName("TwoColumnLeft"));
		assertTrue(catalog.get("PageMode").isName("UseOutlines"));
		assertEquals("[6 0 R /XYZ 0 792 1.5]", ((Dictionary) catalog.get("OpenAction")).get("D").toString().replaceAll("\\[\\d+", "[6"));
	}

	@Test
	public void setsAndClearsSecurity() throws Exception {
		PDFDocument doc = document("Secret");
		assertFalse(doc.isEncrypted());
		doc.setSecurity("user", "owner", new PDFPermissions(0xFFFFFFFC & ~(1 << 3), false), null, 128);
		byte[] secured = bytes(doc);
		PDFDocument read = new PDFDocument(new ByteArrayInputStream(secured), () -> "user");
		assertTrue(read.isEncrypted());
		assertEquals("RC4", read.getEncryptionAlgorithm());
		assertEquals(128, read.getEncryptionLength());
		assertTrue(read.hasOpenPassword() && read.hasPermissionsPassword());
		assertFalse(read.getPermissions().isChangeDocumentAllowed());
		assertFalse(read.usePermissionsPassword("wrong"));
		assertTrue(read.usePermissionsPassword("owner"));
		assertEquals("Secret", firstLine(read, 0));
		read.clearSecurity("owner");
		PDFDocument plain = reopen(read);
		assertFalse(plain.isEncrypted());
		assertEquals("Secret", firstLine(plain, 0));
		try {
			new PDFDocument(new ByteArrayInputStream(secured), null);
			fail("opened without its password");
		} catch (PDFException expected) {
		}
	}

	@Test
	public void findsARequiredEmptyField() throws Exception {
		PDFDocument doc = document("Form");
		Dictionary field = new Dictionary();
		field.set("FT", new NameObject("Tx"));
		field.set("T", new StringObject("Name"));
		field.set("Ff", new IntegerNumber(2));
		Dictionary form = new Dictionary();
		catalog(doc).set("AcroForm", form);
		ArrayObject fields = new ArrayObject();
		form.set("Fields", fields);
		fields.addIndirect(field);
		assertTrue(reopen(doc).hasEmptyMandatoryField());
		field.set("V", new StringObject("Ann"));
		assertFalse(reopen(doc).hasEmptyMandatoryField());
	}

	@Test
	public void flattensTheValueOfAFieldWithoutAppearance() throws Exception {
		PDFDocument doc = document("Form");
		Dictionary field = new Dictionary();
		field.set("Type", new NameObject("Annot"));
		field.set("Subtype", new NameObject("Widget"));
		field.set("FT", new NameObject("Tx"));
		field.set("T", new StringObject("city"));
		field.set("V", new StringObject("Berlin"));
		field.set("DA", new StringObject("/Helv 12 Tf 0 g"));
		field.set("Rect", RectConverter.toArray(72, 600, 272, 620));
		Dictionary form = new Dictionary();
		catalog(doc).set("AcroForm", form);
		ArrayObject fields = new ArrayObject(), annots = new ArrayObject();
		form.set("Fields", fields);
		fields.addIndirect(field);
		doc.getPage(0).getPageDict().set("Annots", annots);
		annots.addIndirect(field);
		PDFDocument read = reopen(doc);
		read.flattenFields(true, true);
		assertTrue(reopen(read).getText(0).contains("Berlin"));
	}

	/**
	 * A PKCS#12 file with a key pair and a self-signed certificate, under the password "secret".
	 */
	public static File keyStore(TemporaryFolder folder) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("signer", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { certificate });
		File file = folder.newFile("signer.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		return file;
	}

	private static SignatureAnnotation signature(PDFDocument doc) throws Exception {
		for (Annotation annot : doc.getPage(0).getAnnotations())
			if (annot instanceof SignatureAnnotation)
				return (SignatureAnnotation) annot;
		return null;
	}

	@Test
	public void signsAndVerifies() throws Exception {
		File file = folder.newFile("signed.pdf");
		document("Contract").saveCopy(file.getPath());
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		SignatureField field = doc.getPage(0).addSignatureField("Signature1", new RectF(72, 600, 272, 660));
		assertFalse(doc.hasEmptyMandatoryField());
		SigningInformation info = new SigningInformation(keyStore(folder).getPath(), "secret", "signer", "secret");
		info.setReason("Agreed");
		doc.signDocument(field, info, null);

		SignatureAnnotation signed = signature(new PDFDocument(file.getPath(), null));
		assertTrue(signed.getValidity().isValidSignatureHash());
		assertFalse(signed.getValidity().isContentAppended());

		// A page added after signing is content appended; a changed byte breaks the signature.
		PDFDocument later = new PDFDocument(file.getPath(), null);
		later.appendNewPage(612, 792);
		later.saveDocument();
		SignatureAnnotation appended = signature(new PDFDocument(file.getPath(), null));
		assertTrue(appended.getValidity().isValidSignatureHash() && appended.getValidity().isContentAppended());
		byte[] bytes = Files.readAllBytes(file.toPath());
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Demo Version");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(at);
			raf.write('K');
		}
		assertFalse(signature(new PDFDocument(file.getPath(), null)).getValidity().isValidSignatureHash());
	}
}
