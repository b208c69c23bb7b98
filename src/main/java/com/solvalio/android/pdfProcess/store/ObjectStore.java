/*
 * Holds a PDF's objects for editing and writing. A store is either a new empty document or one
 * read from a source. write and save choose between a whole file and an update appended after the
 * original bytes; the update is used only while the security handler is the one the file was read
 * with. Before writing, an Importer walks references from the roots, copying objects of other
 * documents into this store and gathering the objects to write in object-number order. sign needs
 * save to have appended the signature dictionary to content before the signature is filled in.
 */
package com.solvalio.android.pdfProcess.store;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.NullObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.security.CryptMethod;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.EmptyPDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdfProcess.signing.SignatureBuilder;
import com.solvalio.android.pdfProcess.xref.XRefWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.TreeMap;

/**
 * The object store of a PDFDocument: a new document or one read from a source, written whole to
 * a stream or saved back to its source as an update.
 */
public class ObjectStore extends ObjectStoreBase {
	/**
	 * Objects of other documents copied into this store, with the references of their copies.
	 */
	private final IdentityHashMap<PDFObject, ReferenceObject> imported = new IdentityHashMap<PDFObject, ReferenceObject>();

	/**
	 * A new document: a trailer with the file ID, a catalog and an empty page tree.
	 */
	public ObjectStore(ArrayObject fileId) {
		// A new document has an empty source, and its Pages dictionary starts with no Kids and a
		// Count of 0.
		source = new EmptyPDFSource();
		Dictionary pages = new Dictionary();
		pages.set("Type", new NameObject("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		pages.set("Kids", new ArrayObject()); //$NON-NLS-1$
		pages.set("Count", new IntegerNumber(0)); //$NON-NLS-1$
		Dictionary catalog = new Dictionary();
		catalog.set("Type", new NameObject("Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		// Pages and catalog become indirect objects; the trailer's Root is where writeWhole starts
		// its walk.
		catalog.set("Pages", addObject(pages)); //$NON-NLS-1$
		trailer.set("Root", addObject(catalog)); //$NON-NLS-1$
		trailer.set("ID", fileId); //$NON-NLS-1$
	}

	public ObjectStore(PDFSource source, IPassword password) throws IOException, PDFException {
		super(source, password);
	}

	/**
	 * Whether the document has changed since it was loaded or last saved.
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * The major version of the PDF file.
	 */
	public int getMajorVersion() {
		return major;
	}

	/**
	 * The minor version of the PDF file.
	 */
	public int getMinorVersion() {
		return minor;
	}

	public void setMajorVersion(int major) {
		this.major = major;
	}

	public void setMinorVersion(int minor) {
		this.minor = minor;
	}

	public PDFSource getSource() {
		return source;
	}

	/**
	 * The security handler, or null when the document is not encrypted.
	 */
	public SecurityHandler getSecurity() {
		return security;
	}

	/**
	 * Security is cleared: the next save writes the document unencrypted.
	 */
	public void clearSecurity() {
		security = null;
		// When the file was read encrypted, security now differs from decryptor, so write and save
		// take the whole-file path.
		trailer.remove("Encrypt"); //$NON-NLS-1$
	}

	/**
	 * The next save writes the document encrypted with these passwords, permissions and key length,
	 * in AES when the present security uses it.
	 */
	public void setSecurity(String user, String owner, PDFPermissions permissions, byte[] docId, int keyLength) throws PDFException {
		// The last argument is true only when a handler is present and does not use RC4, so an
		// unencrypted document gets false. Security now differs from decryptor, so the next write
		// or save rewrites the whole file.
		security = new SecurityHandler(user, owner, permissions, docId, keyLength, security != null && security.getCryptMethod() != CryptMethod.RC4);
		trailer.set("Encrypt", security.getEncryptDictionary()); //$NON-NLS-1$
	}

	/**
	 * Adds the copy of a page dictionary of another document, with its references mapped through
	 * rt, and maps the page's reference to the copy's. The objects it refers to are copied too,
	 * except pages, which are mapped when they are copied themselves.
	 */
	public PDFObject importPage(ReferenceObject src, Dictionary clone, Hashtable rt) throws PDFException {
		// References to pages already imported are mapped through rt before the clone gets its own
		// number.
		clone.remapReferences(rt);
		ReferenceObject ref = addObject(clone);
		// Recorded in rt so later pages that refer to this one map to the copy; imported lets
		// Importer map references to the same page object it meets while walking.
		rt.put(src, ref);
		PDFObject page = src.getObject();
		if (page != null)
			imported.put(page, ref);
		// Own references are not followed, and every non-page object the page reaches is copied.
		// References to pages of other documents that are not yet copied stay as they are, to be
		// mapped when those pages are imported or replaced by null at write time.
		new Importer(false, true).run(clone);
		return ref;
	}

	/**
	 * Writes the document to the stream: whole, or as its source followed by an update.
	 */
	public void write(OutputStream outputStream, boolean rewrite) throws IOException, PDFException {
		boolean wasModified = modified;
		// An update can be appended only when there are original bytes and security is unchanged;
		// otherwise the whole file is written.
		if (rewrite || content == null || security != decryptor)
			writeWhole(outputStream);
		else {
			content.writeContents(outputStream);
			// The update's offsets start after the copied original, at content.length().
			writeUpdate(outputStream, content.length());
		}
		outputStream.flush();
		// modified goes back to its value before writing, so writing a copy to a stream leaves it
		// unchanged.
		modified = wasModified;
	}

	/**
	 * Saves the document back to its source as an update appended to it, or whole when its
	 * security changed. The source stays open for reading.
	 */
	public void save() throws IOException, PDFException {
		boolean wasModified = modified;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A security change needs a whole rewrite that replaces the source's bytes; the returned
		// offset becomes startxref, the Prev of the next update.
		if (security != decryptor) {
			startxref = writeWhole(bytes);
			OutputStream out = source.getOutputStream(false);
			out.write(bytes.toByteArray());
			out.close();
			// Every object of the document is in memory now, and the file holds it as written.
			decryptor = security;
			xref.clear();
		} else {
			// The update's offsets start where the existing file ends, and its bytes are appended
			// to content in memory.
			long base = content.length();
			startxref = writeUpdate(bytes, base);
			content.append(bytes.toByteArray());
		}
		modified = wasModified;
	}

	/**
	 * Signs the document: saves it back to its source (with sigDocId, when given, as the ID of
	 * this version) and fills in the signature of the builder over the saved file.
	 */
	public void sign(String sigDocId, SignatureBuilder builder) throws IOException, PDFException {
		PDFObject ids = trailer.get("ID"); //$NON-NLS-1$
		// Only a two-element ID array is changed: its second element is replaced by sigDocId, in
		// the same string form the signature's Contents uses.
		if (sigDocId != null && ids instanceof ArrayObject && ((ArrayObject) ids).size() == 2) {
			((ArrayObject) ids).removeAt(1);
			((ArrayObject) ids).add(new StringObject(sigDocId.getBytes(StandardCharsets.ISO_8859_1), 1));
		}
		// save comes first because the ByteRange offsets and the signed bytes are known only once
		// the update holding the signature dictionary is appended.
		save();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		content.writeContents(file);
		byte[] bytes = file.toByteArray();
		// sign fills ByteRange and Contents in place without moving bytes, and the signed bytes
		// replace content, so later saves append after them.
		builder.sign(bytes);
		content.setBytes(bytes, 0);
	}

	/**
	 * Writes the objects the trailer reaches as a whole file; returns the xref section's offset.
	 */
	private long writeWhole(OutputStream outputStream) throws IOException, PDFException {
		CountingOutput out = new CountingOutput(outputStream);
		// The header carries the version held in major and minor.
		out.write("%PDF-" + major + "." + minor + "\n%\u00e2\u00e3\u00cf\u00d3\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		XRefWriter writer = new XRefWriter(false);
		// Walks from the trailer and follows this store's own references, so only reachable
		// objects are written, in object-number order; objects of other documents that are met are
		// copied in.
		writeObjects(out, new Importer(true, false).run(trailer), writer);
		return finish(out, writer, 0, true);
	}

	/**
	 * Writes every object in memory and a cross-reference section whose offsets start at base;
	 * returns the section's offset.
	 */
	private long writeUpdate(OutputStream outputStream, long base) throws IOException, PDFException {
		// Every object in memory plus the trailer are roots. Own references are not followed, so
		// only loaded objects are written, but objects of other documents they reach are still
		// copied and written.
		ArrayList<PDFObject> roots = new ArrayList<PDFObject>(objects.values());
		roots.add(trailer);
		CountingOutput out = new CountingOutput(outputStream);
		// Starts the update on a new line after the existing bytes.
		out.write("\n"); //$NON-NLS-1$
		XRefWriter writer = new XRefWriter(true);
		writeObjects(out, new Importer(false, false).run(roots.toArray(new PDFObject[0])), writer);
		return finish(out, writer, base, false);
	}

	private void writeObjects(CountingOutput out, TreeMap<Integer, PDFObject> list, XRefWriter writer) throws IOException {
		for (PDFObject obj : list.values()) {
			ReferenceObject ref = obj.getReference();
			// Offsets are recorded relative to this output; base is passed on when the section is
			// written.
			writer.addEntry(ref, out.getPosition());
			out.write(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
			// The Encrypt dictionary is written as it is.
			obj.write(out, ref.equals(trailer.getReference("Encrypt")) ? null : this, ref.getObjectNumber(), ref.getGeneration()); //$NON-NLS-1$
			out.write("\nendobj\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the cross-reference section, the trailer and startxref; returns the section's offset.
	 */
	private long finish(CountingOutput out, XRefWriter writer, long base, boolean whole) throws IOException, PDFException {
		long start;
		if (xrefStreams) {
			start = writer.writeXrefStream(this, out, base, startxref, whole);
			// The xref stream, which writeXrefStream added last, is not an object of the document.
			objects.remove(nextObjectNumber - 1);
		} else {
			// The table starts at the current position, shifted by base to an offset in the whole
			// file.
			start = base + out.getPosition();
			writer.writeXrefTable(out, base, whole);
			// Size and Prev go on a copy so the live trailer keeps neither. A whole file's Size is
			// one more than its highest object number and an update's is nextObjectNumber; Prev
			// points at the previous section.
			Dictionary copy = (Dictionary) trailer.copy();
			copy.set("Size", new IntegerNumber(whole ? writer.getMaxObjectNumber() + 1 : nextObjectNumber)); //$NON-NLS-1$
			if (!whole)
				copy.set("Prev", new LongNumber(startxref)); //$NON-NLS-1$
			out.write("trailer\n"); //$NON-NLS-1$
			// Written with no store, as the Encrypt dictionary is, so its entries are written as
			// they are.
			copy.write(out, null, 0, 0);
			out.write("\n"); //$NON-NLS-1$
		}
		// startxref records the section's offset in the whole file, and the same offset is
		// returned for the caller to keep.
		out.write("startxref\n" + start + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return start;
	}

	/**
	 * Walks objects through their references, gathering the indirect objects it reaches. A
	 * reference to an object of another document is replaced by the reference of a copy in this
	 * store. It serves as the map of remapReferences, which asks it about every reference it meets.
	 */
	private class Importer extends Hashtable {
		/**
		 * found maps object numbers to objects and marks what was visited, and queue holds objects
		 * whose references are still to be remapped. replacement is what get returns for the key
		 * last asked about, and failure keeps an exception that containsKey can't throw.
		 */
		private final boolean follow, eager;
		private final TreeMap<Integer, PDFObject> found = new TreeMap<Integer, PDFObject>();
		private final ArrayDeque<PDFObject> queue = new ArrayDeque<PDFObject>();
		private PDFObject replacement;
		private PDFException failure;

		/**
		 * follow: also walk this store's own references. eager: a copy made while pages are still
		 * being copied, which leaves references to other documents' pages for later.
		 */
		Importer(boolean follow, boolean eager) {
			this.follow = follow;
			this.eager = eager;
		}

		/**
		 * Roots with a reference are gathered like any reached object, while roots without one,
		 * such as the trailer, are walked but not returned. Walking stops once a failure is
		 * recorded, and that failure is then thrown.
		 */
		TreeMap<Integer, PDFObject> run(PDFObject... roots) throws PDFException {
			for (PDFObject root : roots) {
				if (root.getReference() != null)
					visit(root);
				else
					queue.add(root);
			}
			while (!queue.isEmpty() && failure == null)
				queue.poll().remapReferences(this);
			if (failure != null)
				throw failure;
			return found;
		}

		private void visit(PDFObject obj) {
			// found.put returns null only the first time an object number is seen, so each object
			// is queued once and reference cycles end.
			if (obj != null && found.put(obj.getReference().getObjectNumber(), obj) == null)
				queue.add(obj);
		}

		/**
		 * false keeps a reference and true replaces it with get's value. get returns what the last
		 * containsKey stored, so for each reference the two must be called in that order.
		 */
		@Override
		public synchronized boolean containsKey(Object key) {
			ReferenceObject ref = (ReferenceObject) key;
			try {
				// This store's own references are always kept; when following, the object each one
				// names is loaded and queued.
				if (ref.getStore() == ObjectStore.this) {
					if (follow)
						visit(getObject(ref.getObjectNumber(), ref.getGeneration()));
					return false;
				}
				PDFObject target = ref.getObject();
				// A reference that resolves to nothing is kept as it is.
				if (target == null)
					return false;
				// A target already in this store is queued, and the foreign reference is replaced
				// by the target's own.
				ReferenceObject own = target.getReference();
				if (own == null || own.getStore() != ObjectStore.this) {
					own = imported.get(target);
					// A page of another document that was never imported is kept for later while
					// pages are being imported. When writing it becomes null, so no other
					// document's page is pulled in.
					if (own == null && isPage(target)) {
						replacement = new NullObject();
						return !eager;
					}
					// Any other foreign object is copied once, added with a new number, recorded
					// in imported, and queued so its own references are imported too.
					if (own == null) {
						PDFObject copy = target.copy();
						own = addObject(copy);
						imported.put(target, own);
						visit(copy);
					}
				} else
					visit(target);
				replacement = own;
				return true;
			} catch (PDFException e) {
				// The exception is kept for run to throw, and false keeps the reference in the
				// meantime.
				failure = e;
				return false;
			}
		}

		private boolean isPage(PDFObject obj) throws PDFException {
			// Pages dictionaries count too, so page tree nodes of other documents are treated as
			// pages.
			PDFObject type = obj instanceof Dictionary ? ((Dictionary) obj).get("Type") : null; //$NON-NLS-1$
			return type != null && (type.isName("Page") || type.isName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public synchronized Object get(Object key) {
			return replacement;
		}
	}
}
