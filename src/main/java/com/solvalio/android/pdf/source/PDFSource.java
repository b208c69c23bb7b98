package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents the source and destination of a PDF document.
 */
public interface PDFSource {
	
	/**
	 * Returns true if the source can be saved. Note that this method only checks if the
	 * document can be saved back to the source.
	 * 
	 * @return True if the document can be saved back to the source.
	 */
	public boolean canSave();

	/**
	 * Checks whether two sources represent the same PDF document. For example, two
	 * different sources point to the same document if both are based on a file and
	 * refer to the same file.
	 * 
	 * @param pdfSrc
	 *            PDF source to compare to.
	 * @return True if two sources point to the same document source.
	 */
	public boolean equals(PDFSource pdfSrc);

	/**
	 * Returns the document content. The returned PDFContent object must be closed.
	 */
	public PDFContent getContent() throws IOException;

	/**
	 * Returns the document name. This method may return null if the document source
	 * does not have a name.
	 * 
	 * @return The name of the document source.
	 */
	public String getName();

	/**
	 * Returns output stream that can be used to overwrite the document source. Caller
	 * must close the output stream.
	 * 
	 * @param bThreaded Used by file based sources as the append flag of the stream.
	 * 
	 * @return An output stream for overwriting the document source, or null if the source
	 *         cannot be written.
	 */
	public OutputStream getOutputStream(boolean bThreaded) throws IOException;

	/**
	 * Returns path of the document. Note that not every document source is guaranteed
	 * to have a path.
	 * 
	 * @return File full path, empty string, or null if path cannot be determined.
	 */
	public String getPath();

}
