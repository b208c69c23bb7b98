/*
 * Reads a stream whole and closes it in a finally block, even when reading fails.
 */
package com.solvalio.android.pdf.digest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
