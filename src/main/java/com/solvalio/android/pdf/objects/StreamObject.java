/*
 * Holds a stream's dictionary and its data in two forms, encoded as the file holds it and decoded,
 * and converts between them lazily. getData decodes once and caches the result. Every edit goes
 * through setStreamData, which drops the encoded form. write re-encodes only when the encoded form
 * is missing, and sets Length from the bytes it actually writes.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.io.Filters;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF stream: its dictionary and its data. Data set with setStreamData is encoded when the
 * stream is written: with FlateDecode when that is the stream's filter; under any other filter
 * the Filter and DecodeParms entries are dropped and the data is written as it is.
 */
public class StreamObject extends Dictionary {
	/**
	 * The data as it stands in the file (encoded), or null until it is encoded from decoded.
	 */
	protected byte[] data;
	/**
	 * The data with its filters undone, or null until getData or setStreamData fills it.
	 */
	protected byte[] decoded;

	/**
	 * A stream with the entries of the dictionary, which stays unchanged.
	 */
	public StreamObject(Dictionary dict) {
		// The entries are copied, so later changes to dict do not reach this stream; data and
		// decoded stay null.
		entries.putAll(dict.entries);
	}

	/**
	 * A stream read from a file: its entries and its data as the file holds it.
	 */
	public StreamObject(Dictionary dict, byte[] encoded) {
		this(dict);
		data = encoded;
	}

	/**
	 * The decoded data.
	 */
	public byte[] getData() throws PDFException {
		// After setStreamData, decoded already holds the new bytes, so no decoding runs.
		if (decoded == null)
			decoded = Filters.decode(data, get("Filter"), get("DecodeParms")); //$NON-NLS-1$ //$NON-NLS-2$
		return decoded;
	}

	public InputStream getStream() throws PDFException {
		return new ByteArrayInputStream(getData());
	}

	/**
	 * Puts q before the stream's content, so that a later Q restores the state it began with.
	 */
	public void saveGraphicsState() throws PDFException {
		// Each edit decodes first and stores the joined bytes as new decoded data, so the stream
		// is encoded again at the next write.
		setStreamData(concat("q\n".getBytes(StandardCharsets.ISO_8859_1), getData())); //$NON-NLS-1$
	}

	/**
	 * Puts Q after the stream's content.
	 */
	public void restoreGraphicsState() throws PDFException {
		setStreamData(concat(getData(), "\nQ\n".getBytes(StandardCharsets.ISO_8859_1))); //$NON-NLS-1$
	}

	/**
	 * Appends bytes to the stream's content.
	 */
	public void writeBytes(byte[] bytes) throws PDFException {
		setStreamData(concat(getData(), bytes));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] joined = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	/**
	 * Replaces the stream's data with the given unencoded bytes.
	 */
	public void setStreamData(byte[] bytes) {
		// With data set to null, write must encode from decoded, so the two forms never disagree.
		decoded = bytes;
		data = null;
		changed();
	}

	private byte[] encode() throws IOException {
		PDFObject filter = getReference("Filter"); //$NON-NLS-1$
		// Only a FlateDecode filter is kept; DecodeParms is removed because the data is deflated
		// plainly.
		if (filter != null && filter.isName("FlateDecode")) { //$NON-NLS-1$
			entries.remove("DecodeParms"); //$NON-NLS-1$
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
			deflater.write(decoded);
			// close finishes the deflate stream; calling toByteArray before it would miss the
			// final block.
			deflater.close();
			return bytes.toByteArray();
		}
		// Any other Filter value is removed, so the dictionary matches the raw bytes that follow.
		entries.remove("Filter"); //$NON-NLS-1$
		entries.remove("DecodeParms"); //$NON-NLS-1$
		return decoded;
	}

	@Override
	public PDFObject copy() {
		// The byte arrays are shared with the original; setStreamData replaces the arrays instead
		// of writing into them.
		StreamObject copy = new StreamObject(new Dictionary());
		copyEntries(copy);
		copy.data = data;
		copy.decoded = decoded;
		return copy;
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		// Encoding here, not in setStreamData, means several edits in a row are encoded only once.
		if (data == null)
			data = encode();
		byte[] written = target == null ? data : encrypted(target, data, num, gen);
		// Length must be in the entries before super.write writes the dictionary. When encrypting,
		// it counts the encrypted bytes, since those are what appear after the stream keyword.
		entries.put("Length", new IntegerNumber(written.length)); //$NON-NLS-1$
		super.write(out, target, num, gen);
		out.write("\nstream\n"); //$NON-NLS-1$
		out.write(written);
		out.write("\nendstream"); //$NON-NLS-1$
	}
}
