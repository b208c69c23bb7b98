/*
 * Opens CMaps that ship on the classpath: a ToUnicode CMap from any resource path, or a predefined
 * code-to-CID CMap by name.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.InputStream;

/**
 * Loads CMaps that ship with the library.
 */
public class CMapLoader {
	/**
	 * The ToUnicode CMap at the classpath path, or null when it is missing or unreadable.
	 */
	public static CMapFont2 loadCMap(String resourcePath) {
		try {
			InputStream in = CMapLoader.class.getResourceAsStream(resourcePath);
			return in == null ? null : new CMapFont2(in);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The predefined code-to-CID CMap of the name, such as Identity-H.
	 */
	public static CMapFont loadCMapFont(String name) throws Exception {
		return new CMapFont(name);
	}
}
