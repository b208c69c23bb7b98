/*
 * Parses a CMap definition into two tables and then translates character codes through them.
 * charMap, held by the base class, maps a code to its destination string. cmap maps that string
 * back to an Integer code. parse reads the stream token by token and passes each beginbfchar or
 * beginbfrange section to parseBfChar or parseBfRange, which fill both tables in step. decodeBytes
 * and decodeChars go forward through lookupCode, and lookupChar and getCharCodes go backward
 * through cmap. Because cmap is only created in parse, the backward lookups need parse to have run
 * first.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.digest.CMap;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.content.ObjectParser;

import java.io.InputStream;
import java.util.Vector;

public class CMapFont2 extends CMapBase {
	/**
	 * Holds the reverse table from a destination string to an Integer code. It stays null until
	 * parse assigns it.
	 */
	protected CMap cmap;

	/**
	 * Construct a CMap font from the given stream.
	 *
	 * @param stream
	 *            stream holding CMap definition.
	 * @throws PDFException
	 */
	public CMapFont2(StreamObject stream) throws PDFException {
		super(stream.getStream());
	}


	/**
	 * Construct a CMap font from the given stream.
	 *
	 * @param stream
	 *            stream holding CMap definition.
	 * @throws PDFException
	 */
	public CMapFont2(InputStream stream) throws PDFException {
		super(stream);
	}

	/**
	 * Construct a CMap font from the given name.
	 *
	 * @throws PDFException
	 */
	public CMapFont2(String fileName) throws PDFException {
		super(fileName);
	}

	/**
	 * Reads the bytes as big-endian 16-bit units, two bytes per char, so {0x00, 0x41} gives "A". A
	 * one-byte array becomes a single char, and an empty array gives an empty result.
	 */
	private char[] bytesToChars(byte[] bytes) {
		char chars[];

		if (bytes.length != 1) {
			chars = new char[bytes.length / 2];
			for (int i = 0; i < bytes.length; i += 2) {
				// Both bytes are masked with 0xff so that negative Java bytes do not sign-extend.
				// For example, 0x4E and 0x2D combine to 0x4E2D.
				chars[i / 2] = (char) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
			}
		} else {
			// Single byte map
			chars = new char[1];
			chars[0] = (char) (bytes[0] & 0xff);
		}

		return chars;
	}

	/**
	 * Given a unicode character, get the mapped character code.
	 */
	public Object lookupChar(char c) {
		// The key is a one-character string, which matches the strings that parseBfChar and
		// parseBfRange store from one two-byte destination.
		return cmap.lookup(String.valueOf(c));
	}

	/**
	 * Decode the given bytes - each byte is looked up as a character code.
	 */
	public String decodeBytes(byte[] bytes) {
		StringBuffer text = new StringBuffer();

		// Every byte is a separate code in the range 0..255, so multi-byte codes are never
		// combined here.
		for (int i = 0; i < bytes.length; i++) {
			Object unicode = this.lookupCode(bytes[i] & 0xff);
			String unicodeStr = null;
			// A Long result is written as its decimal digits and a String is used as it is. Any
			// other result, including no mapping, falls back to the byte value as a char, so 0x41
			// gives "A".
			if (unicode instanceof Long) {
				unicodeStr = String.valueOf(((Long) unicode).intValue());
			} else if (unicode instanceof String) {
				unicodeStr = (String) unicode;
			} else {
				unicodeStr = String.valueOf((char) (bytes[i] & 0xff));
			}
			// Code zero always becomes a space, even when the table maps it.
			if (bytes[i] == 0)
				unicodeStr = " ";

			text.append(unicodeStr);
		}

		return text.toString();
	}

	/**
	 * Works like decodeBytes, but each char is taken whole as a 16-bit code and no mask is
	 * applied.
	 */
	public String decodeChars(char[] chars) {
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < chars.length; i++) {
			Object unicode = this.lookupCode(chars[i]);
			String unicodeStr = null;
			if (unicode instanceof Long) {
				unicodeStr = String.valueOf(((Long) unicode).intValue());
			} else if (unicode instanceof String) {
				unicodeStr = (String) unicode;
			} else {
				unicodeStr = String.valueOf(chars[i]);
			}
			if (chars[i] == 0)
				unicodeStr = " ";

			text.append(unicodeStr);
		}

		return text.toString();
	}

	/**
	 * Reads the entries up to endbfrange or the end of the stream. Each entry is a start code
	 * string, an end code string and then either one destination string or an array of strings.
	 * Tokens that are not strings between entries are skipped.
	 */
	protected void parseBfRange(ContentStream stream) throws PDFException {
		PDFObject object = ObjectParser.read(stream);

		while (!(object instanceof EOFObject) && !object.isKeyword("endbfrange")) {

			if (object instanceof StringObject) {
				StringObject beginRange = (StringObject) object;
				object = ObjectParser.read(stream);

				if (!(object instanceof StringObject)) {
					throw new PDFException("Invalid CMap mapping.");
				}

				StringObject endRange = (StringObject) object;

				long firstCode = toCode(beginRange);
				long lastCode = toCode(endRange);

				object = ObjectParser.read(stream);

				if (object instanceof StringObject) {
					StringObject source = (StringObject) object;
					char[] chars = bytesToChars(source.getBytes());

					// The range is inclusive and the destination is incremented once per code. For
					// example, codes 3..5 with destination <0041> store "A", "B" and "C". new
					// String copies the array, so entries stored earlier are not changed by later
					// increments.
					for (long code = firstCode; code <= lastCode; code++) {
						int gidx = (int) code;
						charMap.put(gidx, new String(chars));
						cmap.put(new String(chars), new Integer(gidx));

						chars[chars.length - 1]++; // increment the last char for each code in the range
					}
				} else if (object.isKeyword("[")) {
					// The array form needs one string for each code in the range, in order. A
					// missing or non-string element throws.
					for (long code = firstCode; code <= lastCode; code++) {
						int gidx = (int) code;
						object = ObjectParser.read(stream);

						if (!(object instanceof StringObject))
							throw new PDFException("Invalid CMAP mapping.");

						char[] chars = bytesToChars(((StringObject) object).getBytes());
						charMap.put(gidx, new String(chars));
						cmap.put(new String(chars), new Integer(gidx));
					}
					// skip through to ensure we are at the end.
					do {
						// Consumes the tokens up to the closing bracket so the outer loop starts
						// at the next entry. Extra array elements are dropped.
						object = ObjectParser.read(stream);
					} while (!(object instanceof EOFObject) && !object.isKeyword("]"));
				} else {
					throw new PDFException("Invalid CMAP mapping.");
				}
			}

			object = ObjectParser.read(stream);
		}
	}

	@Override
	protected void parse(InputStream stream) throws PDFException {
		// Each parse starts a new reverse table. charMap is not cleared here.
		cmap = new CMap();

		ContentStream contentStream = new ContentStream(stream);

		PDFObject object = ObjectParser.read(contentStream);

		//Stop at the end of the stream or at endcmap, whichever comes first
		while (!(object instanceof EOFObject) && !object.isKeyword("endcmap")) {
			// Tokens outside these two section types, such as codespace ranges, are ignored.
			if (object.isKeyword("beginbfrange")) {
				parseBfRange(contentStream);
			} else if (object.isKeyword("beginbfchar")) {
				parseBfChar(contentStream);
			}
			object = ObjectParser.read(contentStream);
		}
	}

	/**
	 * Get the character code associated with the given char.
	 *
	 * @return char code.
	 */
	public char[] getCharCodes(char c, boolean useEncodingMap) {
		// The default is a single space, which is returned when there is no mapping and
		// useEncodingMap is false.
		char[] returnCode = new char[] { ' ' };

		Object code = lookupChar(c);

		// A Vector result becomes several codes, one char for each Integer element.
		if (code instanceof Vector) {
			@SuppressWarnings("rawtypes")
			Vector codeVec = (Vector) code;
			returnCode = new char[codeVec.size()];
			for (int i = 0; i < codeVec.size(); i++) {
				returnCode[i] = (char) ((Integer) codeVec.get(i)).intValue();
			}
			return returnCode;
		}

		if (code instanceof Integer) {
			returnCode[0] = (char) ((Integer) code).intValue();
		} else if (code == null && useEncodingMap) {
			returnCode = null;
		}

		return returnCode;
	}

	/**
	 * The source code is built from the first byte, or from the first two bytes big-endian, so
	 * <0102> gives 258. Bytes after the second are ignored.
	 */
	protected void parseBfChar(ContentStream stream) throws PDFException {
		PDFObject object = ObjectParser.read(stream);

		while (!(object instanceof EOFObject) && !object.isKeyword("endbfchar")) {

			if (object instanceof StringObject) {
				StringObject strObj = (StringObject) object;
				byte[] bytes = strObj.getBytes();
				int code = bytes[0] & 0xff;

				if (bytes.length > 1) {
					code = (code << 8) + (bytes[1] & 0xff);
				}

				object = ObjectParser.read(stream);

				if (!(object instanceof StringObject)) {
					throw new PDFException("Invalid CMAP mapping.");
				}

				StringObject source = (StringObject) object;
				char[] chars = bytesToChars(source.getBytes());
				// Both tables are written together so that forward and reverse lookups stay in
				// step.
				charMap.put(code, new String(chars));
				cmap.put(new String(chars), new Integer(code));
			}

			object = ObjectParser.read(stream);
		}
	}
}
