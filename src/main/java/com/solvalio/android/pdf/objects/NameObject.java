/*
 * Holds a name that isName compares without regard to case. writeName produces the escaped syntax
 * used both for name objects and for dictionary keys.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A PDF name. Its text form (toString) is the bare name.
 */
public class NameObject extends PDFObject {
	private final String name;

	public NameObject(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isName(String other) {
		return name.equalsIgnoreCase(other);
	}

	@Override
	public PDFObject copy() {
		return new NameObject(name);
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		writeName(out, name);
	}

	/**
	 * Writes /name, with # and two hex digits for delimiters, '#' and bytes outside 33 to 126.
	 */
	static void writeName(CountingOutput out, String name) throws IOException {
		out.write('/');
		// Encodes the name as UTF-8 and escapes it byte by byte: a space becomes #20, and A/B is
		// written as /A#2FB.
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c < 33 || c > 126 || "#()<>[]{}/%".indexOf(c) >= 0) //$NON-NLS-1$
				out.write(String.format("#%02X", c)); //$NON-NLS-1$
			else
				out.write(c);
		}
	}

	/**
	 * Writes /name into a content stream being written.
	 */
	public static void write(StreamObject writer, String name) throws PDFException {
		// Writing to an in-memory stream cannot fail, so an IOException is rethrown unchecked
		// rather than declared.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try {
			writeName(new CountingOutput(bytes), name);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		writer.writeBytes(bytes.toByteArray());
	}

	@Override
	public String toString() {
		// Returns the bare text, without the slash and escapes that write adds.
		return name;
	}
}
