/*
 * An immutable choice of compression kind and quality, passed along with a bitmap when it is
 * placed on a page.
 */
package com.solvalio.android.pdfProcess;

/**
 * How an image added to a page is compressed: Flate (lossless) or JPEG at a quality from 0 to
 * 100.
 */
public class ImageParam {
	/**
	 * compression takes one of these constants. Nothing here rejects other values or checks that
	 * quality is in range.
	 */
	public static final int FLATE = 0, JPEG = 1;

	private final int compression, quality;

	public ImageParam(int compression, int quality) {
		this.compression = compression;
		this.quality = quality;
	}

	public int getCompression() {
		return compression;
	}

	public int getQuality() {
		return quality;
	}
}
