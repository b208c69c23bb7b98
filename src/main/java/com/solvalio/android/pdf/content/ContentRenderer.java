/*
 * Reads the glyph procedure's tokens up to its d0 or d1 operator to size a Picture, then lets
 * CanvasRenderer draw the rest of the same stream into it. The stream's position is shared: the
 * renderer starts right after the operator, so the operands must be taken first.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.render.CanvasRenderer;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the glyph procedure of a Type 3 font into a Picture as wide as its d0 or d1 width and
 * as high as its d1 box.
 */
public class ContentRenderer {
	public static Picture renderContent(ResourceContext resources, LayerContext layers, ContentStream stream) throws PDFException {
		List<PDFObject> operands = new ArrayList<PDFObject>();
		PDFObject token = ObjectParser.read(stream);
		// Every token before d0 or d1 is kept as an operand; d1's six operands give the width
		// first and the box's upper y sixth.
		for (; !(token instanceof EOFObject) && !token.isKeyword("d0") && !token.isKeyword("d1"); token = ObjectParser.read(stream)) //$NON-NLS-1$ //$NON-NLS-2$
			operands.add(token);
		float width = operands.isEmpty() ? 0 : (float) operands.get(0).toDouble();
		// For 1000 0 0 0 750 700 d1 the picture is 1000 by 700; d0 has no box, so its height is
		// its width.
		float height = operands.size() >= 6 ? (float) operands.get(5).toDouble() : width;
		Picture picture = new Picture();
		// Sizes round to whole pixels and are at least 1, so a zero or missing width still
		// records.
		Canvas canvas = picture.beginRecording(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
		new CanvasRenderer(resources, layers, canvas).process(stream);
		picture.endRecording();
		return picture;
	}
}
