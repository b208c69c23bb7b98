/*
 * Stands for a document with no backing data: no content, output stream or saving, and an empty
 * path; it also carries a name, an untyped cloud object and a box flag that callers set.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.digest.Hashes;

import java.io.OutputStream;

public class EmptyPDFSource implements PDFSource {
	
	private Object oneCloudData;
	private String name;
	private boolean box = false;

	public EmptyPDFSource() {
		name = "Untitled"; //$NON-NLS-1$
	}
	
	public EmptyPDFSource(String name) {
		// When Hashes.isEmpty reports the name empty, the field stays null, so getName returns
		// null rather than "Untitled".
		if (!Hashes.isEmpty((Object) name)) {
			this.name = name;			
		}
	}
	
	public boolean canSave() {
		return false;
	}

	public boolean equals(PDFSource pdfSrc) {
		// Only the same instance counts as equal.
		return (pdfSrc == this);
	}

	public PDFContent getContent() {
		return null;
	}

	public OutputStream getOutputStream(boolean bThreaded) {
		return null;
	}

	public String getPath() {
		return ""; //$NON-NLS-1$
	}

	public String getName() {
		return name;
	}

	public String getRelativePath(String filename) {
		return ""; //$NON-NLS-1$
	}

	public Object getOneCloudData() {
		return oneCloudData;
	}

	public void setOneCloudData(Object oneCloudData) {
		this.oneCloudData = oneCloudData;
	}
	
	public boolean isBox() {
		return box;
	}

	public void setIsBox(boolean box) {
		this.box = box;
	}
}
