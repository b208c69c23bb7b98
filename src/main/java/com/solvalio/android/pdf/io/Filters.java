/*
 * Decodes stream data by running it through a chain of filters in order, each with its own decode
 * parameters. Flate and LZW output then goes through predictor undoing, which reads the row
 * geometry from the parameters. The hex, base-85 and run-length decoders work byte by byte and
 * stop at their end markers. The first filter name that is not handled ends the chain, and the
 * data is returned as decoded so far.
 */
package com.solvalio.android.pdf.io;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes the data of a stream through its filters. Image codecs (DCTDecode, JPXDecode,
 * CCITTFaxDecode, JBIG2Decode) end the chain: their data is handed on undecoded.
 */
public final class Filters {
	private Filters() {
	}

	/**
	 * Decodes data through a filter name or array, with the matching DecodeParms.
	 */
	public static byte[] decode(byte[] data, PDFObject filter, PDFObject parms) throws PDFException {
		// A single name counts as one filter and a missing filter as none. An array of parameters
		// is indexed in step with an array of filters.
		int count = filter instanceof ArrayObject ? ((ArrayObject) filter).size() : filter == null ? 0 : 1;
		for (int i = 0; i < count; i++) {
			PDFObject name = filter instanceof ArrayObject ? ((ArrayObject) filter).get(i) : filter;
			PDFObject p = parms instanceof ArrayObject ? ((ArrayObject) parms).get(i) : parms;
			Dictionary dp = p instanceof Dictionary ? (Dictionary) p : null;
			String n = name == null ? "" : String.valueOf(name.getName()); //$NON-NLS-1$
			// For LZW, EarlyChange is on unless DecodeParms sets it to 0.
			if (n.equals("FlateDecode") || n.equals("Fl")) //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(inflate(data), dp);
			else if (n.equals("LZWDecode") || n.equals("LZW")) //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(lzw(data, dp == null || !dp.containsKey("EarlyChange") || Hashes.toInt(dp.get("EarlyChange")) != 0), dp); //$NON-NLS-1$ //$NON-NLS-2$
			else if (n.equals("ASCIIHexDecode") || n.equals("AHx")) //$NON-NLS-1$ //$NON-NLS-2$
				data = asciiHex(data);
			else if (n.equals("ASCII85Decode") || n.equals("A85")) //$NON-NLS-1$ //$NON-NLS-2$
				data = ascii85(data);
			else if (n.equals("RunLengthDecode") || n.equals("RL")) //$NON-NLS-1$ //$NON-NLS-2$
				data = runLength(data);
			else
				break;
		}
		return data;
	}

	/**
	 * Inflates zlib data. A truncated stream gives what was decoded up to its end.
	 */
	private static byte[] inflate(byte[] data) throws PDFException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayBuilder out = new ByteArrayBuilder(data.length * 4);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// No output while the inflater wants more input or a preset dictionary means the
				// stream ended early, so the bytes decoded so far are returned.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new PDFException("Bad FlateDecode data: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * Undoes a TIFF (2) or PNG (10 and above) predictor.
	 */
	private static byte[] predict(byte[] data, Dictionary parms) throws PDFException {
		int predictor = parms == null ? 1 : Hashes.toInt(parms.get("Predictor")); //$NON-NLS-1$
		if (predictor < 2)
			return data;
		int colors = Math.max(1, Hashes.toInt(parms.get("Colors"))); //$NON-NLS-1$
		int bpc = parms.containsKey("BitsPerComponent") ? Hashes.toInt(parms.get("BitsPerComponent")) : 8; //$NON-NLS-1$ //$NON-NLS-2$
		int columns = Math.max(1, Hashes.toInt(parms.get("Columns"))); //$NON-NLS-1$
		// Bytes per row: three 8-bit colors over 100 columns give (2400 + 7) / 8 = 300.
		int rowLength = (colors * bpc * columns + 7) / 8;
		if (predictor == 2) {
			int samples = colors * columns, mask = (1 << bpc) - 1;
			// TIFF prediction works in place: each sample from the second pixel on adds the same
			// component of the pixel before it, masked to bpc bits, so 200 + 100 gives 44 at 8
			// bits. A trailing partial row is left as it is.
			for (int row = 0; row + rowLength <= data.length; row += rowLength) {
				for (int i = colors; i < samples; i++)
					setBits(data, row, i * bpc, bpc, (getBits(data, row, i * bpc, bpc) + getBits(data, row, (i - colors) * bpc, bpc)) & mask);
			}
			return data;
		}
		// Any other Predictor of 2 or more is read as PNG rows, each a type byte followed by
		// rowLength bytes. bpp, at least 1, is the byte distance to the left neighbour.
		int bpp = Math.max(1, colors * bpc / 8);
		ByteArrayBuilder out = new ByteArrayBuilder(data.length);
		// prior starts as zeros, so the first row's up and upper-left values are 0. The two
		// buffers are swapped after each row instead of being reallocated, and a short last row
		// writes only the bytes it has.
		byte[] prior = new byte[rowLength], row = new byte[rowLength];
		for (int pos = 0; pos < data.length; pos += rowLength + 1) {
			int type = data[pos];
			int n = Math.min(rowLength, data.length - pos - 1);
			System.arraycopy(data, pos + 1, row, 0, n);
			for (int i = 0; i < rowLength; i++) {
				int left = i >= bpp ? row[i - bpp] & 0xFF : 0, up = prior[i] & 0xFF;
				int upLeft = i >= bpp ? prior[i - bpp] & 0xFF : 0;
				// Byte addition wraps modulo 256, as PNG requires. Type 0 or an unknown type
				// leaves the byte as read.
				if (type == 1)
					row[i] += left;
				else if (type == 2)
					row[i] += up;
				else if (type == 3)
					row[i] += (left + up) / 2;
				else if (type == 4) {
					// Paeth picks whichever of left, up and upper-left is closest to left + up -
					// upLeft, preferring left and then up on ties.
					int p = left + up - upLeft, pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
					row[i] += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
				}
			}
			out.write(row, 0, n);
			byte[] t = prior;
			prior = row;
			row = t;
		}
		return out.toByteArray();
	}

