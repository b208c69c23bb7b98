package com.solvalio.viewer.utils;

/**
 * Helpers for the viewer's texts and geometry.
 */
public class StringUtils {
	/**
	 * Whether the text is null or empty.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
