/*
 * Wraps a bare token whose text is written exactly as read. isKeyword compares case-sensitively,
 * unlike isName, and copies return this same instance rather than a new one.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;

/**
 * A bare word read from PDF syntax: the booleans true and false, an operator or a delimiter that
 * a parser hands on.
 */
public class KeywordObject extends PDFObject {
	private final String keyword;

	public KeywordObject(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public boolean isKeyword(String other) {
		return keyword.equals(other);
	}

	@Override
	public PDFObject copy() {
		return this;
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		out.write(keyword);
	}
}
