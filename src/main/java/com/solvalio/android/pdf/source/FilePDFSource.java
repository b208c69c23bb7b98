package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.FileContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a file based PDF source.
 */
public class FilePDFSource implements PDFSource {
	
	/**
	 * File of the PDF document.
	 */
	protected File file;
	
	/**
	 * Creates FilePDFSource with a null file. Subclasses must set the file object.
	 */
	public FilePDFSource() {
	}
	/**
	 * Creates FilePDFSource on a given file. If the file is null or does not exist, the
	 * constructor will throw PDFException.
	 * 
	 * @param file
	 *            File of the PDF document.
	 */
	public FilePDFSource(File file) throws PDFException {
		if (file == null)
			throw new PDFException("File is null."); //$NON-NLS-1$
		
		this.file = file;
		
		
		// The file is already assigned when this throws, but the exception leaves the object
		// unusable anyway.
		if (!this.file.exists())
			throw new PDFException("File does not exist: " + file.getName()); //$NON-NLS-1$
	}
	
	
	/**
	 * Creates FilePDFSource on a given file. If the file name is null or the file does not
	 * exist, the constructor will throw PDFException.
	 * 
	 * @param filename
	 *            Name of the file of the PDF document.
	 */
	public FilePDFSource(String filename) throws PDFException {
		if(filename == null)
			throw new PDFException("File name is null."); //$NON-NLS-1$

		file = new File(filename);

		if(!file.exists())
			throw new PDFException("File does not exist: " + filename); //$NON-NLS-1$
	}


	public boolean canSave() {
		return true;
	}
	
	@Override
	public boolean equals(PDFSource pdfSrc) {
		// File.equals compares abstract pathnames, not canonical paths, so "a/../x.pdf" and
		// "x.pdf" are unequal even when they name the same file.
		if (pdfSrc instanceof FilePDFSource)
			return ((FilePDFSource)pdfSrc).file.equals(file);
		return false;
	}

	public PDFContent getContent() throws IOException {
		return new FileContent(getFile());
	}

	/**
	 * Returns file backing the PDF document.
	 * 
	 * @return File of the PDF document.
	 */
	public File getFile() {
		// This is null after the no-argument constructor until a subclass sets it, and getName,
		// getPath and equals then fail.
		return file;
	}
	
	@Override
	public String getPath() {
		String strPath = null;
		
		try {
			// The canonical path resolves "." and ".." segments, and on most systems symbolic
			// links too. When that needs I/O that fails, the absolute path is the fallback.
			strPath = file.getCanonicalPath();
		} catch (IOException e) {
			strPath = file.getAbsolutePath();
		}
		
		return strPath;
	}
	
	/**
	 * Return file path as unique id of this pdf source
	 */
	public String getId() {
		return getPath();
	}

	/**
	 * Return name of this pdf source (file name without full path)
	 */
	public String getName() {
		return file.getName();
	}

	public OutputStream getOutputStream(boolean append) throws IOException {
		// With append false, FileOutputStream truncates the file as it opens.
		return new FileOutputStream(file, append);
	}
}
