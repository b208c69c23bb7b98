package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ByteArrayContent;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Represents an URL based PDF source.
 */
public class URLPDFSource implements PDFSource {
	
	/**
	 * URL of the PDF document.
	 */
	private URL url;

	private String name;
	
	/**
	 * Creates URLPDFSource on a given URL.
	 * 
	 * @param url
	 *            URL of the PDF document.
	 */
	public URLPDFSource(URL url) throws PDFException {
		if (url == null)
			throw new PDFException("Invalid URL: null"); //$NON-NLS-1$
		
		this.url = url;
		// calculate the name
		StringBuffer filePath = new StringBuffer(url.getFile());
		// The name is the text after the last slash of getFile(), which includes any query. For
		// example, "/docs/a.pdf?v=1" gives "a.pdf?v=1". A trailing slash leaves the whole path, so
		// "/docs/" stays "/docs/". An empty file part gives "".
		int idxSlash = filePath.lastIndexOf("/"); //$NON-NLS-1$
		if (idxSlash >= 0 && idxSlash + 1 < filePath.length())
			filePath.delete(0, idxSlash + 1);
		name = filePath.toString();
	}
	

	public boolean canSave() {
		return false;
	}
	
	@Override
	public boolean equals(PDFSource pdfSrc) {
		if (pdfSrc instanceof URLPDFSource)
			return Hashes.areEqual(url, ((URLPDFSource)pdfSrc).url);
		return false;
	}

	/**
	 * @return The content of the document opened at this URL.
	 */
	public PDFContent getContent() throws IOException {
		URLConnection conn = url.openConnection();
		// We don't want to use cached response
		conn.setUseCaches(false);
		// The whole response is held in memory before parsing begins.
		return new ByteArrayContent(StreamUtil.readFully(conn.getInputStream()));
	}

	/**
	 * @return The host for this URL.
	 */
	public String getHost() {
		return url.getHost();
	}

	/**
	 * @return name of document.
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return null.
	 */
	public OutputStream getOutputStream(boolean bThreaded) {
		return null;
	}

	public String getPath() {
		// This is the full URL string, not a filesystem path.
		return url.toString();
	}
}
