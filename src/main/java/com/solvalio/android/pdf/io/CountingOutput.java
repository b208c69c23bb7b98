/*
 * Passes bytes on to the wrapped stream and keeps a running total, starting at zero, of every byte
 * written; getPosition reports that total as the current offset.
 */
package com.solvalio.android.pdf.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that counts the bytes written through it, so that a writer knows the offset of
 * each object.
 */
public class CountingOutput extends FilterOutputStream {
	private long position;

	public CountingOutput(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Forwards the block in one call. The superclass write(byte[]) lands here, so each array
		// is counted once.
		out.write(b, off, len);
		position += len;
	}

	/**
	 * Writes the string's characters as single bytes.
	 */
	public void write(String s) throws IOException {
		write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public long getPosition() {
		return position;
	}
}