	/**
	 * Reads count bits starting at bit offset bit of the row, most significant first; setBits
	 * writes them back in the same order without touching neighbouring bits.
	 */
	private static int getBits(byte[] data, int row, int bit, int count) {
		int value = 0;
		for (int i = 0; i < count; i++, bit++)
			value = (value << 1) | ((data[row + bit / 8] >> (7 - bit % 8)) & 1);
		return value;
	}

	private static void setBits(byte[] data, int row, int bit, int count, int value) {
		for (int i = count - 1; i >= 0; i--, bit++) {
			int index = row + bit / 8, shift = 7 - bit % 8;
			data[index] = (byte) ((data[index] & ~(1 << shift)) | (((value >> i) & 1) << shift));
		}
	}

	private static byte[] lzw(byte[] data, boolean earlyChange) {
		ByteArrayBuilder out = new ByteArrayBuilder(data.length * 2);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		// Codes 0 to 255 are single bytes, 256 clears the table and 257 ends the data, so new
		// entries start at 258 with 9-bit codes.
		int size = 258, width = 9, buffer = 0, bits = 0;
		byte[] previous = null;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			// After a code is taken, at most 7 bits are left, which is below any width, so one
			// code per input byte is enough.
			if (bits < width)
				continue;
			int code = (buffer >> (bits - width)) & ((1 << width) - 1);
			bits -= width;
			if (code == 257)
				break;
			if (code == 256) {
				size = 258;
				width = 9;
				previous = null;
				continue;
			}
			byte[] entry = code < size ? table[code] : null;
			// A code not yet in the table is the previous entry plus its own first byte. With no
			// previous entry, decoding stops.
			if (entry == null && previous != null) {
				entry = new byte[previous.length + 1];
				System.arraycopy(previous, 0, entry, 0, previous.length);
				entry[previous.length] = previous[0];
			}
			if (entry == null)
				break;
			out.append(entry);
			if (previous != null && size < 4096) {
				byte[] added = new byte[previous.length + 1];
				System.arraycopy(previous, 0, added, 0, previous.length);
				added[previous.length] = entry[0];
				table[size++] = added;
			}
			previous = entry;
			// With early change the width grows one code sooner: at size 511 the next code is 512
			// and the width becomes 10, while without it the width stays 9 until size 512.
			int next = size + (earlyChange ? 1 : 0);
			width = next >= 2048 ? 12 : next >= 1024 ? 11 : next >= 512 ? 10 : 9;
		}
		return out.toByteArray();
	}

	/**
	 * Hex digits to bytes, up to '>'; whitespace is skipped and an odd last digit is padded.
	 */
	public static byte[] asciiHex(byte[] data) {
		ByteArrayBuilder out = new ByteArrayBuilder(data.length / 2);
		int high = -1;
		for (byte b : data) {
			if (b == '>')
				break;
			// Bytes that are not hex digits, including whitespace and bytes above 127, are
			// skipped; an odd trailing A gives 0xA0.
			int digit = Character.digit(b, 16);
			if (digit < 0)
				continue;
			if (high < 0)
				high = digit;
			else {
				out.append((byte) (high * 16 + digit));
				high = -1;
			}
		}
		if (high >= 0)
			out.append((byte) (high * 16));
		return out.toByteArray();
	}

	private static byte[] ascii85(byte[] data) {
		ByteArrayBuilder out = new ByteArrayBuilder(data.length);
		long group = 0;
		int count = 0;
		for (byte b : data) {
			if (b == '~')
				break;
			// z stands for four zero bytes only at the start of a group. Bytes outside ! to u,
			// such as whitespace, are skipped.
			if (b == 'z' && count == 0) {
				out.append(new byte[4]);
				continue;
			}
			if (b < '!' || b > 'u')
				continue;
			// Five base-85 digits make one big-endian 32-bit group, written as four bytes; a long
			// holds 85^5 without overflow.
			group = group * 85 + (b - '!');
			if (++count == 5) {
				for (int shift = 24; shift >= 0; shift -= 8)
					out.append((byte) (group >> shift));
				group = 0;
				count = 0;
			}
		}
		// A partial group of n digits is padded with u (84) and gives n - 1 bytes, so three digits
		// give two bytes and a lone digit gives none.
		if (count > 1) {
			for (int i = count; i < 5; i++)
				group = group * 85 + 84;
			for (int i = 0, shift = 24; i < count - 1; i++, shift -= 8)
				out.append((byte) (group >> shift));
		}
		return out.toByteArray();
	}

	private static byte[] runLength(byte[] data) {
		ByteArrayBuilder out = new ByteArrayBuilder(data.length * 2);
		int i = 0;
		while (i < data.length) {
			// A length byte of 0 to 127 copies the next length + 1 bytes, clipped at the end of
			// the data. A length of 129 to 255 repeats the next byte 257 - length times, so 254
			// gives 3 copies. 128 ends the data.
			int length = data[i++] & 0xFF;
			if (length == 128)
				break;
			if (length < 128) {
				out.write(data, i, Math.min(length + 1, data.length - i));
				i += length + 1;
			} else if (i < data.length) {
				for (int k = 0; k < 257 - length; k++)
					out.append(data[i]);
				i++;
			}
		}
		return out.toByteArray();
	}
}
