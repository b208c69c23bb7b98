/*
 * Holds the content in one byte array whose used part is the first length bytes; the array may be
 * larger, as writes grow it ahead of need. append and setBytes share one growth path, and reads
 * and stream writes look only at the used part.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Document content held in memory; appending and setting bytes grow the array as needed.
 */
public class ByteArrayContent implements PDFContent {
	/**
	 * Used as given by the constructor, not copied, until a write outgrows it.
	 */
	private byte[] data;
	private int length;

	public ByteArrayContent(byte[] data) {
		this.data = data;
		this.length = data.length;
	}

	public void append(byte[] buff) {
		setBytes(buff, length);
	}

	public void close() {
	}

	public long length() {
		return length;
	}

	public int read(long position) {
		return position < 0 || position >= length ? -1 : data[(int) position] & 0xFF;
	}

	public int read(long position, byte[] dest, int offset, int len) {
		if (position >= length)
			return -1;
		int n = (int) Math.min(len, length - position);
		System.arraycopy(data, (int) position, dest, offset, n);
		return n;
	}

	public void setBytes(byte[] src, long offset) {
		int end = (int) offset + src.length;
		// Grows to at least double: writing 4 bytes at offset 8 into a 10-byte array needs 12 and
		// gets 20, and length becomes 12.
		if (end > data.length)
			data = Arrays.copyOf(data, Math.max(end, data.length * 2));
		System.arraycopy(src, 0, data, (int) offset, src.length);
		length = Math.max(length, end);
	}

	public void writeContents(OutputStream out) throws IOException {
		out.write(data, 0, length);
	}

	public void writeContents(OutputStream out, long byteStart, long numBytes) throws IOException {
		out.write(data, (int) byteStart, (int) numBytes);
	}
}
