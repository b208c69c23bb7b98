package com.solvalio.android.pdf.digest;

import com.solvalio.android.pdf.content.Tokenizer;

import java.io.IOException;
import java.io.InputStream;

/**
 * The tokens of a content stream or CMap, read from its decoded bytes.
 */
public class ContentStream extends Tokenizer {
	private final InputStream in;
	private int next = -2;

	public ContentStream(InputStream in) {
		this.in = in;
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
