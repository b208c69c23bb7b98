/*
 * Declares one native method taking a Bitmap, a row y and a height, backed by the qbuffer library;
 * isNativeAvailable tells whether loading succeeded.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.util.Log;

public class PerfUtils {
	static boolean nativeLoaded = false;

	static {
		try {
			System.loadLibrary("qbuffer");
			nativeLoaded = true;
			Log.w("QBuffer", "Native QBuffer Found");
		} catch (Throwable t) {
			Log.w("QBuffer", "No Native Utils: " + t.getMessage());
		}
	}
	
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}

	public static native int copyUsable(Bitmap bmp, int y, int height);
}
