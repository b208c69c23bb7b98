/*
 * Round-trips a table document through encryption and back: encrypted saves it with a user and an
 * owner password at a given key length, and open reads it again and checks the page text. Every
 * successful open therefore also proves that the content decrypted correctly. The tests then read
 * the handler for the algorithm, key length, revision and permission bits, and check which
 * passwords open the file.
 */
package com.solvalio.android.pdfProcess.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.ByteArrayPDFSource;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class SecurityTest {
	/**
	 * Everything allowed but changing the document and its annotations.
	 */
	private static final int FLAGS = 0xFFFFFFFC & ~(1 << 3) & ~(1 << 5);

	private static IPassword password(String text) {
		return () -> text;
	}

	private static byte[] id(ObjectStore store) throws PDFException {
		// Takes the first string of the trailer's ID array; encrypted hands it to setSecurity as
		// the document ID.
		return ((StringObject) ((ArrayObject) store.getTrailer().get("ID")).get(0)).getBytes();
	}

	/**
	 * The test document, saved encrypted with the passwords "user" and "owner".
	 */
	private static byte[] encrypted(int keyLength) throws Exception {
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(ObjectStoreTest.tableDocument()), null);
		store.setSecurity("user", "owner", new PDFPermissions(FLAGS, false), id(store), keyLength);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.write(out, false);
		return out.toByteArray();
	}

	private static ObjectStore open(byte[] document, String password) throws Exception {
		// A null password means opening without one; any other text is wrapped in an IPassword
		// that returns it.
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(document), password == null ? null : password(password));
		assertEquals(ObjectStoreTest.TEXT, ObjectStoreTest.text(ObjectStoreTest.page(store)));
		return store;
	}

	@Test
	public void opensWithTheUserOrTheOwnerPassword() throws Exception {
		byte[] document = encrypted(128);

		SecurityHandler security = open(document, "user").getSecurity();
		assertEquals("RC4", security.getCryptMethod().getAlgorithm());
		assertEquals(128, security.getKeyLength());
		assertTrue(security.hasUserPassword());
		assertTrue(security.hasOwnerPassword());
		// Opening with the user password alone leaves the owner rights unset, so the cleared
		// change bit still applies.
		assertFalse(security.getPermissions().ownerPasswordEntered());
		assertFalse(security.getPermissions().isChangeDocumentAllowed());
		// The permissions password is tried once the document is open.
		assertFalse(security.usePermissionsPassword("user"));
		assertTrue(security.usePermissionsPassword("owner"));
		assertTrue(security.getPermissions().ownerPasswordEntered());

		assertTrue(open(document, "owner").getSecurity().getPermissions().ownerPasswordEntered());
		// The user password is not empty, so no password, an empty one and a wrong one must each
		// fail with PDFException.
		for (String wrong : new String[] { null, "", "wrong" }) {
			try {
				open(document, wrong);
				fail("opened without its password");
			} catch (PDFException expected) {
			}
		}
	}

	@Test
	public void readsTheRulesOfEachRevision() throws Exception {
		// The permission bits: each accessor reads its own bit of /P.
		PDFPermissions permissions = open(encrypted(128), "user").getSecurity().getPermissions();
		assertTrue(permissions.isAssembleDocumentAllowed());
		assertTrue(permissions.isExtractTextGraphicsAllowed());
		assertFalse(permissions.isChangeDocumentAllowed());
		assertFalse(permissions.isModifyAnnotsAllowed());

		// 40 bits give RC4 of revision 2, 256 bits AES of revision 6; both open with either password.
		for (int bits : new int[] { 40, 256 }) {
			byte[] document = encrypted(bits);
			SecurityHandler security = open(document, "user").getSecurity();
			assertEquals(bits, security.getKeyLength());
			assertEquals(bits == 40 ? "RC4" : "AES", security.getCryptMethod().getAlgorithm());
			assertEquals(bits == 40 ? 2 : 6, (int) security.getEncryptDictionary().get("R").toDouble());
			assertTrue(open(document, "owner").getSecurity().getPermissions().ownerPasswordEntered());
		}

		// Without an owner password the user password is both; with an empty user password the
		// document opens without one.
		ObjectStore store = new ObjectStore(new ByteArrayPDFSource(ObjectStoreTest.tableDocument()), null);
		store.setSecurity("", null, new PDFPermissions(), id(store), 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.write(out, true);
		SecurityHandler security = open(out.toByteArray(), null).getSecurity();
		assertFalse(security.hasUserPassword());
		assertFalse(security.hasOwnerPassword());
		assertTrue(security.getPermissions().ownerPasswordEntered());
		// The document is opened again to read the Info dictionary: its producer string must come
		// back as "Test (1)" through encryption and decryption.
		Dictionary info = (Dictionary) open(out.toByteArray(), null).getTrailer().get("Info");
		assertEquals("Test (1)", ((StringObject) info.get("Producer")).getStringValue());
	}
}
