/*
 * Starts on an empty stream, so the first read moves to the first stream entry. Whenever the
 * current data runs out, read returns a LF before the next stream's bytes, including before the
 * first: for [s1, x, s2] it gives LF, s1's bytes, LF, s2's bytes, then -1.
 */
package com.solvalio.android.pdf.digest;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.StreamObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A page's content streams read one after the other, as one stream, with a line break between
 * them. Entries that are not streams are skipped.
 */
public class ContentSource extends InputStream {
	private final Vector streams;
	private int next;
	private InputStream current = new ByteArrayInputStream(new byte[0]);

	public ContentSource(Vector streams) {
		this.streams = streams;
	}

	@Override
	public int read() throws IOException {
		int c = current.read();
		while (c < 0 && next < streams.size()) {
			Object stream = streams.get(next++);
			if (stream instanceof StreamObject) {
				try {
					current = new ByteArrayInputStream(((StreamObject) stream).getData());
				} catch (PDFException e) {
					// A failure to get a stream's data surfaces as an IOException with the same
					// message.
					throw new IOException(e.getMessage());
				}
				return '\n';
			}
		}
		return c;
	}
}
