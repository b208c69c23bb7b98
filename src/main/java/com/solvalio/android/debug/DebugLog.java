/*
 * Sends the library's log output to android.util.Log under one tag and answers the debug and
 * evaluation flags, both fixed here.
 */
package com.solvalio.android.debug;

import android.util.Log;

/**
 * Logging, the debug flag and the evaluation flag of the library. No product key is accepted, so
 * the library always runs in evaluation mode.
 */
public final class DebugLog {
	private static final String TAG = "solvalio"; //$NON-NLS-1$

	/**
	 * A compile-time constant, so isDebugEnabled always returns false.
	 */
	private static final boolean DEBUG = false;

	private DebugLog() {
	}

	public static boolean isDebugEnabled() {
		return DEBUG;
	}

	/**
	 * True while no product key has been accepted, which is always.
	 */
	public static boolean isEvaluationMode() {
		return true;
	}

	/**
	 * Checks a product key. No key is accepted.
	 */
	public static boolean c(String key, byte salt) {
		// Rejects every key whatever the salt, which is why isEvaluationMode can stay fixed at
		// true.
		return false;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(Throwable t) {
		Log.w(TAG, t);
	}
}
