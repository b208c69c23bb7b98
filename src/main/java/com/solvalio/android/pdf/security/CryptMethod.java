/*
 * Names the three ciphers; both AES sizes share the JCE algorithm name AES.
 */
package com.solvalio.android.pdf.security;

/**
 * The cipher a security handler encrypts strings and streams with.
 */
public enum CryptMethod {
	RC4, AES_128, AES_256;

	/**
	 * The algorithm's name.
	 */
	public String getAlgorithm() {
		return this == RC4 ? "RC4" : "AES"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
