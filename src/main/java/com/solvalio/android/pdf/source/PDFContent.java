package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Random-access bytes behind a PDFSource. Positions and lengths are long, so locations past 2 GB
 * can be addressed, while array reads and setBytes use int offsets into the Java array. Callers of
 * PDFSource.getContent must close the content when done. Some sources back it with a read-only
 * mapping, so writes may fail there.
 */
public interface PDFContent {
	
	/**
	 * Appends data from array of bytes to the buffer.
	 * 
	 * @param buff Byte array.
	 * 
	 * @throws IOException
	 */
	public void append(byte[ ] buff) throws IOException;
	
	/**
	 * Closes resources used by this buffer.
	 */
	public void close();
	
	/**
	 * Returns length of this buffer.
	 * 
	 * @return Length in bytes of this buffer.
	 * 
	 * @throws IOException
	 */
	public long length() throws IOException;
	
	/**
	 * Reads single byte from this buffer at given position.
	 * 
	 * @param position Position to read from.
	 * @return Byte at the given position.
	 * 
	 * @throws IOException
	 */
	public int read(long position) throws IOException;
	
	/**
	 * Reads multiple bytes from the buffer.
	 * 
	 * @param position Location within source buffer where to begin reading.
	 * @param dest Buffer where read bytes are stored.
	 * @param offset Index of the first byte to be written in dest.
	 * @param length Maximum number of bytes to be read.
	 * @return Number of bytes read.
	 * 
	 * @throws IOException
	 */
	public int read(long position, byte[ ] dest, int offset, int length) throws IOException;
	
	/**
	 * Sets a portion of this buffer from another array.
	 * 
	 * @param src Source array from which bytes are copied.
	 * @param offset Location into the buffer to start writing bytes copied from the src.
	 * 
	 * @throws IOException
	 */
	public void setBytes(byte[ ] src, long offset) throws IOException;
	
	/**
	 * Outputs entire buffer to the output stream.
	 * 
	 * @param out The output stream to use to write the data.
	 * 
	 * @throws IOException
	 */
	public void writeContents(OutputStream out) throws IOException;
	
	/**
	 * Writes a portion of this buffer to an output stream.
	 * 
	 * @param out Output stream to write the data.
	 * @param byteStart Staring position within the buffer.
	 * @param numBytes Number of bytes to write.
	 * 
	 * @throws IOException
	 */
	public void writeContents(OutputStream out, long byteStart, long numBytes) throws IOException;
}
