/*
 * Serves an existing file as a PDF source whose content is a read-only memory mapping of the whole
 * file, and which can be written back through a file output stream. Both constructors throw
 * PDFException on a null argument or a missing file, so the file existed when the object was
 * built.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.MappedContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MBBPDFSource implements PDFSource {
	
	private File file;
	
	public MBBPDFSource(File file) throws PDFException {
		if (file == null)
			throw new PDFException("File is null."); //$NON-NLS-1$
		
		this.file = file;
		if (!this.file.exists())
			throw new PDFException("File does not exist: " + file.getName()); //$NON-NLS-1$
	}
	
	public MBBPDFSource(String filename) throws PDFException {
		if(filename == null)
			throw new PDFException("File name is null."); //$NON-NLS-1$

		file = new File(filename);

		if(!file.exists())
			throw new PDFException("File does not exist: " + filename); //$NON-NLS-1$
	}

	public boolean canSave() {
		return true;
	}

	public boolean equals(PDFSource pdfSrc) {
		if (pdfSrc instanceof MBBPDFSource)
			return ((MBBPDFSource)pdfSrc).file.equals(file);
		return false;
	}

	/**
	 * Maps the whole file read-only into memory.
	 * @return Mapped byte buffer with PDF.
	 * @throws IOException
	 */
	public PDFContent getContent() throws IOException {
		// The mapping stays valid after the file is closed.
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) { //$NON-NLS-1$
    	// The mapped size is the file length at this moment; FileChannel.map rejects sizes above
    	// Integer.MAX_VALUE bytes.
    	MappedByteBuffer mappedBuff = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
		return new MappedContent(mappedBuff);
		}
		
	}

	public OutputStream getOutputStream(boolean bThreaded) throws IOException {
		// bThreaded is the append flag: true writes after the existing bytes, false truncates the
		// file first.
		return new FileOutputStream(file, bThreaded);
	}

	public String getPath() {
		String strPath = null;
		
		try {
			// Canonical resolution can throw IOException; the absolute path is then returned
			// instead.
			strPath = file.getCanonicalPath();
		} catch (IOException e) {
			strPath = file.getAbsolutePath();
		}
		
		return strPath;
	}

	public String getName() {
		return file.getName();
	}
	
	public File getFile() {
		return file;
	}
}
