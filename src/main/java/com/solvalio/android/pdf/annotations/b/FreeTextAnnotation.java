/*
 * Creates and draws free text annotations. Font, size, text colour and border colour all live in
 * one DA string: setText rebuilds the font and text-colour part while carrying the "r g b RG"
 * border operator over, and setBorderColor replaces only that operator. appearance reads them back
 * to paint an optional filled, bordered frame, then the contents line by line in a standard font
 * named in the appearance resources.
 */
package com.solvalio.android.pdf.annotations.b;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfViewer.fonts.FontLoader;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A free text annotation: its contents drawn in a standard font and colour inside its
 * rectangle, filled with its colour (C, flagged by setHasBorderColor) and with a border in the
 * border colour, which the DA keeps as its stroke colour (RG).
 */
public class FreeTextAnnotation extends Annotation2 {
	/**
	 * Gap in points between the rectangle's edge and the text, also used by TypeWriterAnnotation
	 * when sizing to its text.
	 */
	protected static final float MARGIN = 2;
	/**
	 * Matches the border operator in DA: an optional leading space, three tokens and RG; the
	 * capital RG keeps it from matching the text colour's rg.
	 */
	private static final Pattern BORDER = Pattern.compile(" ?\\S+ \\S+ \\S+ RG"); //$NON-NLS-1$

	/**
	 * A new free text annotation with a border of the width.
	 */
	public FreeTextAnnotation(float borderWidth) {
		super("FreeText", null); //$NON-NLS-1$
		setBorderWidth(borderWidth);
		// On a fresh dictionary DA is empty, so this writes "/Helvetica 12.0 Tf 0.0 0.0 0.0 rg".
		setText("Helvetica", 12, Color.BLACK); //$NON-NLS-1$
		// Appends the border operator, giving "/Helvetica 12.0 Tf 0.0 0.0 0.0 rg 0.0 0.0 0.0 RG".
		setBorderColor(Color.BLACK);
		// An empty C leaves the frame unfilled, with only the border stroked.
		setHasBorderColor(false);
	}

	public FreeTextAnnotation(String contents) {
		super("FreeText", contents); //$NON-NLS-1$
		// Same defaults, but without a BS entry, so getBorderWidth reads the border as width 1.
		setText("Helvetica", 12, Color.BLACK); //$NON-NLS-1$
		setBorderColor(Color.BLACK);
		setHasBorderColor(false);
	}

	public FreeTextAnnotation(Dictionary dict) {
		super(dict);
	}

