/*
 * Pulls the next token from a ContentStream and turns an IOException into a PDFException that
 * keeps its message.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.objects.PDFObject;

import java.io.IOException;

/**
 * Reads the tokens of a content stream one by one.
 */
public class ObjectParser {
	/**
	 * The next token: a number, string, name, null or keyword (with [ and ] as keywords), or
	 * EOFObject at the end.
	 */
	public static PDFObject read(ContentStream stream) throws PDFException {
		try {
			return stream.readToken();
		} catch (IOException e) {
			// Only the message is kept; the IOException itself is not attached.
			throw new PDFException("Error reading content: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
