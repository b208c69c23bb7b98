/*
 * Converts between PDF action dictionaries and the library's Action objects. parseActions walks an
 * action and everything its Next entry leads to, keeping go-to-page actions; toDictionary builds a
 * GoTo dictionary from a GotoPageAction; removePageReferences unlinks go-to actions aimed at a
 * given page from a chain.
 */
package com.solvalio.android.pdf.annotations.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.navigation.ActionContext;
import com.solvalio.android.pdfViewer.navigation.ResolvedDest;

import java.util.Vector;

/**
 * Reads and writes action dictionaries: an action and the actions its Next entry chains to.
 */
public class AnnotationActions {
	/**
	 * Adds the actions of the chain that this library handles, go-to-page actions, in order.
	 */
	public static void parseActions(Dictionary action, Vector<Action> actions, Destinations destinations, ActionContext context) throws PDFException {
		PDFObject type = action.get("S"); //$NON-NLS-1$
		// Only GoTo actions become Action objects; other kinds are skipped, but their Next chain
		// is still followed.
		if (type != null && type.isName("GoTo")) { //$NON-NLS-1$
			ResolvedDest dest = destinations.resolveDest(action.get("D")); //$NON-NLS-1$
			// A destination that resolveDest cannot resolve adds nothing.
			if (dest != null) {
				GotoPageAction gotoAction = new GotoPageAction(dest.getPage());
				setDestination(gotoAction, dest);
				actions.add(gotoAction);
			}
		}
		PDFObject next = action.get("Next"); //$NON-NLS-1$
		// Next holds one action dictionary or an array of them; walking depth first keeps each
		// action before the actions it chains to, and array entries that are not dictionaries are
		// ignored.
		if (next instanceof Dictionary)
			parseActions((Dictionary) next, actions, destinations, context);
		for (int i = 0; next instanceof ArrayObject && i < ((ArrayObject) next).size(); i++) {
			if (((ArrayObject) next).get(i) instanceof Dictionary)
				parseActions((Dictionary) ((ArrayObject) next).get(i), actions, destinations, context);
		}
	}

	public static void setDestination(GotoPageAction action, ResolvedDest dest) {
		action.setDestination(dest.getDestination());
	}

	/**
	 * The action dictionary of a go-to-page action: its destination with the page's reference,
	 * or the whole page.
	 */
	public static Dictionary toDictionary(Action action, Dictionary pagesRoot) throws PDFException {
		// Only go-to-page actions are handled; the cast requires one.
		GotoPageAction gotoAction = (GotoPageAction) action;
		ArrayObject dest = new ArrayObject();
		dest.add(gotoAction.getPage().getPageDict().getReference());
		ArrayObject view = gotoAction.getDestination();
		// Starts at index 1 so the stored destination's page entry is replaced by the page's
		// reference: view [p /XYZ 0 800 0] becomes [ref /XYZ 0 800 0].
		for (int i = 1; view != null && i < view.size(); i++)
			dest.add(view.getRaw(i).copy());
		// With no view parameters left, the destination shows the whole page with /Fit.
		if (dest.size() == 1)
			dest.add(new NameObject("Fit")); //$NON-NLS-1$
		Dictionary dict = new Dictionary();
		dict.set("S", new NameObject("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.set("D", dest); //$NON-NLS-1$
		return dict;
	}

	/**
	 * Takes the go-to actions to the page out of the chain that owner holds under key.
	 */
	public static void removePageReferences(Dictionary owner, String key, Dictionary action, Dictionary pageDict) throws PDFException {
		PDFObject next = action.get("Next"); //$NON-NLS-1$
		// Deeper links are handled first, so by the time this action is checked its Next already
		// skips any matching actions further along.
		if (next instanceof Dictionary)
			removePageReferences(action, "Next", (Dictionary) next, pageDict); //$NON-NLS-1$
		PDFObject type = action.get("S"), dest = action.get("D"); //$NON-NLS-1$ //$NON-NLS-2$
		// A match is spliced out by pointing the owner's key at this action's Next; the page test
		// compares object identity.
		if (type != null && type.isName("GoTo") && dest instanceof ArrayObject && ((ArrayObject) dest).size() > 0 //$NON-NLS-1$
				&& ((ArrayObject) dest).get(0) == pageDict)
			owner.set(key, action.getReference("Next")); //$NON-NLS-1$
	}
}
