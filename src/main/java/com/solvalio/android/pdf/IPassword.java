package com.solvalio.android.pdf;

/**
 * Supplies the password of an encrypted document when it is opened.
 */
public interface IPassword {
}
