package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A PDF string: its bytes, and whether it is written as a literal (type 0) or a hex string
 * (type 1). As text it is PDFDocEncoding, or UTF-16BE after the FE FF byte order mark.
 */
public class StringObject extends PDFObject {
	/**
	 * The characters of PDFDocEncoding's codes 0x18 to 0x1F and 0x80 to 0xA0 where they differ
	 * from Latin-1 (0 marks an undefined code).
	 */
	private static final String DOC_LOW = "\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC"; //$NON-NLS-1$
	private static final String DOC_HIGH = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018" //$NON-NLS-1$
			+ "\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E\u0000\u20AC"; //$NON-NLS-1$

	private byte[] bytes;
	private int type;

	public StringObject(byte[] bytes, int type) {
		this.bytes = bytes;
		this.type = type;
	}

	/**
	 * A literal string holding the text in PDFDocEncoding, or in UTF-16BE when the text has a
	 * character that PDFDocEncoding lacks.
	 */
	public StringObject(String text) {
		bytes = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			int code = docCode(text.charAt(i));
			if (code < 0) {
				byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
				bytes = new byte[utf16.length + 2];
				bytes[0] = (byte) 0xFE;
				bytes[1] = (byte) 0xFF;
				System.arraycopy(utf16, 0, bytes, 2, utf16.length);
				return;
			}
			bytes[i] = (byte) code;
		}
	}

	private static int docCode(char c) {
		if (c < 0x18 || (c >= 0x20 && c < 0x7F) || (c > 0xA0 && c <= 0xFF && c != 0xAD))
			return c;
		int i = DOC_LOW.indexOf(c);
		if (i >= 0)
			return 0x18 + i;
		i = DOC_HIGH.indexOf(c);
		return c != 0 && i >= 0 ? 0x80 + i : -1;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * The string as text.
	 */
	public String getStringValue() {
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			int c = b & 0xFF;
			if (c >= 0x18 && c < 0x20)
				sb.append(DOC_LOW.charAt(c - 0x18));
			else if (c >= 0x80 && c <= 0xA0)
				sb.append(DOC_HIGH.charAt(c - 0x80));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Sets how the string is written: 0 literal, 1 hex.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public PDFObject copy() {
		return new StringObject(Arrays.copyOf(bytes, bytes.length), type);
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		byte[] data = target == null ? bytes : encrypted(target, bytes, num, gen);
		if (type == 1) {
			StringBuilder sb = new StringBuilder(data.length * 2 + 2).append('<');
			for (byte b : data)
				sb.append(String.format("%02X", b & 0xFF)); //$NON-NLS-1$
			out.write(sb.append('>').toString());
			return;
		}
		out.write('(');
		for (byte b : data) {
			if (b == '(' || b == ')' || b == '\\') {
				out.write('\\');
				out.write(b);
			} else if (b == '\r') {
				out.write("\\r"); //$NON-NLS-1$
			} else {
				out.write(b);
			}
		}
		out.write(')');
	}
}
