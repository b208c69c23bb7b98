/*
 * Wraps one RandomAccessFile over the file. Reads and lengths go to it directly, seeking to the
 * position each time. The first write closes it and reopens the same file in read-write mode,
 * which then serves every later read and write until close.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.source.PDFContent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Document content read from a file as it is needed. The file is opened for reading; a write
 * reopens it for writing.
 */
public class FileContent implements PDFContent {
	private final File file;
	/**
	 * Replaced once by forWriting; after that it is the read-write handle.
	 */
	private RandomAccessFile raf;
	private boolean writable;

	public FileContent(File file) throws IOException {
		this.file = file;
		raf = new RandomAccessFile(file, "r"); //$NON-NLS-1$
	}

	private RandomAccessFile forWriting() throws IOException {
		if (!writable) {
			raf.close();
			raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			writable = true;
		}
		return raf;
	}

	public void append(byte[] buff) throws IOException {
		// Writes at the file's current length, so the bytes land at the end.
		setBytes(buff, raf.length());
	}

	public void close() {
		try {
			// A failure on close is ignored.
			raf.close();
		} catch (IOException e) {
		}
	}

	public long length() throws IOException {
		return raf.length();
	}

	public int read(long position) throws IOException {
		raf.seek(position);
		return raf.read();
	}

	public int read(long position, byte[] dest, int offset, int length) throws IOException {
		raf.seek(position);
		return raf.read(dest, offset, length);
	}

	public void setBytes(byte[] src, long offset) throws IOException {
		RandomAccessFile w = forWriting();
		w.seek(offset);
		w.write(src);
	}

	public void writeContents(OutputStream out) throws IOException {
		writeContents(out, 0, raf.length());
	}

	public void writeContents(OutputStream out, long byteStart, long numBytes) throws IOException {
		byte[] buffer = new byte[8192];
		raf.seek(byteStart);
		while (numBytes > 0) {
			// Copies in 8192-byte chunks and stops early when the file ends before numBytes are
			// read.
			int n = raf.read(buffer, 0, (int) Math.min(buffer.length, numBytes));
			if (n < 0)
				break;
			out.write(buffer, 0, n);
			numBytes -= n;
		}
	}
}
