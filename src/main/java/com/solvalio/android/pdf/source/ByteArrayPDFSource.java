/*
 * Serves a PDF already held in a byte array as a read-only source; getContent wraps that same
 * array in a ByteArrayContent, and saving and output streams are not offered.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.content.ByteArrayContent;

import java.io.OutputStream;

public class ByteArrayPDFSource implements PDFSource {
	
	private byte[ ] data;
	
	private String name;
	private String path;
	
	/**
	 * Creates an unnamed source backed by the given bytes.
	 * @param data PDF document bytes.
	 */
	public ByteArrayPDFSource(byte[ ] data) {
		// Name and path stay null here, so getName and getPath return null.
		this.data = data;
	}
	
	public ByteArrayPDFSource(byte[] data, String name, String path) {
		this.data = data;
		this.name = name;
		this.path = path;
	}
	
	public boolean canSave() {
		return false;
	}

	public boolean equals(PDFSource pdfSrc) {
		// Compares array identity, not contents, so two sources over equal but separate arrays are
		// not equal.
		return pdfSrc instanceof ByteArrayPDFSource && ((ByteArrayPDFSource)pdfSrc).data == data;
	}

	public byte[ ] getBytes() {
		return data;
	}

	public OutputStream getOutputStream(boolean bThreaded) {
		return null;
	}

	public PDFContent getContent() {
		return new ByteArrayContent(getBytes());
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

}
