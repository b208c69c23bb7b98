/*
 * Feeds the Tokenizer from an InputStream, holding at most one byte of lookahead. peek reads that
 * byte once and read hands it over, so tokens and inline image data can be read in turn from the
 * same position.
 */
package com.solvalio.android.pdf.digest;

import com.solvalio.android.pdf.content.Tokenizer;
import com.solvalio.android.pdf.io.ByteArrayBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * The tokens of a content stream or CMap, read from its decoded bytes.
 */
public class ContentStream extends Tokenizer {
	private final InputStream in;
	/**
	 * -2 marks that no lookahead byte is held, as -1 already means the end.
	 */
	private int next = -2;

	public ContentStream(InputStream in) {
		this.in = in;
	}

	/**
	 * The data of an inline image, read after its ID operator: the bytes up to the EI operator.
	 */
	public byte[] readInlineData() throws IOException {
		ByteArrayBuilder data = new ByteArrayBuilder();
		// Drops the single whitespace byte after ID.
		read();
		int before = -1, last = -1;
		for (int c = read(); c >= 0; c = read()) {
			// EI counts only after whitespace and before whitespace or the end; for data ending in
			// LF E I, the LF and E already appended are cut off.
			if (isWhitespace(before) && last == 'E' && c == 'I' && (peek() < 0 || isWhitespace(peek()))) {
				byte[] bytes = data.toByteArray();
				return java.util.Arrays.copyOf(bytes, bytes.length - 2);
			}
			data.append((byte) c);
			before = last;
			last = c;
		}
		return data.toByteArray();
	}

	@Override
	protected int peek() throws IOException {
		if (next == -2)
			next = in.read();
		return next;
	}

	@Override
	protected int read() throws IOException {
		int c = peek();
		next = -2;
		return c;
	}
}
