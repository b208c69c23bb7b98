/*
 * Resolves a colour space name or array into one of six families and converts component values to
 * opaque Android colours. get recurses through arrays, ICC alternates and named resources, and
 * gives Indexed, Separation and DeviceN spaces a base space to convert through. The three device
 * spaces are shared constants. toArgb passes Indexed lookups and tint outputs down to the base,
 * and unknown names fall back to DeviceGray.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

/**
 * A colour space: DeviceGray, DeviceRGB and DeviceCMYK (with their Cal and ICCBased forms),
 * Indexed, Separation and DeviceN through their alternate space, and Pattern.
 */
public class ColorSpace {
	private static final int GRAY = 0, RGB = 1, CMYK = 2, INDEXED = 3, TINT = 4, PATTERN = 5;

	public static final ColorSpace DEVICE_GRAY = new ColorSpace(GRAY, 1), DEVICE_RGB = new ColorSpace(RGB, 3), DEVICE_CMYK = new ColorSpace(CMYK, 4);

	private final int family;
	private final int components;
	private ColorSpace base;
	private byte[] lookup;
	private PdfFunction tint;

	private ColorSpace(int family, int components) {
		this.family = family;
		this.components = components;
	}

	/**
	 * The colour space of a name or array; a name that is not a device space is looked up in
	 * the resources.
	 */
	public static ColorSpace get(PDFObject space, ResourceContext resources) throws PDFException {
		// An array is named by its first element; a null space falls back to DeviceGray.
		String name = space instanceof ArrayObject ? ((ArrayObject) space).get(0).getName() : space == null ? null : space.getName();
		if (name == null)
			return DEVICE_GRAY;
		switch (name) {
		case "DeviceGray": case "G": case "CalGray": //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return DEVICE_GRAY;
		// Lab and the Cal forms are treated as their device spaces, so Lab components are read as
		// RGB.
		case "DeviceRGB": case "RGB": case "CalRGB": case "Lab": //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return DEVICE_RGB;
		case "DeviceCMYK": case "CMYK": //$NON-NLS-1$ //$NON-NLS-2$
			return DEVICE_CMYK;
		case "Pattern": { //$NON-NLS-1$
			// A pattern space has no components of its own. Its optional second element is the
			// base space of an uncoloured pattern.
			ColorSpace pattern = new ColorSpace(PATTERN, 0);
			if (space instanceof ArrayObject && ((ArrayObject) space).size() > 1)
				pattern.base = get(((ArrayObject) space).get(1), resources);
			return pattern;
		}
		case "ICCBased": { //$NON-NLS-1$
			StreamObject profile = (StreamObject) ((ArrayObject) space).get(1);
			PDFObject alternate = profile.get("Alternate"); //$NON-NLS-1$
			// An Alternate space is preferred. Otherwise N picks the space: 4 gives CMYK, 3 gives
			// RGB and anything else gray.
			if (alternate != null)
				return get(alternate, resources);
			int n = Hashes.toInt(profile.get("N")); //$NON-NLS-1$
			return n == 4 ? DEVICE_CMYK : n == 3 ? DEVICE_RGB : DEVICE_GRAY;
		}
		case "Indexed": case "I": { //$NON-NLS-1$ //$NON-NLS-2$
			ArrayObject array = (ArrayObject) space;
			ColorSpace indexed = new ColorSpace(INDEXED, 1);
			indexed.base = get(array.get(1), resources);
			PDFObject table = array.get(3);
			// The lookup table may be a string or a stream. The high-value element at index 2 is
			// not read; toArgb bounds lookups by the table length instead.
			indexed.lookup = table instanceof StringObject ? ((StringObject) table).getBytes() : ((StreamObject) table).getData();
			return indexed;
		}
		case "Separation": case "DeviceN": { //$NON-NLS-1$ //$NON-NLS-2$
			ArrayObject array = (ArrayObject) space;
			PDFObject names = array.get(1);
			ColorSpace tint = new ColorSpace(TINT, names instanceof ArrayObject ? ((ArrayObject) names).size() : 1);
			tint.base = get(array.get(2), resources);
			tint.tint = PdfFunction.create(array.get(3));
			return tint;
		}
		default:
			PDFObject named = resources == null ? null : resources.getResource("ColorSpace", name); //$NON-NLS-1$
			// Any other name is looked up under ColorSpace in the resources and resolved again,
			// and becomes DeviceGray when absent.
			return named != null ? get(named, resources) : DEVICE_GRAY;
		}
	}

	/**
	 * The number of colour components.
	 */
	public int getComponents() {
		return components;
	}

	public boolean isPattern() {
		return family == PATTERN;
	}

	/**
	 * The underlying space of an uncoloured pattern, or null.
	 */
	public ColorSpace getBase() {
		return base;
	}

	/**
	 * The initial colour: black, index 0, or full tint.
	 */
	public float[] initial() {
		float[] color = new float[components];
		if (family == CMYK)
			color[3] = 1;
		if (family == TINT)
			java.util.Arrays.fill(color, 1);
		return color;
	}

	/**
	 * The colour of the components, as an opaque ARGB value.
	 */
	public int toArgb(float[] c) throws PDFException {
		switch (family) {
		case GRAY:
			return Color.rgb(channel(c, 0), channel(c, 0), channel(c, 0));
		case RGB:
			return Color.rgb(channel(c, 0), channel(c, 1), channel(c, 2));
		case CMYK: {
			float k = 1 - value(c, 3);
			// Each channel is (1 − component)(1 − K)·255, so C 0, M 1, Y 1, K 0 gives pure red.
			return Color.rgb((int) (255 * (1 - value(c, 0)) * k), (int) (255 * (1 - value(c, 1)) * k), (int) (255 * (1 - value(c, 2)) * k));
		}
		case INDEXED: {
			int n = base.getComponents(), index = (int) value(c, 0);
			float[] entry = new float[n];
			for (int i = 0; i < n; i++) {
				// Component i of index j is byte j·n + i, so with an RGB base index 2 reads bytes
				// 6 to 8. Bytes past the table read as 0.
				int at = index * n + i;
				entry[i] = at < lookup.length ? (lookup[at] & 0xFF) / 255f : 0;
			}
			return base.toArgb(entry);
		}
		case TINT:
			// A copy is passed because evaluate clips its input in place. Without a function, the
			// base's initial colour is used.
			return base.toArgb(tint == null ? base.initial() : tint.evaluate(c.clone()));
		default:
			return Color.BLACK;
		}
	}

	private static float value(float[] c, int i) {
		return i < c.length ? c[i] : 0;
	}

	private static int channel(float[] c, int i) {
		return Math.round(255 * Math.max(0, Math.min(1, value(c, i))));
	}

	/**
	 * The range an image sample decodes to by default: 0 to 1, or 0 to 2^bits - 1 for Indexed.
	 */
	public float maxSample(int bits) {
		// An 8-bit Indexed image decodes to 0..255, the table's index range, where other spaces
		// use 0..1.
		return family == INDEXED ? (1 << bits) - 1 : 1;
	}
}
