/*
 * An attachment carried inside a PDF, giving its name, byte size and contents; reading the size or
 * data can fail with PDFException.
 */
package com.solvalio.android.pdf;

/**
 * A file embedded in a document.
 */
public interface IEmbeddedFile {
	public String getName();

	/**
	 * The size of the file in bytes.
	 */
	public int getSize() throws PDFException;

	/**
	 * The file's contents.
	 */
	public byte[] getData() throws PDFException;
}
