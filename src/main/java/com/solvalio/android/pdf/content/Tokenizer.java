/*
 * Splits PDF bytes into tokens for subclasses that supply peek and read over some byte source.
 * readToken skips whitespace and comments, then decides by the first byte: / starts a name, ( a
 * literal string, << or >> a dictionary keyword, < a hex string, a sign, dot or digit a number,
 * and any other delimiter a one-character keyword. Strings pass through string, which a subclass
 * can override to change their bytes.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.ByteArrayBuilder;
import com.solvalio.android.pdf.io.Filters;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.KeywordObject;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.NullObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StringObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tokens of PDF syntax from bytes: names, strings, numbers, null, and keywords, which
 * include the delimiters [ ] { } &lt;&lt; &gt;&gt;.
 */
public abstract class Tokenizer {
	/**
	 * Bytes that end a word; together with whitespace they make every other byte regular.
	 */
	private static final String DELIMITERS = "()<>[]{}/%"; //$NON-NLS-1$

	/**
	 * The next byte without taking it, or -1 at the end.
	 */
	protected abstract int peek() throws IOException;

	/**
	 * Takes the next byte, or -1 at the end.
	 */
	protected abstract int read() throws IOException;

	protected static boolean isWhitespace(int c) {
		// The six PDF whitespace bytes: NUL, tab, LF, form feed, CR and space.
		return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
	}

	protected static boolean isRegular(int c) {
		// -1 at the end is never regular, so the word and name loops stop there.
		return c >= 0 && !isWhitespace(c) && DELIMITERS.indexOf(c) < 0;
	}

	protected void skipWhitespace() throws IOException {
		for (int c = peek(); isWhitespace(c) || c == '%'; c = peek()) {
			if (c == '%') {
				// A comment runs from % to the end of the line; the CR or LF that ends it is
				// consumed too.
				while (c >= 0 && c != 10 && c != 13)
					c = read();
			} else
				read();
		}
	}

	protected String readWord() throws IOException {
		StringBuilder word = new StringBuilder();
		while (isRegular(peek()))
			word.append((char) read());
		return word.toString();
	}

	/**
	 * Reads the next token; EOFObject at the end.
	 */
	public PDFObject readToken() throws IOException, PDFException {
		skipWhitespace();
		int c = read();
		if (c < 0)
			return new EOFObject();
		if (c == '/')
			return new NameObject(readName());
		if (c == '(')
			return new StringObject(string(readLiteral()), 0);
		if ((c == '<' || c == '>') && peek() == c) {
			read();
			return new KeywordObject(c == '<' ? "<<" : ">>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (c == '<')
			return new StringObject(string(readHex()), 1);
		if (!isRegular(c))
			return new KeywordObject(String.valueOf((char) c));
		String word = (char) c + readWord();
		// A word starting with a sign, dot or digit is always a number; anything else is a
		// keyword, or null for the word null.
		if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9'))
			return number(word);
		return word.equals("null") ? new NullObject() : new KeywordObject(word); //$NON-NLS-1$
	}

	/**
	 * The bytes of a string as the reader hands them on; a reader of encrypted data decrypts them.
	 */
	protected byte[] string(byte[] bytes) throws PDFException {
		return bytes;
	}

	protected static PDFObject number(String word) {
		try {
			// 12 gives an IntegerNumber, 3000000000 a LongNumber past int range, 1.5 a RealNumber;
			// a word that doesn't parse, such as 1.2.3 or --5, gives RealNumber 0.
			if (word.indexOf('.') >= 0)
				return new RealNumber(Double.parseDouble(word));
			long value = Long.parseLong(word);
			return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? new IntegerNumber((int) value) : new LongNumber(value);
		} catch (NumberFormatException e) {
			return new RealNumber(0);
		}
	}

	private String readName() throws IOException {
		ByteArrayBuilder bytes = new ByteArrayBuilder();
		while (isRegular(peek())) {
			int c = read();
			// #xx puts one byte in the name: /A#20B reads as A, space, B. A # with one hex digit
			// uses that digit alone; a # with none stays as it is.
			if (c == '#' && Character.digit(peek(), 16) >= 0) {
				c = Character.digit(read(), 16);
				if (Character.digit(peek(), 16) >= 0)
					c = c * 16 + Character.digit(read(), 16);
			}
			bytes.append((byte) c);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private byte[] readLiteral() throws IOException {
		ByteArrayBuilder bytes = new ByteArrayBuilder();
		int depth = 0;
		for (int c = read(); c >= 0; c = read()) {
			// Nested parentheses are counted, so (a(b)c) yields a(b)c; only a ) at depth 0 ends
			// the string.
			if (c == ')' && depth-- == 0)
				break;
			if (c == '(')
				depth++;
			else if (c == 13) {
				// A bare CR or CR LF inside the string becomes one LF.
				c = 10;
				if (peek() == 10)
					read();
			} else if (c == '\\') {
				c = read();
				int octal = Character.digit(c, 8);
				if (octal >= 0) {
					// Up to three octal digits make one byte: \053 gives 43.
					for (int i = 0; i < 2 && Character.digit(peek(), 8) >= 0; i++)
						octal = octal * 8 + Character.digit(read(), 8);
					c = octal;
				} else if (c == 13 || c == 10) {
					if (c == 13 && peek() == 10)
						read();
					// A backslash before a line end joins the lines and adds nothing.
					continue;
				} else {
					// Other escapes map n r t b f to their control characters; any other escaped
					// byte, such as \( or \\, is kept as itself.
					int index = "nrtbf".indexOf(c); //$NON-NLS-1$
					if (index >= 0)
						c = "\n\r\t\b\f".charAt(index); //$NON-NLS-1$
				}
			}
			bytes.append((byte) c);
		}
		return bytes.toByteArray();
	}

	private byte[] readHex() throws IOException {
		ByteArrayBuilder digits = new ByteArrayBuilder();
		// Hex digits are gathered up to > and decoded by Filters.asciiHex.
		for (int c = read(); c >= 0 && c != '>'; c = read())
			digits.append((byte) c);
		return Filters.asciiHex(digits.toByteArray());
	}
}
