package com.solvalio.android.pdf;

/**
 * Supplies the password of an encrypted document when it is opened.
 */
public interface IPassword {
	/**
	 * The user or the owner password.
	 */
	public String getPassword();
}
