package com.solvalio.android.pdf;

/**
 * Compression names passed to the TIFF encoder as strings, with null meaning uncompressed. The fax
 * names hold the same strings as the T.4 and T.6 constants, so a consumer can't tell them apart.
 */
public class TIFFCompression {
	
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
}
