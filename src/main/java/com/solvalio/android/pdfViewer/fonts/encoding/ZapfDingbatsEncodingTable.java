/*
 * Keeps one lazily created FontEncoding named ZapfDingbats over PDFBox's ZapfDingbats encoding;
 * getInstance is synchronized, so concurrent first calls still build only one.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The ZapfDingbats encoding.
 */
public class ZapfDingbatsEncodingTable extends FontEncoding {
	private static ZapfDingbatsEncodingTable instance;

	private ZapfDingbatsEncodingTable() {
		super("ZapfDingbats", org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding.INSTANCE); //$NON-NLS-1$
	}

	public static synchronized ZapfDingbatsEncodingTable getInstance() {
		if (instance == null)
			instance = new ZapfDingbatsEncodingTable();
		return instance;
	}
}
