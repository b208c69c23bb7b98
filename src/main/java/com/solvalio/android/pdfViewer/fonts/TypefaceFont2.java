/*
 * Draws and measures text with an Android Typeface held in a Paint sized to the font size, after
 * passing codes through mapChars. Ascent and descent come from a font descriptor, in thousandths
 * of an em scaled by the text size, or from the Paint's own metrics when there is no descriptor.
 * drawText mirrors the canvas vertically unless the size is negative. It draws the whole string in
 * one call, or positions each glyph separately when explicit widths or spacing apply. The text-run
 * builders sum the advances and divide them by the Paint text size. deriveFont copies the Paint at
 * a new size and rescales the stored metrics.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import java.util.Vector;

public class TypefaceFont2 extends Font {
	protected Typeface typeface;
	protected Paint paint;

	private Paint.FontMetrics fontMetrics;
	/**
	 * Keeps the sign the caller gave. The Paint always gets a positive size.
	 */
	private float fontSize;//If negative, text is vertically flipped;
	/**
	 * Stored as positive distances in pixels at the Paint text size.
	 */
	private float ascent, descent;


	public TypefaceFont2(Typeface typeface, float fontSize, String fontName, FontEncoding toUnicodeCMap, FontDescriptor descriptor) {
		super(fontName, toUnicodeCMap);

		this.typeface = typeface;
		this.paint = new Paint();
		this.paint.setTypeface(this.typeface);
		// A zero or negative size gives a Paint at 12, while the original value, sign included, is
		// kept in fontSize.
		if (fontSize > 0) {
			this.paint.setTextSize(fontSize);
		} else {
			this.paint.setTextSize(12);
		}

		// The metrics are read from the Paint at the size just set.
		this.fontMetrics = paint.getFontMetrics();

		this.paint.setAntiAlias(true);
		this.paint.setSubpixelText(true);
		this.fontSize = fontSize;

		if (descriptor == null) {
			this.ascent = -this.fontMetrics.ascent;
			this.descent = this.fontMetrics.descent;
		} else {
			// Descriptor values are in thousandths of an em. An ascent of 800 at size 12 gives
			// 9.6, and a descent of -200 gives a positive 2.4.
			this.ascent = (descriptor.getAscent() / 1000f) * paint.getTextSize();
			this.descent = (-descriptor.getDescent() / 1000f) * paint.getTextSize();
		}
	}

	/**
	 * Used only by deriveFont, which fills in every field.
	 */
	private TypefaceFont2 (String fontName, FontEncoding encoding) {
		super(fontName, encoding);
	}

	/**
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getCharWidth(char)
	 */
	@Override
	public double getCharWidth(char c) {
		// Measures with the Paint at its current size. Explicit glyphWidths are not consulted.
		return this.paint.measureText(new char[]{c}, 0, 1);
	}

	@Override
	public double measureText(char[] cs, TextPaintState textPaintState) {
		// Spacing and explicit widths are ignored here. Only the horizontal scale is applied.
		return (float) (paint.measureText(cs, 0, cs.length) * textPaintState.horizontalScale);
	}

	/**
	 * @see Font#drawText(char[], Canvas, TextPaintState)
	 */
	@Override
	public float drawText(char[] cs, Canvas canvas, TextPaintState textPaintState) {
		canvas.save();

		int sizeSign = fontSize < 0 ? -1 : 1;

		// Mirrors y for positive sizes and leaves text with a negative size unmirrored.
		canvas.scale((float) textPaintState.horizontalScale, sizeSign * -1);

		char[] xmap = mapChars(cs);

		float width = 0f;
		// Any explicit width or any spacing needs per-glyph positions, because a single drawText
		// call uses only the Paint's own advances.
		if (glyphWidths != null || textPaintState.charSpacing != 0 || textPaintState.wordSpacing != 0) {
			//Position each character individually to apply widths and spacing
			float[] pos = new float[xmap.length * 2];
			int i = 0;
			for (i = 0; i < xmap.length; i++) {
				pos[i * 2] = width;
				// Each position is the running x. The advance is the explicit or measured width
				// plus charSpacing, and wordSpacing is added when the original code is a space.
				// With two 6-wide chars and charSpacing 1, the positions are 0 and 7 and the width
				// is 14.
				width = (float) ((float) (width + getWidthOrDefault(xmap[i], paint.measureText(xmap, i, 1))) + textPaintState.charSpacing);
				if (cs[i] == ' ') {
					width += textPaintState.wordSpacing;
				}
			}

			if (textPaintState.hasFill()) {
				// The shared fill Paint from TextPaintState is given this font's size and typeface
				// before each draw.
				textPaintState.getFillPaint().setTextSize(paint.getTextSize());
				textPaintState.getFillPaint().setTypeface(typeface);
				canvas.drawPosText(xmap, 0, xmap.length, pos, textPaintState.getFillPaint());
			}

			if (textPaintState.hasStroke()) {
				textPaintState.getStrokePaint().setTextSize(paint.getTextSize());
				textPaintState.getStrokePaint().setTypeface(typeface);
				canvas.drawPosText(xmap, 0, xmap.length, pos, textPaintState.getStrokePaint());
			}
			textPaintState.hasClip();

		} else {
			//Use simple draw text method
			if (textPaintState.hasFill()) {
				textPaintState.getFillPaint().setTypeface(typeface);
				textPaintState.getFillPaint().setTextSize(paint.getTextSize());
				canvas.drawText(xmap, 0, xmap.length, 0, 0, textPaintState.getFillPaint());
			}
			if (textPaintState.hasStroke()) {
				textPaintState.getStrokePaint().setTypeface(typeface);
				textPaintState.getStrokePaint().setTextSize(paint.getTextSize());
				canvas.drawText(xmap, 0, xmap.length, 0, 0, textPaintState.getStrokePaint());
			}
			textPaintState.hasClip();

			// On this path the width is measured from the mapped chars without explicit widths.
			width = paint.measureText(xmap, 0, xmap.length);

		}

		canvas.restore();

		// Returns the advance after the horizontal scale.
		return (float) (width * textPaintState.horizontalScale);
	}

	/**
	 * Get the text path for the given chars
	 *
	 * @param chars
	 *            character codes array.
	 */
	@Override
	public TextRun getTextPath(char[] chars, RenderContext textState) {

		char[] xmap = mapChars(chars);

		float width = 0.0f;
		Vector<Double> charWidths = new Vector<Double>();

		for (int i = 0; i < xmap.length; i++) {
			// These offsets stay in pixels, while layoutText divides its offsets by units per em.
			charWidths.add(new Double(width));

			width = (float) ((float) (width + getWidthOrDefault(xmap[i], paint.measureText(xmap, i, 1))) + textState.getCharSpacing());

			if (chars[i] == ' ') {
				width += textState.getWordSpacing();
			}
		}

		TextRun measuredString = null;

		// Dividing by the text size expresses the width in ems. For example, 24 pixels at size 12
		// gives 2.
		float scaledWidth = width / getUnitsPerEm();
		double scaledSpaceWidth = getCharWidth(' ') / getUnitsPerEm();
		float scaledCapHeight = getCapHeight() / getUnitsPerEm();
		float scaledAscent = getAscent() / getUnitsPerEm();

		if (getEncoding() == null) {
			measuredString = new TextRun(new String(xmap), scaledWidth, charWidths, scaledCapHeight, scaledAscent, (float) scaledSpaceWidth);
		} else {
			String string = getEncoding().decodeChars(chars);
			measuredString = new TextRun(string, scaledWidth, charWidths, scaledCapHeight, scaledAscent, (float) scaledSpaceWidth);
		}

		return measuredString;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#deriveFont(float)
	 */
	@Override
	public Font deriveFont(float pointSize) {
		TypefaceFont2 derivedFont = new TypefaceFont2 (getFontName(), getToUnicode());

		derivedFont.typeface = typeface;
		derivedFont.paint = new Paint(this.paint);
		// The metrics come from this font's Paint before the copy is resized, so the division
		// below uses this font's size.
		derivedFont.fontMetrics = paint.getFontMetrics();
		// The sign is copied unchanged, so the derived font mirrors text the same way as this one.
		derivedFont.fontSize = this.fontSize;

		derivedFont.paint.setTextSize(pointSize);

		// Rescales the old metrics to the new size. An ascent of -11.1 at size 12 becomes 22.2 at
		// size 24.
		derivedFont.ascent = (Math.abs(derivedFont.fontMetrics.ascent) / getUnitsPerEm()) * pointSize;
		derivedFont.descent = (Math.abs(derivedFont.fontMetrics.descent) / getUnitsPerEm()) * pointSize;
		derivedFont.glyphWidths = glyphWidths;
		derivedFont.lastChar = lastChar;
		derivedFont.firstChar = firstChar;
		derivedFont.defaultWidth = defaultWidth;
		derivedFont.encoding = encoding;

		return derivedFont;
	}

	@Override
	public double measureTextWidth(char[] cs, RenderContext textState) {
		return (float) (this.paint.measureText(cs, 0, cs.length) * textState.getHorizontalScale());
	}

	@Override
	public TextRun layoutText(char[] cs, TextPaintState fontState) {
		char[] xmap = mapChars(cs);

		float width = 0.0f;

		Vector<Double> charWidths = new Vector<Double>();

		for (int i = 0; i < xmap.length; i++) {
			// The offsets are stored in ems, which differs from getTextPath, where they stay in
			// pixels.
			charWidths.add(new Double(new Double(width).doubleValue() / getUnitsPerEm()));

			width = (float) ((float) (width + getWidthOrDefault(xmap[i], paint.measureText(xmap, i, 1))) + fontState.charSpacing);

			if (cs[i] == ' ') {
				width += fontState.wordSpacing;
			}
		}

		TextRun measuredString = null;

		float scaledWidth = width / getUnitsPerEm();
		double scaledSpaceWidth = getCharWidth(' ') / getUnitsPerEm();
		float scaledCapHeight = getCapHeight() / getUnitsPerEm();
		float scaledAscent = getAscent() / getUnitsPerEm();

		if (getEncoding() == null) {
			measuredString = new TextRun(new String(xmap), scaledWidth, charWidths, scaledCapHeight, scaledAscent, (float) scaledSpaceWidth);
		} else {
			String string = getEncoding().decodeChars(cs);
			measuredString = new TextRun(string, scaledWidth, charWidths, scaledCapHeight, scaledAscent, (float) scaledSpaceWidth);
		}

		return measuredString;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getAscent()
	 */
	@Override
	public float getAscent() {
		return descent;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getDescent()
	 */
	@Override
	public float getDescent() {
		// Falls back to one em when either metric is NaN.
		if (Float.isNaN(ascent) || Float.isNaN(descent))
			return getUnitsPerEm();
		return ascent + descent + fontMetrics.leading;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getUnitsPerEm()
	 */
	@Override
	public float getUnitsPerEm() {
		// All em-relative values in this class are fractions of the Paint text size.
		return paint.getTextSize();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getFlags()
	 */
	@Override
	public int getFlags() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getCapHeight()
	 */
	@Override
	public float getCapHeight() {
		return ascent;
	}

	public Typeface getTypeface() {
		return typeface;
	}


}
