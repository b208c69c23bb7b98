/*
 * Read-only view of a PDF's page count and of the creation date, modification date and producer
 * from its /Info dictionary, each of which comes back null when absent.
 */
package com.solvalio.android.pdf;

import java.util.Date;

/**
 * The document information of a PDF: its page count and the dates and producer of its /Info
 * dictionary.
 */
public interface DocumentInfo {
	public int getPageCount();

	/**
	 * The creation date, or null when the document gives none.
	 */
	public Date getCreationDate();

	/**
	 * The date of the last change, or null when the document gives none.
	 */
	public Date getModifiedDate();

	/**
	 * The producer, or null when the document gives none.
	 */
	public String getProducer();
}
