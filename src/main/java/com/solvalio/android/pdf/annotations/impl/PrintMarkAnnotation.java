/*
 * Represents a printer's mark annotation, shown only through its own appearance and adding nothing
 * to Annotation2.
 */
package com.solvalio.android.pdf.annotations.impl;

import com.solvalio.android.pdf.objects.Dictionary;

/**
 * A printer's mark, such as a registration target, shown with its appearance.
 */
public class PrintMarkAnnotation extends Annotation2 {
	public PrintMarkAnnotation(Dictionary dict) {
		super(dict);
	}
}
