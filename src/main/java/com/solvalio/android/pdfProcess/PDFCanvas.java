/*
 * Appends content-stream operators for one page through a ContentWriter. The fonts, graphics
 * states and images it uses are registered in the page's resources through PDFPage, which returns
 * the names the operators refer to. Each draw call wraps its operators in a save and restore of
 * the graphics state, so colour, alpha and transforms do not leak into later drawing. Colours are
 * Android ARGB ints, turned into 0–1 RGB operands, with alpha handled through an ExtGState.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfProcess.xref.ContentWriter;
import com.solvalio.android.pdfProcess.xref.ImageResult;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

/**
 * Draws new content on a page: paths with a paint, text in a standard font, images. Coordinates
 * run from the page's top left corner, in points.
 */
public class PDFCanvas {
	private final PDFPage page;
	private final ContentWriter writer;

	public PDFCanvas(PDFPage page, ContentWriter writer) {
		this.page = page;
		this.writer = writer;
	}

	private static String number(double value) {
		return new RealNumber(value).toString();
	}

	private static String rgb(int color) {
		// Each channel is divided by 255. For example, 0xFF8000 gives red 1, green about 0.502 and
		// blue 0.
		return number(Color.red(color) / 255.0) + " " + number(Color.green(color) / 255.0) + " " + number(Color.blue(color) / 255.0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the alpha of the colours through a graphics state, when they are not opaque.
	 */
	private void alpha(int fill, int stroke, PDFPaint.Composite composite) throws PDFException {
		// A gs is written only for an alpha below 255 or for a composite, so opaque normal drawing
		// adds no resource. Any composite other than MULTIPLY maps to Normal. An alpha of 128
		// becomes about 0.502.
		if (Color.alpha(fill) != 255 || Color.alpha(stroke) != 255 || composite != null)
			writer.writeString("/" + page.useExtGState(Color.alpha(fill) / 255.0, Color.alpha(stroke) / 255.0, //$NON-NLS-1$
					composite == PDFPaint.Composite.MULTIPLY ? "Multiply" : "Normal") + " gs\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Strokes, fills or does both to the path, as the paint's style says, in its colours, line
	 * width, dash and alpha.
	 */
	public void drawPath(PDFPath path, PDFPaint paint) throws PDFException {
		// The state is saved first, so the colours, width, dash and flip set below are undone by
		// the restore at the end.
		writer.saveGraphicsState();
		alpha(paint.getFillColor(), paint.getStrokeColor(), paint.getComposite());
		StringBuilder state = new StringBuilder(rgb(paint.getFillColor()) + " rg " + rgb(paint.getStrokeColor()) + " RG " //$NON-NLS-1$ //$NON-NLS-2$
				+ number(paint.getStrokeWidth()) + " w "); //$NON-NLS-1$
		if (paint.getDashPattern() != null) {
			state.append('[');
			for (float dash : paint.getDashPattern())
				state.append(number(dash)).append(' ');
			// A pattern of {3, 2} with phase 0 writes "[3 2 ] 0 d". The trailing space is valid
			// PDF syntax.
			state.append("] ").append(number(paint.getDashPhase())).append(" d"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// PDFPath writes y upwards from the page's bottom; this page content runs downwards.
		writer.writeString(state + "\n1 0 0 -1 0 " + number(page.getDisplayHeight()) + " cm\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Through that matrix, a path point (x, y) lands at (x, displayHeight − y).
		writer.writeBytes(path.getBytes());
		PDFPaint.Style style = paint.getStyle();
		// Any style other than FILL or STROKE both fills and strokes, using the nonzero rule.
		writer.writeString(style == PDFPaint.Style.FILL ? "f\n" : style == PDFPaint.Style.STROKE ? "S\n" : "B\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writer.restoreGraphicsState();
	}

	/**
	 * Writes the text in the font and colour with its baseline starting at x, y.
	 */
	public void drawText(String text, float x, float y, PDFFont font, int color) throws PDFException {
		String name = page.useFont(font);
		// The check fails before anything is written, so an unusable font leaves the content
		// untouched.
		if (name == null)
			throw new PDFException("The font cannot be used: " + font.getFontName()); //$NON-NLS-1$
		// The text is always encoded as WinAnsi, whatever the font.
		byte[] codes = FontEncoding.forName("WinAnsiEncoding").encode(text, false); //$NON-NLS-1$
		writer.saveGraphicsState();
		alpha(color, color, null);
		// The text matrix flips y so that glyphs stand upright in the top-down space, with the
		// baseline starting at (x, y). The colour's alpha applies to both fill and stroke.
		writer.writeString(rgb(color) + " rg BT /" + name + " " + number(font.getSize()) + " Tf 1 0 0 -1 " + number(x) + " " + number(y) + " Tm " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ new StringObject(codes, 0) + " Tj ET\n"); //$NON-NLS-1$
		writer.restoreGraphicsState();
	}

	/**
	 * Draws the bitmap into the rectangle.
	 */
	public void drawImage(Bitmap bitmap, RectF rect, ImageParam param) throws PDFException {
		ImageResult image = page.useImage(bitmap, param);
		writer.saveGraphicsState();
		// The image fills the unit square, which is scaled to the rectangle's width and negative
		// height from its bottom edge, so the image's top row lands on rect.top. For example, a
		// rect of (10, 20, 110, 70) gives "100 0 0 -50 10 70 cm".
		writer.writeString(number(rect.width()) + " 0 0 " + number(-rect.height()) + " " + number(rect.left) + " " + number(rect.bottom) + " cm /" + image.name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " Do\n"); //$NON-NLS-1$
		writer.restoreGraphicsState();
	}
}
