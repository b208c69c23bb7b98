package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.ByteArrayBuilder;
import com.solvalio.android.pdf.io.Filters;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.KeywordObject;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.NullObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads PDF objects from a document's content, from a position on. References it reads belong
 * to the store, which also resolves an indirect stream Length.
 */
class FileParser {
	private static final String DELIMITERS = "()<>[]{}/%"; //$NON-NLS-1$

	private final ObjectStoreBase store;
	private final PDFContent content;
	long pos;
	private final byte[] buffer = new byte[2048];
	private long bufferStart;
	private int bufferLength;
	private SecurityHandler security;
	private int objectNumber, generation;

	FileParser(ObjectStoreBase store, PDFContent content, long pos) {
		this.store = store;
		this.content = content;
		this.pos = pos;
	}

	/**
	 * Decrypts the strings and streams read from now on as those of the indirect object; a null
	 * handler reads them as they are.
	 */
	void decrypt(SecurityHandler security, int objectNumber, int generation) {
		this.security = security;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	private byte[] decrypted(byte[] data) throws PDFException {
		return security == null ? data : security.decrypt(data, objectNumber, generation);
	}

	private int peek() throws IOException {
		if (pos < bufferStart || pos >= bufferStart + bufferLength) {
			bufferStart = pos;
			bufferLength = Math.max(0, content.read(pos, buffer, 0, buffer.length));
			if (bufferLength == 0)
				return -1;
		}
		return buffer[(int) (pos - bufferStart)] & 0xFF;
	}

	private int read() throws IOException {
		int c = peek();
		if (c >= 0)
			pos++;
		return c;
	}

	private static boolean isWhitespace(int c) {
		return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
	}

	private static boolean isRegular(int c) {
		return c >= 0 && !isWhitespace(c) && DELIMITERS.indexOf(c) < 0;
	}

	private void skipWhitespace() throws IOException {
		for (int c = peek(); isWhitespace(c) || c == '%'; c = peek()) {
			if (c == '%') {
				while (c >= 0 && c != 10 && c != 13)
					c = read();
			} else
				pos++;
		}
	}

	private String readWord() throws IOException {
		StringBuilder word = new StringBuilder();
		while (isRegular(peek()))
			word.append((char) read());
		return word.toString();
	}

	/**
	 * Reads the next object; EOFObject at the end of the content.
	 */
	PDFObject readObject() throws IOException, PDFException {
		skipWhitespace();
		int c = peek();
		if (c < 0)
			return new EOFObject();
		if (c == '/') {
			pos++;
			return new NameObject(readName());
		}
		if (c == '(') {
			pos++;
			return new StringObject(decrypted(readLiteral()), 0);
		}
		if (c == '[') {
			pos++;
			ArrayObject array = new ArrayObject();
			for (PDFObject item = readObject(); !item.isKeyword("]"); item = readObject()) { //$NON-NLS-1$
				if (item instanceof EOFObject)
					throw new PDFException("Unexpected end of file in an array."); //$NON-NLS-1$
				array.add(item);
			}
			return array;
		}
		if (c == '<') {
			pos++;
			if (peek() == '<') {
				pos++;
				return readDictionary();
			}
			return readHex();
		}
		if (c == '>') {
			pos++;
			if (peek() == '>') {
				pos++;
				return new KeywordObject(">>"); //$NON-NLS-1$
			}
			return new KeywordObject(">"); //$NON-NLS-1$
		}
		if (!isRegular(c)) {
			pos++;
			return new KeywordObject(String.valueOf((char) c));
		}
		String word = readWord();
		char first = word.charAt(0);
		if (first == '+' || first == '-' || first == '.' || (first >= '0' && first <= '9'))
			return readNumber(word);
		return word.equals("null") ? new NullObject() : new KeywordObject(word); //$NON-NLS-1$
	}

	private PDFObject readNumber(String word) throws IOException {
		try {
			if (word.indexOf('.') >= 0)
				return new RealNumber(Double.parseDouble(word));
			long value = Long.parseLong(word);
			if (value >= 0 && value <= Integer.MAX_VALUE) {
				long start = pos;
				skipWhitespace();
				String generation = readWord();
				skipWhitespace();
				if (!generation.isEmpty() && Character.isDigit(generation.charAt(0)) && peek() == 'R') {
					pos++;
					if (!isRegular(peek()))
						return new ReferenceObject(store, (int) value, Integer.parseInt(generation));
				}
				pos = start;
				return new IntegerNumber((int) value);
			}
			return new LongNumber(value);
		} catch (NumberFormatException e) {
			return new RealNumber(0);
		}
	}

	private String readName() throws IOException {
		ByteArrayBuilder bytes = new ByteArrayBuilder();
		while (isRegular(peek())) {
			int c = read();
			if (c == '#') {
				int high = Character.digit(peek(), 16);
				if (high >= 0) {
					pos++;
					int low = Character.digit(peek(), 16);
					if (low >= 0) {
						pos++;
						c = high * 16 + low;
					} else
						c = high;
				}
			}
			bytes.append((byte) c);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private byte[] readLiteral() throws IOException {
		ByteArrayBuilder bytes = new ByteArrayBuilder();
		int depth = 0;
		for (int c = read(); c >= 0; c = read()) {
			if (c == ')' && depth-- == 0)
				break;
			if (c == '(')
				depth++;
			else if (c == 13) {
				c = 10;
				if (peek() == 10)
					pos++;
			} else if (c == '\\') {
				c = read();
				int octal = Character.digit(c, 8);
				if (octal >= 0) {
					for (int i = 0; i < 2 && Character.digit(peek(), 8) >= 0; i++)
						octal = octal * 8 + Character.digit(read(), 8);
					c = octal;
				} else if (c == 13 || c == 10) {
					if (c == 13 && peek() == 10)
						pos++;
					continue;
				} else {
					int index = "nrtbf".indexOf(c); //$NON-NLS-1$
					if (index >= 0)
						c = "\n\r\t\b\f".charAt(index); //$NON-NLS-1$
				}
			}
			bytes.append((byte) c);
		}
		return bytes.toByteArray();
	}

	private StringObject readHex() throws IOException, PDFException {
		ByteArrayBuilder digits = new ByteArrayBuilder();
		for (int c = read(); c >= 0 && c != '>'; c = read())
			digits.append((byte) c);
		return new StringObject(decrypted(Filters.decode(digits.toByteArray(), new NameObject("ASCIIHexDecode"), null)), 1); //$NON-NLS-1$
	}

	/**
	 * Reads a dictionary after its "<<", and the stream that follows it, if any.
	 */
	private PDFObject readDictionary() throws IOException, PDFException {
		Dictionary dict = new Dictionary();
		while (true) {
			PDFObject key = readObject();
			if (key.isKeyword(">>")) //$NON-NLS-1$
				break;
			if (key instanceof EOFObject)
				throw new PDFException("Unexpected end of file in a dictionary."); //$NON-NLS-1$
			PDFObject value = readObject();
			if (value.isKeyword(">>")) //$NON-NLS-1$
				break;
			if (key instanceof NameObject)
				dict.set(key.getName(), value);
		}
		long end = pos;
		skipWhitespace();
		if (!readWord().equals("stream")) { //$NON-NLS-1$
			pos = end;
			return dict;
		}
		if (peek() == 13)
			pos++;
		if (peek() == 10)
			pos++;
		long start = pos;
		PDFObject lengthObj = dict.get("Length"); //$NON-NLS-1$
		long length = lengthObj == null ? -1 : (long) lengthObj.toDouble();
		pos = start + Math.max(0, length);
		skipWhitespace();
		if (length < 0 || start + length > content.length() || !readWord().equals("endstream")) //$NON-NLS-1$
			length = findEndstream(start) - start;
		byte[] data = new byte[(int) length];
		for (int n = 0; n < length;) {
			int r = content.read(start + n, data, n, (int) length - n);
			if (r < 0)
				throw new PDFException("Unexpected end of file in a stream."); //$NON-NLS-1$
			n += r;
		}
		return new StreamObject(dict, decrypted(data));
	}

	/**
	 * Finds "endstream" from start, and returns the end of the data before it, without the end
	 * of line that precedes the keyword. The parser is left after the keyword.
	 */
	private long findEndstream(long start) throws IOException, PDFException {
		byte[] keyword = "endstream".getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
		pos = start;
		for (int matched = 0; matched < keyword.length;) {
			int c = read();
			if (c < 0)
				throw new PDFException("Unexpected end of file in a stream."); //$NON-NLS-1$
			matched = c == keyword[matched] ? matched + 1 : c == keyword[0] ? 1 : 0;
		}
		long end = pos - keyword.length;
		if (end > start && content.read(end - 1) == 10)
			end--;
		if (end > start && content.read(end - 1) == 13)
			end--;
		return end;
	}
}
