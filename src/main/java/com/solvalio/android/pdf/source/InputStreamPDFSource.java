/*
 * Wraps a caller-supplied input stream, with an optional name, as a read-only source; getContent
 * drains the stream into memory, and path, output stream and saving are not offered.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.content.ByteArrayContent;
import com.solvalio.android.pdf.digest.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamPDFSource implements PDFSource {
	
	
	private InputStream stream;
	private String name;
	
	public InputStreamPDFSource(InputStream stream) {
		this(stream, null);
	}
	
	public InputStreamPDFSource(InputStream stream, String name) {
		this.stream = stream;
		this.name = name;
	}

	public boolean canSave() {
		return false;
	}

	public boolean equals(PDFSource pdfSrc) {
		// Equal only when both wrap the very same stream object.
		return pdfSrc instanceof InputStreamPDFSource && stream == ((InputStreamPDFSource)pdfSrc).stream;
	}

	public PDFContent getContent() throws IOException {
		// Reads the stream to its end on each call, so a later call continues from wherever the
		// stream was left.
		return new ByteArrayContent(StreamUtil.readFully(stream));
	}

	public OutputStream getOutputStream(boolean bThreaded) {
		return null;
	}

	public String getPath() {
		return null;
	}

	public String getName() {
		return name;
	}

	public String getRelativePath(String filename) {
		return null;
	}

}
