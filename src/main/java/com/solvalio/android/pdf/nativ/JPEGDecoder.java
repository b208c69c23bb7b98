/*
 * Groups native entry points over the qutils library: one filling a Bitmap from bytes, several
 * reading an input stream into a Painter2 or Canvas rectangle, and one drawing a byte array to a
 * Canvas. The library is loaded once in the static initializer, and nativeLoaded records whether
 * that succeeded.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.solvalio.android.pdfViewer.images.painters.Painter2;

import java.io.InputStream;

public class JPEGDecoder {
	static boolean nativeLoaded = false;

	static {
		// Any failure, including UnsatisfiedLinkError, is caught and logged, so the class still
		// initializes and reports false.
		try {
			System.loadLibrary("qutils");
			nativeLoaded = true;
			Log.w("JPEGDecoder", "Native Found");
		} catch (Throwable t) {
			Log.w("JPEGDecoder", "No Native Decoder: " + t.getMessage());
		}
	}
	
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}
	
	public static native int decode(byte[] data, Bitmap bmp);
	public static native int decodeAndPaintRGB(InputStream data, Painter2 painter, int x, int y, int width, int height);
	public static native int decodeAndPaintRaster(InputStream data, Painter2 pack, int x, int y, int width, int height);
	public static native int decodeAndPaintAlpha(InputStream data, Painter2 pack, int x, int y, int width, int height);
	public static native int decodeAndPaintDecode(InputStream data, double[] nativeObject, Canvas canvas, int x, int y, int width, int height, Paint paint);
	public static native int decodeAndPaintBA(byte[] data, Canvas canvas, int x, int y, int width, int height, Paint paint);
}
