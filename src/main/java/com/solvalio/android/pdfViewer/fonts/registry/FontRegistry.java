/*
 * Holds one shared descriptor, created on first request, that copies only the flags, ascent and
 * descent of the standard Helvetica descriptor; nothing else from that descriptor is carried over.
 */
package com.solvalio.android.pdfViewer.fonts.registry;

import com.solvalio.android.pdfViewer.fonts.FontDescriptor;

/**
 * The descriptor the library gives fonts it picks itself: the metrics of Helvetica.
 */
public class FontRegistry extends FontDescriptor {
	private static FontRegistry instance;

	private FontRegistry(FontDescriptor metrics) {
		super(metrics.getFlags(), metrics.getAscent(), metrics.getDescent());
	}

	public static synchronized FontRegistry getInstance() {
		if (instance == null)
			instance = new FontRegistry(FontDescriptor.standard("Helvetica")); //$NON-NLS-1$
		return instance;
	}
}
