/*
 * Declares two native entry points, one reading a byte array and one an input stream, each drawing
 * into a Canvas rectangle with a Paint. Both need the qutils library loaded below.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.InputStream;

public class JPEG2000Decoder {
	static boolean nativeLoaded = false;

	static {
		try {
			System.loadLibrary("qutils");
			nativeLoaded = true;
			Log.w("JPEG2000Decoder", "Native Found");
		} catch (Throwable t) {
			Log.w("JPEG2000Decoder", "No Native Decoder: " + t.getMessage());
		}
	}
	
	/**
	 * Check this before calling either native method, because calling one after loading failed
	 * throws UnsatisfiedLinkError.
	 */
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}
	
	public static native int decodeAndPaintBA(byte[] data, Canvas canvas, int x, int y, int width, int height, Paint paint);
	public static native int decodeAndPaintISM(InputStream data, Canvas canvas, int x, int y, int width, int height, Paint paint);
}
