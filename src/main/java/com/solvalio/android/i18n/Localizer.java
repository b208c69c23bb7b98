/*
 * Looks up the library's user-facing messages by key in one resource bundle loaded when the class
 * initialises, falling back to the key itself.
 */
package com.solvalio.android.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The library's messages, read from the messages resource beside this class.
 */
public final class Localizer {
	/**
	 * Loaded once; if the bundle cannot be found, getBundle throws and class initialisation fails.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.solvalio.android.i18n.messages"); //$NON-NLS-1$

	private Localizer() {
	}

	/**
	 * Returns the message for the key, or the key itself when there is none.
	 */
	public static String getString(String key) {
		try {
			return MESSAGES.getString(key);
		} catch (MissingResourceException e) {
			// A missing entry shows its key rather than failing, so an untranslated message still
			// appears.
			return key;
		}
	}
}
