/*
 * Builds an ExtGState dictionary from a stroke alpha, a fill alpha and an optional blend mode.
 * Instances compare by those three values rather than by dictionary contents, so equal states
 * match each other, for example as map keys.
 */
package com.solvalio.android.pdfProcess.xref;

import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.RealNumber;

/**
 * A graphics state (ExtGState) of stroke alpha, fill alpha and blend mode. Two are equal when
 * these are.
 */
public class ColorRef extends Dictionary {
	private final double strokeAlpha, fillAlpha;
	private final String blendMode;

	public ColorRef(double strokeAlpha, double fillAlpha, String blendMode) {
		this.strokeAlpha = strokeAlpha;
		this.fillAlpha = fillAlpha;
		this.blendMode = blendMode;
		set("Type", new NameObject("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		set("CA", new RealNumber(strokeAlpha)); //$NON-NLS-1$
		set("ca", new RealNumber(fillAlpha)); //$NON-NLS-1$
		// With a null blend mode no BM entry is written, and equals treats two null modes as the
		// same.
		if (blendMode != null)
			set("BM", new NameObject(blendMode)); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ColorRef && ((ColorRef) other).strokeAlpha == strokeAlpha && ((ColorRef) other).fillAlpha == fillAlpha
				&& java.util.Objects.equals(((ColorRef) other).blendMode, blendMode);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(strokeAlpha, fillAlpha, blendMode);
	}
}
