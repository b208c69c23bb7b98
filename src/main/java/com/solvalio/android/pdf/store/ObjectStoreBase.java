/*
 * Keeps a document's indirect objects in a map by object number, each tagged with a reference that
 * carries its generation. Opening from a source reads the header version and startxref, merges
 * cross-reference tables or streams along XRefStm and Prev into xref, copies the kept trailer
 * entries, and sets up decryption when Encrypt is present. getObject later loads each object from
 * its file offset or its object stream, decrypting with decryptor, while encrypt serves saving
 * with security. addObject numbers new objects from nextObjectNumber, which opening moves past
 * every known number.
 */
package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ByteArrayContent;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The objects of a document, by object number, with its trailer. References resolve through it.
 * A store opened from a PDFSource reads the cross-reference data (tables and streams, with the
 * Prev chain of updates) and loads each object when it is first resolved.
 */
public class ObjectStoreBase {
	/**
	 * The trailer entries a store keeps; the others describe one cross-reference section.
	 */
	private static final String[] TRAILER_KEYS = { "Root", "Info", "ID", "Encrypt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	protected Dictionary trailer;
	/**
	 * Loaded or added objects; each number appears at most once, whatever its generation.
	 */
	protected HashMap<Integer, PDFObject> objects = new HashMap<Integer, PDFObject>();
	protected int nextObjectNumber = 1;
	/**
	 * Loading saves and restores this flag, so reading objects never counts as a change.
	 */
	protected boolean modified;

	protected PDFSource source;
	protected PDFContent content;
	protected IPassword password;
	/**
	 * The header's version, major and minor.
	 */
	protected int major = 1, minor = 7;
	/**
	 * Cross-reference rows by object number: {type, offset or object stream, generation or index}.
	 */
	protected HashMap<Integer, long[]> xref = new HashMap<Integer, long[]>();
	/**
	 * The offset of the last cross-reference section, and whether the file uses xref streams.
	 */
	protected long startxref = -1;
	protected boolean xrefStreams;
	/**
	 * The security the source is read with, and the security the next save writes with.
	 */
	protected SecurityHandler decryptor, security;

	protected ObjectStoreBase() {
		trailer = new Dictionary();
		trailer.adopt(this);
	}

	/**
	 * Opens a document: its header, cross-reference data and trailer.
	 */
	public ObjectStoreBase(PDFSource source, IPassword password) throws IOException, PDFException {
		this();
		this.source = source;
		this.password = password;
		content = source.getContent();
		if (content == null)
			throw new PDFException("The source has no content."); //$NON-NLS-1$
		// The header may sit anywhere in the first 1024 bytes; at+8 makes sure both version digits
		// exist, as in %PDF-1.7.
		String head = readText(0, 1024);
		int at = head.indexOf("%PDF-"); //$NON-NLS-1$
		if (at < 0 || head.length() < at + 8)
			throw new PDFException("Not a PDF document."); //$NON-NLS-1$
		// Character.digit gives -1 for a non-digit, so a malformed version is not rejected here.
		major = Character.digit(head.charAt(at + 5), 10);
		minor = Character.digit(head.charAt(at + 7), 10);
		long length = content.length();
		// Searches the last 1024 bytes, and the last startxref wins.
		String tail = readText(Math.max(0, length - 1024), 1024);
		at = tail.lastIndexOf("startxref"); //$NON-NLS-1$
		if (at < 0)
			throw new PDFException("No cross-reference table found."); //$NON-NLS-1$
		try {
			// Takes the first word after the keyword, so startxref, 1234 and %%EOF on separate
			// lines give 1234.
			startxref = Long.parseLong(tail.substring(at + 9).trim().split("\\s+")[0]); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			throw new PDFException("Bad startxref offset."); //$NON-NLS-1$
		}
		// The seen set stops Prev chains that loop.
		readXref(startxref, new HashSet<Long>());
		// Moves nextObjectNumber past every xref row, in case Size is too small.
		for (int number : xref.keySet())
			nextObjectNumber = Math.max(nextObjectNumber, number + 1);
		PDFObject encrypt = trailer.get("Encrypt"); //$NON-NLS-1$
		if (encrypt instanceof Dictionary) {
			// Only the first ID string enters the keys; with none, an empty id is used.
			PDFObject ids = trailer.get("ID"), id = ids instanceof ArrayObject ? ((ArrayObject) ids).get(0) : null; //$NON-NLS-1$
			// Reading and the next save start with the same handler; a wrong password throws here.
			decryptor = security = new SecurityHandler((Dictionary) encrypt, id instanceof StringObject ? ((StringObject) id).getBytes() : new byte[0],
					password == null ? null : password.getPassword());
		}
		// Opening leaves the document unmodified, whatever setting the trailer did.
		modified = false;
	}

	private String readText(long position, int length) throws IOException {
		byte[] bytes = new byte[length];
		int n = Math.max(0, content.read(position, bytes, 0, length));
		return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads the cross-reference section at offset and the sections its Prev entries name. Rows of
	 * a later section win over those of an earlier one.
	 */
	private void readXref(long offset, HashSet<Long> seen) throws IOException, PDFException {
		// An offset already visited ends the recursion.
		if (!seen.add(offset))
			return;
		FileParser parser = new FileParser(this, content, offset);
		PDFObject first = parser.readObject();
		Dictionary section;
		boolean table = first.isKeyword("xref"); //$NON-NLS-1$
		if (table)
			section = readTable(parser);
		else {
			// An xref stream starts as num gen obj; the generation is read and ignored.
			parser.readObject();
			PDFObject obj = parser.readObject().isKeyword("obj") ? parser.readObject() : null; //$NON-NLS-1$
			if (!(first instanceof IntegerNumber) || !(obj instanceof StreamObject))
				throw new PDFException("Broken cross-reference data."); //$NON-NLS-1$
			section = (StreamObject) obj;
			readStreamRows((StreamObject) obj);
		}
		// Trailer entries, Size and the xref format come from the first section read while Root is
		// still unset, normally the newest one.
		if (trailer.getReference("Root") == null) { //$NON-NLS-1$
			for (String key : TRAILER_KEYS)
				trailer.set(key, section.getReference(key));
			nextObjectNumber = Hashes.toInt(section.get("Size")); //$NON-NLS-1$
			xrefStreams = !table;
		}
		PDFObject stream = section.get("XRefStm"); //$NON-NLS-1$
		// A hybrid file's XRefStm is read before Prev, so its rows outrank older sections but not
		// this table's own rows.
		if (table && stream != null)
			readXref((long) stream.toDouble(), seen);
		PDFObject prev = section.get("Prev"); //$NON-NLS-1$
		if (prev != null)
			readXref((long) prev.toDouble(), seen);
	}

	private Dictionary readTable(FileParser parser) throws IOException, PDFException {
		while (true) {
			// Subsections are a first-number and count header followed by rows, until the trailer
			// keyword.
			PDFObject start = parser.readObject();
			if (start.isKeyword("trailer")) { //$NON-NLS-1$
				PDFObject dict = parser.readObject();
				if (dict instanceof Dictionary)
					return (Dictionary) dict;
				break;
			}
			PDFObject count = parser.readObject();
			if (!(start instanceof IntegerNumber) || !(count instanceof IntegerNumber))
				break;
			for (int i = 0; i < count.toDouble(); i++) {
				long offset = (long) parser.readObject().toDouble();
				long generation = (long) parser.readObject().toDouble();
				// Each row is an offset, a generation, and n or f; n becomes type 1 and f type 0.
				boolean used = parser.readObject().isKeyword("n"); //$NON-NLS-1$
				int number = (int) start.toDouble() + i;
				// A row already present came from a newer section and is kept.
				if (!xref.containsKey(number))
					xref.put(number, new long[] { used ? 1 : 0, offset, generation });
			}
		}
		// A malformed header or a non-dictionary trailer ends here.
		throw new PDFException("Broken cross-reference table."); //$NON-NLS-1$
	}

	private void readStreamRows(StreamObject stream) throws PDFException {
		byte[] data = stream.getData();
		ArrayObject w = (ArrayObject) stream.get("W"); //$NON-NLS-1$
		ArrayObject index = (ArrayObject) stream.get("Index"); //$NON-NLS-1$
		if (w == null || w.size() < 3)
			throw new PDFException("Broken cross-reference stream."); //$NON-NLS-1$
		int[] widths = { Hashes.toInt(w.get(0)), Hashes.toInt(w.get(1)), Hashes.toInt(w.get(2)) };
		int pos = 0;
		// Without Index there is one subsection from 0 to Size-1; with Index, each pair gives a
		// first number and a count.
		for (int s = 0; s < (index == null ? 2 : index.size()); s += 2) {
			int first = index == null ? 0 : Hashes.toInt(index.get(s));
			int count = index == null ? Hashes.toInt(stream.get("Size")) : Hashes.toInt(index.get(s + 1)); //$NON-NLS-1$
			// Stops at the end of the data instead of reading past it.
			for (int i = 0; i < count && pos + widths[0] + widths[1] + widths[2] <= data.length; i++) {
				long[] row = new long[3];
				for (int f = 0; f < 3; f++) {
					// Fields are big-endian with the widths from W; W [1 2 1] with bytes 01 00 0F
					// 00 gives type 1, offset 15 and generation 0.
					for (int b = 0; b < widths[f]; b++)
						row[f] = (row[f] << 8) | (data[pos++] & 0xFF);
				}
				// A zero-width type field defaults to 1, an object at a file offset.
				if (widths[0] == 0)
					row[0] = 1;
				if (!xref.containsKey(first + i))
					xref.put(first + i, row);
			}
		}
	}

	public Dictionary getTrailer() {
		return trailer;
	}

	/**
	 * The raw content of the document's source, or null for a new document.
	 */
	public PDFContent getContent() {
		return content;
	}

	/**
	 * Stores the object indirectly under a new number and returns its reference. An object this
	 * store already holds keeps its reference. The document changes only once something refers to
	 * the object.
	 */
	public ReferenceObject addObject(PDFObject obj) {
		ReferenceObject ref = obj.getReference();
		// An object already stored under its own reference keeps it and takes no new number.
		if (ref != null && objects.get(ref.getObjectNumber()) == obj)
			return ref;
		// New objects always get generation 0.
		ref = new ReferenceObject(this, nextObjectNumber++, 0);
		obj.setReference(ref);
		objects.put(ref.getObjectNumber(), obj);
		return ref;
	}

	/**
	 * Returns the object stored under the numbers, loading it from the source when it is first
	 * asked for, or null.
	 */
	public PDFObject getObject(int objectNumber, int generation) throws PDFException {
		PDFObject obj = objects.get(objectNumber);
		long[] row = xref.get(objectNumber);
		// Only rows of type 1 or 2 are loaded; a free or missing row gives whatever objects
		// already holds.
		if (obj == null && row != null && row[0] != 0) {
			boolean wasModified = modified;
			try {
				if (row[0] == 1) {
					FileParser parser = new FileParser(this, content, row[1]);
					// Skips the object number and generation that come before obj.
					parser.readObject();
					parser.readObject();
					// Set before the body is read, so its strings and streams use this object's
					// numbers with the row's generation.
					parser.decrypt(decryptor, objectNumber, (int) row[2]);
					if (!parser.readObject().isKeyword("obj")) //$NON-NLS-1$
						throw new PDFException("Object " + objectNumber + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
					register(objectNumber, (int) row[2], parser.readObject());
				} else
					loadObjectStream((int) row[1]);
			} catch (IOException e) {
				throw new PDFException("Error reading object " + objectNumber + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				modified = wasModified;
			}
			obj = objects.get(objectNumber);
		}
		// A generation that differs from the stored one gives null, just as a missing object does.
		return obj != null && obj.getReference().getGeneration() == generation ? obj : null;
	}

	private void register(int objectNumber, int generation, PDFObject obj) {
		obj.setReference(new ReferenceObject(this, objectNumber, generation));
		objects.put(objectNumber, obj);
	}

	/**
	 * Loads every object of an object stream that the cross-reference data still places there.
	 */
	private void loadObjectStream(int streamNumber) throws IOException, PDFException {
		// The object stream is itself a generation 0 object, loaded through getObject recursively.
		PDFObject stream = getObject(streamNumber, 0);
		if (!(stream instanceof StreamObject))
			throw new PDFException("Object stream " + streamNumber + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
		// Parses the stream's data as a content of its own; this parser is given no decryption.
		FileParser parser = new FileParser(this, new ByteArrayContent(((StreamObject) stream).getData()), 0);
		int count = Hashes.toInt(((StreamObject) stream).get("N")); //$NON-NLS-1$
		int first = Hashes.toInt(((StreamObject) stream).get("First")); //$NON-NLS-1$
		int[] numbers = new int[count];
		long[] offsets = new long[count];
		// The header holds N pairs of object number and offset relative to First.
		for (int i = 0; i < count; i++) {
			numbers[i] = Hashes.toInt(parser.readObject());
			offsets[i] = Hashes.toInt(parser.readObject());
		}
		for (int i = 0; i < count; i++) {
			long[] row = xref.get(numbers[i]);
			// Registers only objects whose xref row still points into this stream and that are not
			// yet loaded; an object rewritten later at a file offset is skipped.
			if (row != null && row[0] == 2 && row[1] == streamNumber && !objects.containsKey(numbers[i])) {
				// First 50 and offset 12 put the object at byte 62.
				parser.pos = first + offsets[i];
				register(numbers[i], 0, parser.readObject());
			}
		}
	}

	/**
	 * Encrypts a string or stream of an indirect object as the next save writes it.
	 */
	public byte[] encrypt(byte[] data, int objectNumber, int generation) throws PDFException {
		// Uses security, which can differ from decryptor once the save's security changes; with
		// null, data is written as it is.
		return security == null ? data : security.encrypt(data, objectNumber, generation);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