	/**
	 * The font, size and colour of the text: the DA entry, which keeps its border colour.
	 */
	private void setText(String font, float size, int color) {
		float[] c = rgb(color);
		// Appending border() keeps the border colour through font, size or colour changes; the
		// size prints as a float, so 12 becomes "12.0".
		dict.set("DA", new StringObject("/" + font + " " + size + " Tf " + c[0] + " " + c[1] + " " + c[2] + " rg" + border())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		changed();
	}

	private String daText() {
		try {
			PDFObject da = dict.get("DA"); //$NON-NLS-1$
			// A missing, non-string or unreadable DA counts as empty text.
			return da instanceof StringObject ? ((StringObject) da).getStringValue() : ""; //$NON-NLS-1$
		} catch (PDFException e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * The border colour operator of the DA entry, or an empty string.
	 */
	private String border() {
		Matcher border = BORDER.matcher(daText());
		// Returns the first match with its leading space, ready to append.
		return border.find() ? border.group() : ""; //$NON-NLS-1$
	}

	private String[] da() throws PDFException {
		String[] parts = daText().trim().split("\\s+"); //$NON-NLS-1$
		// Tokens 0 to 5 are font name, size, Tf and the three text colour components; a DA with
		// fewer than six tokens falls back to black 12-point Helvetica.
		return parts.length >= 6 ? parts : new String[] { "/Helvetica", "12", "Tf", "0", "0", "0" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	public String getFont() throws PDFException {
		// Drops the leading slash of the font name.
		return da()[0].substring(1);
	}

	public float getFontSize() throws PDFException {
		return Float.parseFloat(da()[1]);
	}

	private int getTextColor() throws PDFException {
		String[] da = da();
		// Components scale from 0..1 to 0..255 and are truncated, so 0.5 becomes 127.
		return Color.rgb((int) (255 * Float.parseFloat(da[3])), (int) (255 * Float.parseFloat(da[4])), (int) (255 * Float.parseFloat(da[5])));
	}

	public void setFont(String font) {
		try {
			// Each setter reads the other two values back from DA and rebuilds it; a read failure
			// becomes an unchecked IllegalStateException.
			setText(font, getFontSize(), getTextColor());
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setFontSize(float size) {
		try {
			setText(getFont(), size, getTextColor());
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setTextColor(int color) {
		try {
			setText(getFont(), getFontSize(), color);
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBorderColor(int color) {
		float[] c = rgb(color);
		// All border operators are removed before the new one is appended, so DA ends with exactly
		// one.
		dict.set("DA", new StringObject(BORDER.matcher(daText()).replaceAll("") + " " + c[0] + " " + c[1] + " " + c[2] + " RG")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		changed();
	}

	public void setRotation(int rotation) {
		// appearance turns each text line by this many degrees.
		dict.set("Rotate", new IntegerNumber(rotation)); //$NON-NLS-1$
		changed();
	}

	/**
	 * The lines of the contents.
	 */
	protected String[] lines() {
		String contents = getContents();
		// Splits on CRLF, CR or LF alike; no contents gives no lines.
		return contents == null ? new String[0] : contents.split("\r\n|\r|\n"); //$NON-NLS-1$
	}

	/**
	 * Whether a border and fill are drawn around the text.
	 */
	protected boolean framed() {
		// TypeWriterAnnotation returns false here to draw the text alone.
		return true;
	}

	@Override
	protected Dictionary appearanceResources() {
		Dictionary resources = super.appearanceResources(), fonts = new Dictionary();
		String name;
		try {
			// Uses FontLoader's standard name for the font where it has one, otherwise the DA's
			// own name, and Helvetica when DA cannot be read.
			name = FontLoader.lookupStandardName(getFont());
			if (name == null)
				name = getFont();
		} catch (PDFException e) {
			name = "Helvetica"; //$NON-NLS-1$
		}
		// F0 is the name the text operators in appearance select with Tf.
		fonts.set("F0", standardFont(name)); //$NON-NLS-1$
		resources.set("Font", fonts); //$NON-NLS-1$
		return resources;
	}

	@Override
	protected String appearance(float width, float height) throws PDFException {
		StringBuilder ops = new StringBuilder();
		if (framed()) {
			float w = getBorderWidth();
			// C gives the fill and the DA's RG operator the stroke; C counts only with three
			// components.
			float[] fill = floats(dict.get("C")); //$NON-NLS-1$
			String border = border();
			boolean filled = fill != null && fill.length == 3, stroked = !border.isEmpty();
			if (filled)
				ops.append(fill[0]).append(' ').append(fill[1]).append(' ').append(fill[2]).append(" rg "); //$NON-NLS-1$
			// Inset by half the border width so the stroke stays in the box; B fills and strokes,
			// f fills, S strokes, n paints nothing. Width 100, height 40 and border 2 give "1.0
			// 1.0 98.0 38.0 re".
			ops.append(border).append(' ').append(w).append(" w ").append(w / 2).append(' ').append(w / 2).append(' ').append(width - w).append(' ') //$NON-NLS-1$
					.append(height - w).append(" re ").append(filled && stroked ? "B" : filled ? "f" : stroked ? "S" : "n").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		String[] da = da();
		float size = Float.parseFloat(da[1]);
		int rotation = Hashes.toInt(dict.get("Rotate")); //$NON-NLS-1$
		// The text colour is copied as written in DA tokens 3 to 5.
		ops.append("BT /F0 ").append(size).append(" Tf ").append(da[3]).append(' ').append(da[4]).append(' ').append(da[5]).append(" rg "); //$NON-NLS-1$ //$NON-NLS-2$
		double angle = Math.toRadians(rotation);
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		float x = MARGIN, y = height - MARGIN - size;
		String[] lines = lines();
		// The Tm matrix turns each line about its own start by Rotate degrees; text is encoded in
		// WinAnsiEncoding to match the F0 font dictionary.
		for (int i = 0; i < lines.length; i++, y -= size * 1.2f)
			ops.append(cos).append(' ').append(sin).append(' ').append(-sin).append(' ').append(cos).append(' ').append(x).append(' ').append(y)
					.append(" Tm ").append(new StringObject(FontEncoding.forName("WinAnsiEncoding") //$NON-NLS-1$ //$NON-NLS-2$
							.encode(lines[i], false), 0)).append(" Tj "); //$NON-NLS-1$
		return ops.append("ET\n").toString(); //$NON-NLS-1$
	}
}
