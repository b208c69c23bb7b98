/*
 * Builds and draws text-note annotations: a fixed 20 by 20 icon named Note or Comment, with an
 * Open flag and, for replies, a StateModel. setLocation places the icon by its top-left display
 * point, and appearance draws a sheet with a folded corner in the colour C, falling back to 1 1 0
 * when C is missing.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.KeywordObject;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;

/**
 * A text note: an icon on the page with its contents, which can be open, and the replies that
 * set its state (a state model such as Review).
 */
public class StatefulAnnotation extends Annotation2 {
	/**
	 * Width and height of the icon in both the rectangle and getNoteWidth and getNoteHeight.
	 */
	private static final float SIZE = 20;

	/**
	 * A new note; icon 0 is the Note icon, 1 Comment.
	 */
	public StatefulAnnotation(int icon) {
		super("Text", null); //$NON-NLS-1$
		// Any icon value other than 1 gives Note.
		dict.set("Name", new NameObject(icon == 1 ? "Comment" : "Note")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public StatefulAnnotation(Dictionary dict) {
		super(dict);
	}

	public float getNoteWidth() {
		return SIZE;
	}

	public float getNoteHeight() {
		return SIZE;
	}

	/**
	 * Places the icon with its top left corner at the point.
	 */
	public void setLocation(float x, float y) {
		setRectangle(new RectF(x, y, x + SIZE, y + SIZE));
	}

	public void setOpen(boolean open) {
		dict.set("Open", new KeywordObject(open ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The state model a reply sets, or null.
	 */
	public String getStateModel() {
		try {
			PDFObject model = dict.get("StateModel"); //$NON-NLS-1$
			// Returns null when StateModel is missing, is not a string, or cannot be read.
			return model instanceof StringObject ? ((StringObject) model).getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		// Reads the colour from C, or uses the fallback when C has fewer than three components.
		float[] c = floats(dict.get("C")); //$NON-NLS-1$
		String color = c == null || c.length < 3 ? "1 1 0" : c[0] + " " + c[1] + " " + c[2]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A sheet with a folded corner and three lines of text.
		return color + " rg 0 G 1 w 0.5 0.5 m " + (width - 6) + " 0.5 l " + (width - 0.5) + " 6 l " + (width - 0.5) + " " + (height - 0.5) + " l 0.5 " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ (height - 0.5) + " l h B " + 4 + " " + height * 0.7f + " m " + (width - 4) + " " + height * 0.7f + " l " + 4 + " " + height * 0.5f //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ " m " + (width - 4) + " " + height * 0.5f + " l " + 4 + " " + height * 0.3f + " m " + (width - 8) + " " + height * 0.3f + " l S\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}
}
