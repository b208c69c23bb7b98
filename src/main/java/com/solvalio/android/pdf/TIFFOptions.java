package com.solvalio.android.pdf;

import java.nio.ByteOrder;

/**
 * The options supported by TIFF encoder.
 */
public class TIFFOptions extends TIFFCompression {

	/**
	 * Don't compress the image data
	 */
	public static final String TIFF_NO_COMPRESSION = null;

	/**
	 * Group 3 encoding using the 1D CCITT format.
	 */
	public static final String TIFF_CCITT_T4 = "CCITT T.4";
	
	/**
	 * Group 4 encoding using the 2D CCITT format.
	 */
	public static final String TIFF_CCITT_T6 = "CCITT T.6";

	/**
	 * CCITT Modified Huffman RLE compression.  Only valid with bitonal (1 bit per
	 * band) images.
	 */
	public static final String TIFF_CCITT_RLE = "CCITT RLE";
	
	/**
	 * Same as TIFF_CCITT_T4.
	 */
	public static final String TIFF_FAX_GROUP3 = TIFF_CCITT_T4;
	
	/**
	 * Same as TIFF_CCITT_T6.
	 */
	public static final String TIFF_FAX_GROUP4 = TIFF_CCITT_T6;
	
	/**
	 * JPEG compression.
	 */
	public static final String TIFF_JPEG = "JPEG";
	
	/**
	 * Deflate compression.
	 */
	public static final String TIFF_DEFLATE = "Deflate";

	/**
	 * ZLib compression.  This is an alternate name for Deflate.
	 */
	public static final String TIFF_ZLIB = "ZLib";
	
	/**
	 * Run length compression.
	 */
	public static final String TIFF_PACKBITS = "PackBits";
	
	/**
	 * LZW compression.
	 */
	public static final String TIFF_LZW = "LZW";
	
	/**
	 * No dithering.
	 */
	public static final int DITHER_NONE = 0;
	
	/**
	 * Dithering using the Floyd-Steinberg algorithm.
	 */
	public static final int DITHER_FLOYD_STEINBERG = 1;
	
	/**
	 * Null until set. The compression constants above repeat TIFFCompression's with identical
	 * values, so names from either class give the same strings.
	 */
	private ByteOrder byteOrder;
	/**
	 * Stays -1 until setRowsPerStrip is called.
	 */
	private int rowsPerStrip = -1;
	/**
	 * Used when converting 24- or 32-bit images to 1 bit. setDitherBW accepts any int, but only
	 * DITHER_NONE and DITHER_FLOYD_STEINBERG are defined.
	 */
	private int ditherBW = DITHER_FLOYD_STEINBERG;
	private boolean grayscale = false;
	private String compression;
	private int dpi;

	/**
	 * Creates TIFFOptions object for the specified dpi and compression settings.
	 * 
	 * @param dpi
	 * @param compression
	 */
	public TIFFOptions(int dpi, String compression) {
		// compression is one of the TIFFCompression strings, or null for none. Neither argument is
		// checked.
		this.compression = compression;
		this.dpi = dpi;
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	/**
	 * Returns the compression setting.
	 * 
	 * @return
	 */
	public String getCompression() {
		return compression;
	}

	/**
	 * Returns the DPI setting.
	 * 
	 * @return
	 */
	public int getDPI() {
		return dpi;
	}

	/**
	 * Returns the Dithering algorithm to be used while converting a 24/32 bit images to 1bit colour.
	 * 
	 * @return
	 */
	public int getDitherBW() {
		return ditherBW;
	}

	/**
	 * Returns the rows per strip setting.
	 * 
	 * @return
	 */
	public int getRowsPerStrip() {
		return rowsPerStrip;
	}

	/**
	 * Returns true if grayscale conversion is enabled.
	 * 
	 * @return
	 */
	public boolean isGrayscale() {
		return grayscale;
	}

	public void setByteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
	}

	public void setDitherBW(int ditherBW) {
		this.ditherBW = ditherBW;
	}

	public void setGrayscale(boolean grayscale) {
		this.grayscale = grayscale;
	}

	public void setRowsPerStrip(int rowsPerStrip) {
		this.rowsPerStrip = rowsPerStrip;
	}
}
