/*
 * Keeps one lazily created FontEncoding named Symbol over PDFBox's Symbol encoding; the
 * synchronized getter makes all callers share that instance.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The Symbol encoding.
 */
public class SymbolEncodingTable extends FontEncoding {
	private static SymbolEncodingTable instance;

	private SymbolEncodingTable() {
		super("Symbol", org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding.INSTANCE); //$NON-NLS-1$
	}

	public static synchronized SymbolEncodingTable getInstance() {
		if (instance == null)
			instance = new SymbolEncodingTable();
		return instance;
	}
}
