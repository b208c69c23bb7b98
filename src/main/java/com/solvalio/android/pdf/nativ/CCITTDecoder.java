/*
 * Declares a native entry point that takes a stream, a Painter2, CCITTParams and a target
 * rectangle. It is backed by the qutils library, which is loaded once when the class initializes.
 */
package com.solvalio.android.pdf.nativ;

import android.util.Log;

import com.solvalio.android.pdfViewer.images.painters.Painter2;

import java.io.InputStream;

public class CCITTDecoder {
	static boolean nativeLoaded = false;

	static {
		// Catching Throwable keeps a load failure from failing class initialization, so
		// nativeLoaded simply stays false.
		try {
			System.loadLibrary("qutils");
			nativeLoaded = true;
			Log.w("CCITTDecoder", "Native Found");
		} catch (Throwable t) {
			Log.w("CCITTDecoder", "No Native Decoder: " + t.getMessage());
		}
	}
	
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}

	public static native int decodeAndPaint(InputStream data, Painter2 painter,
			CCITTParams params, int x, int y, int width, int height);
}
