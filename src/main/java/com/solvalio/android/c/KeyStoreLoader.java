/*
 * Opens a PKCS#12 key store from a file for signing, unlocking it with the given password.
 */
package com.solvalio.android.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Key stores for signing.
 */
public class KeyStoreLoader {
	/**
	 * The PKCS#12 key store of the file, opened with the password.
	 */
	public static KeyStore load(File file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(file)) {
			// A null password reaches KeyStore.load as a null char array; try-with-resources
			// closes the stream even when load throws.
			store.load(in, password == null ? null : password.toCharArray());
		}
		return store;
	}
}
