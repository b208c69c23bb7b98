/*
 * Serves reads straight from a MappedByteBuffer whose capacity is the content's length. append and
 * setBytes always throw IOException, so a document on this content cannot be changed in place.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/**
 * Document content in a read-only memory-mapped file; it can't be written.
 */
public class MappedContent implements PDFContent {
	private final MappedByteBuffer buffer;

	public MappedContent(MappedByteBuffer buffer) {
		this.buffer = buffer;
	}

	public void append(byte[] buff) throws IOException {
		throw new IOException("Mapped content is read-only"); //$NON-NLS-1$
	}

	public void close() {
	}

	public long length() {
		return buffer.capacity();
	}

	public int read(long position) {
		return position < 0 || position >= buffer.capacity() ? -1 : buffer.get((int) position) & 0xFF;
	}

	public int read(long position, byte[] dest, int offset, int length) {
		if (position >= buffer.capacity())
			return -1;
		int n = (int) Math.min(length, buffer.capacity() - position);
		// Reads go through a duplicate, so the shared buffer's position never moves and two reads
		// don't disturb each other's position.
		ByteBuffer view = buffer.duplicate();
		view.position((int) position);
		view.get(dest, offset, n);
		return n;
	}

	public void setBytes(byte[] src, long offset) throws IOException {
		throw new IOException("Mapped content is read-only"); //$NON-NLS-1$
	}

	public void writeContents(OutputStream out) throws IOException {
		writeContents(out, 0, buffer.capacity());
	}

	public void writeContents(OutputStream out, long byteStart, long numBytes) throws IOException {
		// The whole range is copied into one array of numBytes bytes before it is written.
		byte[] bytes = new byte[(int) numBytes];
		read(byteStart, bytes, 0, bytes.length);
		out.write(bytes);
	}
}
