/*
 * Represents annotations kept and shown only through their own appearance, with no editing
 * behaviour beyond Annotation2.
 */
package com.solvalio.android.pdf.annotations.impl;

import com.solvalio.android.pdf.objects.Dictionary;

/**
 * An annotation of a kind this library shows with its appearance but does not edit, such as a
 * file attachment or a sound.
 */
public class ExcludedAnnotation extends Annotation2 {
	public ExcludedAnnotation(Dictionary dict) {
		super(dict);
	}
}
