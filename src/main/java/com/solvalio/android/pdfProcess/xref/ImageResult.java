/*
 * A plain holder whose public fields a caller fills in to report an image placed on a page.
 */
package com.solvalio.android.pdfProcess.xref;

import com.solvalio.android.pdf.objects.ReferenceObject;

/**
 * An image added to a page: its resource name, size in pixels and reference.
 */
public class ImageResult {
	public String name;
	public int width;
	public int height;
	public ReferenceObject reference;

	public ImageResult() {
	}
}
