/*
 * Lazily builds one shared StandardEncoding instance from PDFBox's table; synchronization keeps
 * concurrent first calls from building two.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The StandardEncoding encoding.
 */
public class StandardEncodingTable extends FontEncoding {
	private static StandardEncodingTable instance;

	private StandardEncodingTable() {
		super("StandardEncoding", org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding.INSTANCE); //$NON-NLS-1$
	}

	public static synchronized StandardEncodingTable getInstance() {
		if (instance == null)
			instance = new StandardEncodingTable();
		return instance;
	}
}
