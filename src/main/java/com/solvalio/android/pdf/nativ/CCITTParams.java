package com.solvalio.android.pdf.nativ;

/**
 * Every default except fillOrder equals the PDF CCITTFaxDecode default, so only the entries
 * present in a stream's parameters need setting.
 */
public class CCITTParams {
	/**
	 Specifies the logical order of bits within a byte:

	     1 – Most significant bit is first
	     2 – Least significant bit is first

	 */
	public int fillOrder = 1;
	/**
	 A code identifying the encoding scheme used:

	     < 0 Pure two-dimensional encoding (Group 4)
	     = 0 Pure one-dimensional encoding (Group 3, 1-D)
	     > 0 Mixed one- and two-dimensional encoding (Group 3, 2-D)
	*/
	public int K = 0;
	/**
	 The number of bits by which a row of filtered data ends before the next row begins. 
	 This parameter is used only if the data was encoded using the Group 3 two-dimensional algorithm (K > 0). 
	 It allows row-by-row random access to the filtered data.
	 */
	public int fillBits = 0;
	/**
	 If this limit is exceeded during decoding, the decoder will stop with an error,
	  thereby avoiding extremely long decoding times for damaged files
	 */
	public int damagedRowsAllowed = 0;
	/**
	 If true, 1 bits in the source image will be interpreted as black pixels
	  and 0 bits will be interpreted as white pixels;
	 
	  The usual case is false, which is the reverse of normal PDF conventions, 
	  in which 1 bits are white and 0 bits are black.
	 */
	public boolean blackIs1 = false;
	/**
	 Specifies whether the filter should expect the encoded data to be terminated by an end-of-block (EOB) pattern.
	  false, the filter will stop decoding when width × height pixels have been decoded.
	 */
	public boolean endOfBlock = true;
	/**
	 Causes each row of the encoded source data to end on the next byte boundary after the end of the last encoded pixel. 
	 (In most cases, therefore, there will be no filler bits between rows. 
	 If encByteAlign is false, rows will be contiguous.)
	 */
	public boolean encByteAlign = false;
	/**
	 Specifies whether end-of-line (EOL) markers are present in the encoded data.
	 */
	public boolean eolRequired = false;


	/**
	 * Dimensions of the decoded image in pixels; they are set only by the constructor but stay
	 * public and writable.
	 */
	public int imgWidth;
	public int imgHeight;
	 
	public CCITTParams(int width, int height) {
		this.imgWidth = width;
		this.imgHeight = height;
	}

}
