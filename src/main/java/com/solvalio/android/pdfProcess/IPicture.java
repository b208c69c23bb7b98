/*
 * Exposes a page's drawing as an android.graphics.Picture, which callers can replay onto any
 * Canvas.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Picture;

/**
 * A page recorded as a picture, which can be drawn again at any scale.
 */
public interface IPicture {
	public Picture getPicture();
}
