/*
 * Exercises the document-level features of PDFDocument against its own saved output. Most tests
 * build a document with PDFDocumentTest's helpers, change it, and check the result only after a
 * save-and-reopen round trip, so they prove what the file holds rather than what sits in memory.
 * Annotations, bookmarks, layers, embedded files, open-view settings, encryption and form fields
 * are checked this way. The signing tests create RSA keys, certificates and PKCS#12 stores at run
 * time. Each one signs a document saved to a temporary file, then reads the signature's validity
 * back from a fresh PDFDocument of that file.
 */
package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdfProcess.PDFDocumentTest.bytes;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.catalog;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.document;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.firstLine;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.reopen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StreamObject;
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
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DocumentFeaturesTest {
	/**
	 * Gives each test its own scratch directory, which is deleted afterwards; the embedded file,
	 * the key stores and the signed documents all live there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void addsRemovesAndFlattensAnnotations() throws Exception {
		PDFDocument doc = document("Notes");
		PDFPage page = doc.getPage(0);
		assertFalse(page.hasAnnotations());
		SquareAnnotation square = new SquareAnnotation("A box");
		// The rectangle spans 100 to 200 across and 200 to 300 down; the pixel probes below expect
		// the internal colour red, not the blue set first.
		square.setRectangle(new RectF(100, 200, 200, 300));
		square.setColor(Color.BLUE);
		square.setInternalColor(Color.RED);
		page.addAnnotation(square);
		// Reads the annotation back from a saved copy, while page still belongs to the unsaved doc
		// and is used again at the end.
		PDFPage read = reopen(doc).getPage(0);
		assertTrue(read.hasAnnotations());
		Annotation2 loaded = (Annotation2) read.getAnnotations().get(0);
		assertEquals("A box", loaded.getContents());
		assertEquals(new RectF(100, 200, 200, 300), loaded.getRectangle());
		// The point 150, 201 lies just inside the rectangle's top edge at 200, so the hit test
		// must count points right at the border.
		assertSame(loaded, read.intersectsAnnot(150, 201));
		// Rendered at 612 by 792, the bitmap has one pixel per page unit, so pixel 150, 250 is the
		// middle of the rectangle.
		assertEquals(Color.RED, read.getBitmap(612, 792, true).getPixel(150, 250));

		// Flattening moves the drawing into the page content: the annotation list empties, yet the
		// red survives another round trip.
		read.flattenAnnotations(true);
		assertFalse(read.hasAnnotations());
		assertEquals(Color.RED, reopen(read.getDocument()).getPage(0).getBitmap().getPixel(150, 250));

		// These last steps act on the unsaved doc, not on read; they check that removing one
		// annotation and deleting all of them each leave the list empty.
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
		// Inserting at 0 and then removing at 0 leaves the children as First and Renamed, so the
		// count and indexes checked after reopening are unchanged.
		root.insertChildBookmark("Zero", 0);
		root.removeChildBookmark(0);
		// The layer is added with the argument 0 and must read back as not visible.
		doc.addLayer("Hidden", 0);
		File file = folder.newFile("notes.txt");
		// ISO-8859-1 maps each character to one byte, so the embedded data compares equal when it
		// is decoded the same way.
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
		// Removing works on a reopened document too; the second round trip shows the entry is gone
		// from the file, not just from the list.
		assertTrue(read.removeEmbeddedFile(embedded));
		assertTrue(reopen(read).getEmbeddedFiles().isEmpty());
	}

	@Test
	public void savesTheOpenViewSettings() throws Exception {
		PDFDocument doc = document("One", "Two");
		doc.setInitialPage(1);
		// A numeric magnification is a percentage: "150" becomes the zoom 1.5 that ends the XYZ
		// destination checked below, with 0 and 792 as the left and top of the 792-high page.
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
		// The regex rewrites the object number of the page reference to 6, so the check does not
		// depend on how objects are numbered when saved.
		assertEquals("[6 0 R /XYZ 0 792 1.5]", ((Dictionary) catalog.get("OpenAction")).get("D").toString().replaceAll("\\[\\d+", "[6"));
	}

	@Test
	public void setsAndClearsSecurity() throws Exception {
		PDFDocument doc = document("Secret");
		assertFalse(doc.isEncrypted());
		// Every permission bit is set except the two lowest and the one at 1 << 3; the later check
		// that changes are not allowed rests on that cleared bit. The 128 is the key length, read
		// back below with RC4 as the algorithm.
		doc.setSecurity("user", "owner", new PDFPermissions(0xFFFFFFFC & ~(1 << 3), false), null, 128);
		byte[] secured = bytes(doc);
		// The lambda supplies the user password when the encrypted bytes are opened.
		PDFDocument read = new PDFDocument(new ByteArrayInputStream(secured), () -> "user");
		assertTrue(read.isEncrypted());
		assertEquals("RC4", read.getEncryptionAlgorithm());
		assertEquals(128, read.getEncryptionLength());
		assertTrue(read.hasOpenPassword() && read.hasPermissionsPassword());
		assertFalse(read.getPermissions().isChangeDocumentAllowed());
		// A wrong owner password returns false rather than throwing, and the document stays usable
		// with the user password.
		assertFalse(read.usePermissionsPassword("wrong"));
		assertTrue(read.usePermissionsPassword("owner"));
		assertEquals("Secret", firstLine(read, 0));
		// Removing security takes the owner password; the copy saved afterwards is plain and still
		// holds the text.
		read.clearSecurity("owner");
		PDFDocument plain = reopen(read);
		assertFalse(plain.isEncrypted());
		assertEquals("Secret", firstLine(plain, 0));
		try {
			// Without a password supplier the encrypted bytes cannot be opened, so a PDFException
			// is expected.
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
		// Ff 2 sets the field's Required flag, so with no V value the form has an empty mandatory
		// field.
		field.set("Ff", new IntegerNumber(2));
		Dictionary form = new Dictionary();
		catalog(doc).set("AcroForm", form);
		ArrayObject fields = new ArrayObject();
		form.set("Fields", fields);
		// The field is stored as an indirect object under Fields, but it is the same Java object
		// edited below, so setting V and saving again changes the second result.
		fields.addIndirect(field);
		assertTrue(reopen(doc).hasEmptyMandatoryField());
		field.set("V", new StringObject("Ann"));
		assertFalse(reopen(doc).hasEmptyMandatoryField());
	}

	@Test
	public void flattensTheValueOfAFieldWithoutAppearance() throws Exception {
		PDFDocument doc = document("Form");
		Dictionary field = new Dictionary();
		// One dictionary serves as both the field and its widget annotation, carrying both kinds
		// of key and no AP entry.
		field.set("Type", new NameObject("Annot"));
		field.set("Subtype", new NameObject("Widget"));
		field.set("FT", new NameObject("Tx"));
		field.set("T", new StringObject("city"));
		field.set("V", new StringObject("Berlin"));
		// With no appearance stream, the value has to be drawn from this default appearance:
		// Helvetica at 12 in black.
		field.set("DA", new StringObject("/Helv 12 Tf 0 g"));
		field.set("Rect", RectConverter.toArray(72, 600, 272, 620));
		Dictionary form = new Dictionary();
		catalog(doc).set("AcroForm", form);
		ArrayObject fields = new ArrayObject(), annots = new ArrayObject();
		form.set("Fields", fields);
		fields.addIndirect(field);
		// The same field is also listed in the page's Annots, which is how the widget is found on
		// its page.
		doc.getPage(0).getPageDict().set("Annots", annots);
		annots.addIndirect(field);
		PDFDocument read = reopen(doc);
		// The text check runs on yet another reopened copy, so it shows the value was written into
		// the page content.
		read.flattenFields(true, true);
		assertTrue(reopen(read).getText(0).contains("Berlin"));
	}

	/**
	 * Makes a fresh 2048-bit RSA pair on each call, so every certificate made with one has its own
	 * key.
	 */
	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * A certificate of the subject's key, issued under the issuer's name and signed with its key.
	 */
	private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		// The serial comes from System.nanoTime, so certificates built in one run differ. The
		// validity runs one day (86400000 ms) either side of now, so the certificate is current
		// while signing and verifying. When the names and keys of subject and issuer match, the
		// result is self-signed.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey));
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	/**
	 * A PKCS#12 file with the key under the alias "signer" and its chain, under the password "secret".
	 */
	private static File keyStore(TemporaryFolder folder, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls initialises an empty store, which must happen before any entry is
		// set.
		store.load(null, null);
		// The key password and the store password are both "secret"; chain[0] must be this key's
		// certificate, with any issuers after it.
		store.setKeyEntry("signer", key, "secret".toCharArray(), chain);
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		return file;
	}

	/**
	 * A PKCS#12 file with a key pair and a self-signed certificate, under the password "secret".
	 */
	public static File keyStore(TemporaryFolder folder) throws Exception {
		KeyPair pair = keyPair();
		return keyStore(folder, pair.getPrivate(), certificate("CN=Test Signer", pair.getPublic(), "CN=Test Signer", pair.getPrivate()));
	}

	/**
	 * A one-page document signed in a new field with the information, read back.
	 */
	private PDFDocument signed(SigningInformation info) throws Exception {
		// Signing works on a file path, so the document is first saved to a temporary file and
		// then opened from there.
		File file = folder.newFile();
		document("Contract").saveCopy(file.getPath());
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		// signDocument writes into the file, which is why the result is a new PDFDocument of the
		// same path rather than doc itself.
		doc.signDocument(doc.getPage(0).addSignatureField("Signature1", new RectF(72, 600, 272, 660)), info, null);
		return new PDFDocument(file.getPath(), null);
	}

	private static SignatureAnnotation signature(PDFDocument doc) throws Exception {
		// Returns the first signature annotation on the first page, or null when there is none.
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
		// A signature field that has not been signed yet does not count as an empty mandatory
		// field.
		assertFalse(doc.hasEmptyMandatoryField());
		SigningInformation info = new SigningInformation(keyStore(folder).getPath(), "secret", "signer", "secret");
		info.setReason("Agreed");
		doc.signDocument(field, info, null);

		SignatureAnnotation signed = signature(new PDFDocument(file.getPath(), null));
		assertTrue(signed.getValidity().isValidSignatureHash());
		assertFalse(signed.getValidity().isContentAppended());

		// A page added after signing is content appended; a changed byte breaks the signature.
		PDFDocument later = new PDFDocument(file.getPath(), null);
		// saveDocument on a file-backed document writes an update after the signed bytes, so the
		// hash still matches while content is reported as appended.
		later.appendNewPage(612, 792);
		later.saveDocument();
		SignatureAnnotation appended = signature(new PDFDocument(file.getPath(), null));
		assertTrue(appended.getValidity().isValidSignatureHash() && appended.getValidity().isContentAppended());
		byte[] bytes = Files.readAllBytes(file.toPath());
		// indexOf gives the first occurrence in the file, and the test relies on it lying inside
		// the signed byte range; if the text is absent, indexOf returns -1 and seek throws.
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Demo Version");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(at);
			// Overwrites one byte in place, keeping the length and offsets, so the file still
			// opens but the hash over the signed range no longer matches.
			raf.write('K');
		}
		assertFalse(signature(new PDFDocument(file.getPath(), null)).getValidity().isValidSignatureHash());
	}

	@Test
	public void drawsTheSignatureAsItsAppearanceSays() throws Exception {
		SigningInformation info = new SigningInformation(keyStore(folder).getPath(), "secret", "signer", "secret");
		// The appearance belongs to the signing information, so changes made through look take
		// effect when info is used to sign.
		SignatureAppearance look = info.getSignatureAppearance();
		look.setVisibleName(false);
		look.setVisibleDate(false);
		look.showCertificateDN(false);
		look.setVisibleMisc(false);
		look.setTextLeft("LEFT NOTE");
		// The normal appearance stream (AP N) of the signature widget holds the drawn text as
		// string operands.
		Dictionary ap = (Dictionary) signature(signed(info)).getDictionary().get("AP");
		String text = new String(((StreamObject) ap.get("N")).getData(), StandardCharsets.ISO_8859_1);
		// Content-stream strings are written in parentheses, so these checks match whole operands;
		// the Digitally signed line still appears, even though only the left text was set.
		assertTrue(text, text.contains("(LEFT NOTE)") && text.contains("(Digitally signed)"));
		assertFalse(text, text.contains("Test Signer") || text.contains("Date"));
	}

	@Test
	public void copiesTheImageAndGesturePlaceOfAnAppearance() {
		SignatureAppearance look = new SignatureAppearance(), copy = new SignatureAppearance();
		look.setCustomGesturePos(SignatureAppearance.Position.LEFT);
		look.setImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		copy.setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// setFrom writes look's settings over copy's own, so copy's 1 by 1 image is replaced.
		copy.setFrom(look);
		for (SignatureAppearance each : new SignatureAppearance[] { look.clone(), copy }) {
			// assertSame shows that both the clone and the copy share look's Bitmap by reference.
			assertSame(look.getImage(), each.getImage());
			assertSame(SignatureAppearance.Position.LEFT, each.getCustomGesturePosition());
		}
	}

	@Test
	public void trustsASignerThroughItsTrustedIssuer() throws Exception {
		KeyPair ca = keyPair(), leaf = keyPair();
		X509Certificate caCertificate = certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPrivate());
		// Registers the self-signed CA as trusted through a static setting, before any signature
		// is verified.
		SignatureSettings.addX509Certificate(caCertificate);
		// The leaf certificate is signed with the CA's key, and the store holds the chain leaf
		// first, then the CA.
		File issued = keyStore(folder, leaf.getPrivate(), certificate("CN=Leaf", leaf.getPublic(), "CN=Test CA", ca.getPrivate()), caCertificate);
		SignatureValidity validity = signature(signed(new SigningInformation(issued.getPath(), "secret", "signer", "secret"))).getValidity();
		assertTrue(validity.isValidCertificateChain() && validity.isTrustedChain());
		// A self-signed signer that was never registered does not form a trusted chain.
		assertFalse(signature(signed(new SigningInformation(keyStore(folder).getPath(), "secret", "signer", "secret"))).getValidity().isTrustedChain());
		// A certificate that names the CA as its issuer but is not signed by it breaks the chain.
		File forged = keyStore(folder, leaf.getPrivate(), certificate("CN=Forged", leaf.getPublic(), "CN=Test CA", leaf.getPrivate()));
		validity = signature(signed(new SigningInformation(forged.getPath(), "secret", "signer", "secret"))).getValidity();
		assertFalse(validity.isValidCertificateChain() || validity.isTrustedChain());
	}
}
