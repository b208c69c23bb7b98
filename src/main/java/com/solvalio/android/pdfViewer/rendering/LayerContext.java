/*
 * Decides whether marked content is visible by asking a LayerManager. A single optional content
 * group is checked directly. A membership dictionary counts how many of its groups are visible and
 * then applies its policy.
 */
package com.solvalio.android.pdfViewer.rendering;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfViewer.document.LayerManager;

/**
 * The layers that content is drawn or read with.
 */
public class LayerContext {
	private final LayerManager layers;

	public LayerContext(LayerManager layers) {
		this.layers = layers;
	}

	/**
	 * Whether content marked with the optional content group or membership dictionary is hidden.
	 * A membership dictionary (OCMD) shows when any of its groups shows, or with /P AllOn when all
	 * do, with AnyOff when any does not, with AllOff when none does.
	 */
	public boolean isHidden(PDFObject oc) throws PDFException {
		// Anything but a dictionary, null included, hides nothing.
		if (!(oc instanceof Dictionary))
			return false;
		Dictionary dict = (Dictionary) oc;
		PDFObject type = dict.get("Type"); //$NON-NLS-1$
		if (type == null || !type.isName("OCMD")) //$NON-NLS-1$
			return !layers.isVisible(dict);
		PDFObject groups = dict.get("OCGs"), policy = dict.get("P"); //$NON-NLS-1$ //$NON-NLS-2$
		// OCGs may be an array or a single group dictionary. Array entries that are not
		// dictionaries count toward the total but never count as visible.
		int count = groups instanceof ArrayObject ? ((ArrayObject) groups).size() : groups instanceof Dictionary ? 1 : 0, on = 0;
		for (int i = 0; i < count; i++) {
			PDFObject ocg = groups instanceof ArrayObject ? ((ArrayObject) groups).get(i) : groups;
			if (ocg instanceof Dictionary && layers.isVisible((Dictionary) ocg))
				on++;
		}
		// A membership dictionary with no groups leaves the content shown.
		if (count == 0)
			return false;
		String p = policy == null ? "AnyOn" : policy.getName(); //$NON-NLS-1$
		// An absent or unknown policy acts as AnyOn. For example, with 2 of 3 groups visible,
		// AllOn and AllOff hide the content, while AnyOn and AnyOff show it.
		boolean shows = "AllOn".equals(p) ? on == count : "AnyOff".equals(p) ? on < count : "AllOff".equals(p) ? on == 0 : on > 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return !shows;
	}
}
