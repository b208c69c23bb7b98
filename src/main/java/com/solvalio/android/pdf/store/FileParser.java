/*
 * Parses PDF objects by pulling bytes from a PDFContent through a 2048-byte window, which peek
 * reloads whenever pos leaves it. pos is package-visible, so callers can jump to an offset before
 * readObject. Tokenizer builds tokens through peek, read and string, and readObject assembles
 * arrays, dictionaries, streams and references on top. Once decrypt has named an object, every
 * string and stream body passes through the handler with that object's numbers, so one parser
 * serves one indirect object.
 */
package com.solvalio.android.pdf.store;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.Tokenizer;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads PDF objects from a document's content, from a position on. References it reads belong
 * to the store, which also resolves an indirect stream Length.
 */
class FileParser extends Tokenizer {
	private final ObjectStoreBase store;
	private final PDFContent content;
	/**
	 * Next byte to read; moving it outside the window makes the next peek reload.
	 */
	long pos;
	/**
	 * Window onto the content, starting at bufferStart and holding bufferLength valid bytes.
	 */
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

	@Override
	protected byte[] string(byte[] data) throws PDFException {
		return security == null ? data : security.decrypt(data, objectNumber, generation);
	}

	@Override
	protected int peek() throws IOException {
		// Reloads whenever pos lies outside the window, so seeking either way needs no explicit
		// invalidation.
		if (pos < bufferStart || pos >= bufferStart + bufferLength) {
			bufferStart = pos;
			// A negative read count becomes 0, which means end of content.
			bufferLength = Math.max(0, content.read(pos, buffer, 0, buffer.length));
			if (bufferLength == 0)
				return -1;
		}
		// The offset here is below 2048, so the int cast holds.
		return buffer[(int) (pos - bufferStart)] & 0xFF;
	}

	@Override
	protected int read() throws IOException {
		int c = peek();
		// At the end pos stays put, so repeated reads keep returning -1.
		if (c >= 0)
			pos++;
		return c;
	}

	/**
	 * Reads the next object, with its arrays, dictionaries, streams and references; EOFObject at
	 * the end of the content.
	 */
	PDFObject readObject() throws IOException, PDFException {
		PDFObject token = readToken();
		if (token.isKeyword("[")) { //$NON-NLS-1$
			ArrayObject array = new ArrayObject();
			// Nested arrays recurse, and the closing ] ends the loop; end of file inside an array
			// raises an error.
			for (PDFObject item = readObject(); !item.isKeyword("]"); item = readObject()) { //$NON-NLS-1$
				if (item instanceof EOFObject)
					throw new PDFException("Unexpected end of file in an array."); //$NON-NLS-1$
				array.add(item);
			}
			return array;
		}
		if (token.isKeyword("<<")) //$NON-NLS-1$
			return readDictionary();
		// A non-negative integer may start a reference, so this looks ahead for a generation and R
		// and restores pos when they are absent. For example, 12 0 R gives a reference, while 12 0
		// obj gives back 12 with 0 unread.
		if (token instanceof IntegerNumber && ((IntegerNumber) token).intValue() >= 0) {
			long start = pos;
			skipWhitespace();
			String generation = readWord();
			skipWhitespace();
			if (!generation.isEmpty() && Character.isDigit(generation.charAt(0)) && peek() == 'R') {
				pos++;
				// R must be followed by a non-regular byte, so a word such as Rx is not taken as a
				// reference.
				if (!isRegular(peek()))
					return new ReferenceObject(store, ((IntegerNumber) token).intValue(), Integer.parseInt(generation));
			}
			pos = start;
		}
		return token;
	}

	/**
	 * Reads a dictionary after its "<<", and the stream that follows it, if any.
	 */
	private PDFObject readDictionary() throws IOException, PDFException {
		Dictionary dict = new Dictionary();
		while (true) {
			// A key that is not a name still consumes its value, which is then dropped.
			PDFObject key = readObject();
			if (key.isKeyword(">>")) //$NON-NLS-1$
				break;
			if (key instanceof EOFObject)
				throw new PDFException("Unexpected end of file in a dictionary."); //$NON-NLS-1$
			PDFObject value = readObject();
			// If >> appears in the value slot, the dictionary ends there and the unpaired key is
			// dropped.
			if (value.isKeyword(">>")) //$NON-NLS-1$
				break;
			if (key instanceof NameObject)
				dict.set(key.getName(), value);
		}
		// Only the word stream makes this a stream; otherwise pos is rewound so the next token
		// stays unread.
		long end = pos;
		skipWhitespace();
		if (!readWord().equals("stream")) { //$NON-NLS-1$
			pos = end;
			return dict;
		}
		// Skips CR, LF or CRLF after the keyword; the data starts after them.
		if (peek() == 13)
			pos++;
		if (peek() == 10)
			pos++;
		long start = pos;
		PDFObject lengthObj = dict.get("Length"); //$NON-NLS-1$
		long length = lengthObj == null ? -1 : (long) lengthObj.toDouble();
		pos = start + Math.max(0, length);
		skipWhitespace();
		// Length is used only if it stays inside the content and endstream follows it; otherwise,
		// including a missing Length of -1, the data runs up to the found keyword. Either way pos
		// ends after endstream.
		if (length < 0 || start + length > content.length() || !readWord().equals("endstream")) //$NON-NLS-1$
			length = findEndstream(start) - start;
		byte[] data = new byte[(int) length];
		// Reads in a loop because content.read may return fewer bytes than asked.
		for (int n = 0; n < length;) {
			int r = content.read(start + n, data, n, (int) length - n);
			if (r < 0)
				throw new PDFException("Unexpected end of file in a stream."); //$NON-NLS-1$
			n += r;
		}
		// Stream data goes through the same decryption as strings, using the current object's
		// numbers.
		return new StreamObject(dict, string(data));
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
			// On a mismatch, a byte equal to the keyword's first letter restarts the match at 1,
			// so eendstream is still found.
			matched = c == keyword[matched] ? matched + 1 : c == keyword[0] ? 1 : 0;
		}
		// end is where the keyword started.
		long end = pos - keyword.length;
		// Drops one LF and then one CR, so an LF, CR or CRLF before endstream is not counted as
		// data, and never goes back past start.
		if (end > start && content.read(end - 1) == 10)
			end--;
		if (end > start && content.read(end - 1) == 13)
			end--;
		return end;
	}
}
