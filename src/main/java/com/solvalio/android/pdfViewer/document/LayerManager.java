/*
 * Collects a document's optional content groups from the catalog's OCProperties into an ordered
 * list of layers and a map from each group dictionary to its layer, and both are filled only
 * through addLayer. readLayers works out each layer's starting visibility from the default
 * configuration. isVisible then answers for a group dictionary met while drawing, matching it by
 * the identity of the dictionary object.
 */
package com.solvalio.android.pdfViewer.document;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.util.OptionalContentGroup;
import com.solvalio.android.pdfViewer.navigation.ActionContext;

import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * The layers (optional content groups) of a document, in the order of its OCGs array.
 */
public class LayerManager implements ActionContext {
	/**
	 * Layers in the order they were added; getLayer indexes into this list.
	 */
	private final Vector<OptionalContentGroup> layers = new Vector<OptionalContentGroup>();
	/**
	 * Keyed by object identity, not equals, so a lookup finds only the very Dictionary instance
	 * that was added.
	 */
	private final IdentityHashMap<Dictionary, OptionalContentGroup> groups = new IdentityHashMap<Dictionary, OptionalContentGroup>();

	public LayerManager() {
	}

	/**
	 * Reads the layers of the catalog's OCProperties. A layer is visible unless the default
	 * configuration turns it off: it is in the OFF list, or BaseState is OFF and it is not in
	 * the ON list.
	 */
	public void readLayers(Dictionary catalog) throws PDFException {
		Dictionary properties = (Dictionary) catalog.get("OCProperties"); //$NON-NLS-1$
		// Without OCProperties or its OCGs array there are no layers, and nothing is added.
		ArrayObject ocgs = properties == null ? null : (ArrayObject) properties.get("OCGs"); //$NON-NLS-1$
		if (ocgs == null)
			return;
		Dictionary config = (Dictionary) properties.get("D"); //$NON-NLS-1$
		PDFObject base = config == null ? null : config.get("BaseState"); //$NON-NLS-1$
		// A BaseState that is absent, or anything other than the name OFF, counts as ON.
		boolean baseOff = base != null && base.isName("OFF"); //$NON-NLS-1$
		for (int i = 0; i < ocgs.size(); i++) {
			if (!(ocgs.get(i) instanceof Dictionary))
				continue;
			Dictionary ocg = (Dictionary) ocgs.get(i);
			// With the base OFF, a group is off unless it is listed in ON; otherwise it is off
			// only if it is listed in OFF. Example: base OFF and a group listed in neither list,
			// so it is off with visibility 0.
			boolean off = baseOff ? !contains(config, "ON", ocg) : contains(config, "OFF", ocg); //$NON-NLS-1$ //$NON-NLS-2$
			PDFObject name = ocg.get("Name"); //$NON-NLS-1$
			// A Name that is not a string gives a null name; visibility 0 marks a layer off and 1
			// marks it on.
			addLayer(ocg, new OptionalContentGroup(ocg.getReference(), name instanceof StringObject ? ((StringObject) name).getStringValue() : null, off ? 0 : 1));
		}
	}

	private static boolean contains(Dictionary config, String list, Dictionary ocg) throws PDFException {
		ArrayObject array = config == null ? null : (ArrayObject) config.get(list);
		for (int i = 0; array != null && i < array.size(); i++) {
			// Compared by identity, so an entry matches only if it is the same object the OCGs
			// array returned. A missing config or a missing list gives false.
			if (array.get(i) == ocg)
				return true;
		}
		return false;
	}

	/**
	 * Adds a layer with its dictionary.
	 */
	public void addLayer(Dictionary ocg, OptionalContentGroup layer) {
		groups.put(ocg, layer);
		layers.add(layer);
	}

	/**
	 * Whether the group shows; a group that is not one of the layers does.
	 */
	public boolean isVisible(Dictionary ocg) {
		OptionalContentGroup layer = groups.get(ocg);
		// Groups not registered here are always drawn.
		return layer == null || layer.isVisible();
	}

	public Layer getLayer(int index) {
		return layers.get(index);
	}

	/**
	 * The number of layers.
	 */
	public int getLayerCount() {
		return layers.size();
	}
}
