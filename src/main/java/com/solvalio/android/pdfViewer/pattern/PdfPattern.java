/*
 * Turns an axial or radial shading into an Android gradient Shader. It samples the shading
 * function at evenly spaced stops and converts each sample through the colour space to ARGB. The
 * caller's matrix becomes the shader's local matrix, so the coordinates stay in shading space.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.PdfFunction;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

/**
 * A pattern that content is painted with instead of a colour: the gradient of an axial (type 2)
 * or radial (type 3) shading.
 */
public class PdfPattern {
	/**
	 * The number of sampled stops; Android interpolates the colours between them.
	 */
	private static final int STOPS = 32;

	private final Shader shader;

	private PdfPattern(Shader shader) {
		this.shader = shader;
	}

	public Shader getShader() {
		return shader;
	}

	/**
	 * The gradient of a shading dictionary in the space the matrix maps to, or null for the
	 * shading types that are not drawn.
	 */
	public static PdfPattern shading(Dictionary shading, Matrix matrix, ResourceContext resources) throws PDFException {
		int type = (int) shading.get("ShadingType").toDouble(); //$NON-NLS-1$
		float[] coords = PdfFunction.floats(shading.get("Coords")); //$NON-NLS-1$
		if ((type != 2 && type != 3) || coords == null)
			return null;
		ColorSpace space = ColorSpace.get(shading.get("ColorSpace"), resources); //$NON-NLS-1$
		PdfFunction function = PdfFunction.create(shading.get("Function")); //$NON-NLS-1$
		float[] domain = PdfFunction.floats(shading.get("Domain")); //$NON-NLS-1$
		// Without a Domain, the function is sampled from 0 to 1.
		float t0 = domain == null ? 0 : domain[0], t1 = domain == null ? 1 : domain[1];
		int[] colors = new int[STOPS];
		float[] positions = new float[STOPS];
		for (int i = 0; i < STOPS; i++) {
			// Stop positions run from 0 to 1 and map linearly into the domain. With Domain 2 4,
			// stop 0 samples t = 2 and stop 31 samples t = 4.
			positions[i] = i / (float) (STOPS - 1);
			colors[i] = space.toArgb(function.evaluate(t0 + positions[i] * (t1 - t0)));
		}
		// A radial shading is drawn as its ending circle, centred at coords[3], coords[4]. The
		// radius is kept above zero because RadialGradient rejects a radius of 0 or less. Both
		// gradients clamp beyond their ends.
		Shader shader = type == 2 ? new LinearGradient(coords[0], coords[1], coords[2], coords[3], colors, positions, Shader.TileMode.CLAMP)
				: new RadialGradient(coords[3], coords[4], Math.max(coords[5], 0.001f), colors, positions, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		return new PdfPattern(shader);
	}
}
