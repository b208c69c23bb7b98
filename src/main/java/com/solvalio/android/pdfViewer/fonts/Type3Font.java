/*
 * Implements a font whose glyphs are content streams. Each glyph is rendered once into an Android
 * Picture and then replayed. The Encoding Differences array ties char codes to glyph names, and
 * the names select the Pictures. The constructor reads the font matrix and bounding box, loads the
 * glyphs and then maps the box through the matrix. Every measurement takes the Picture width in
 * glyph space, passes it through adjustWidth, adds spacing converted into glyph units, and scales
 * the result by the matrix and the font size. deriveFont shares the matrix, names, Pictures and
 * box with the new instance and changes only the size.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.i18n.MatrixValues;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.content.ContentRenderer;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Type3Font extends Font {
	/**
	 * Maps char codes 0..255 to glyph names. A null entry means the code has no glyph.
	 */
	private String[] charNames = new String[256];
	/**
	 * Keyed by glyph name. Derived fonts share this same table.
	 */
	private Hashtable<String, Picture> glyphPictures;
	private Matrix fontMatrix;
	/**
	 * Holds the font size. It also serves as the units-per-em value, so dividing by getUnitsPerEm
	 * divides by the size.
	 */
	private float scale;
	private RectF fontBBox;
	private Object fontInfo;

	public Type3Font(Dictionary fontDic, String fontName, FontEncoding toUnicode, float fontSize, LayerContext layers, ResourceContext resources) throws PDFException {
		super(fontName, toUnicode);

		scale = fontSize;


		// Get the proper transform matrix.
		ArrayObject matrix = (ArrayObject) fontDic.get("fontmatrix");
		fontMatrix = new Matrix();

		// Converts the six numbers of the font matrix to floats. A font dictionary without a
		// matrix fails here with a null dereference.
		fontMatrix.setValues(MatrixValues.create(Hashes.toFloat(matrix.get(0)), Hashes.toFloat(matrix.get(1)),
				Hashes.toFloat(matrix.get(2)), Hashes.toFloat(matrix.get(3)), Hashes.toFloat(matrix.get(4)),
				Hashes.toFloat(matrix.get(5))));

		ArrayObject bbox = (ArrayObject) fontDic.get("fontbbox");


		fontBBox = new RectF(Hashes.toFloat(bbox.get(0)), Hashes.toFloat(bbox.get(1)),Hashes.toFloat(bbox.get(2)), Hashes.toFloat(bbox.get(3)));


		// Load the glyphs for this font.
		boolean calcBBox =  fontBBox.width() == 0 || fontBBox.height() == 0;
		loadGlyphs(fontDic, layers, resources, calcBBox);
		if (fontMatrix != null) {
			// This runs after loadGlyphs, so a box computed from the glyphs is also mapped into
			// text space. The rectangle is transformed in place.
			fontMatrix.mapRect(fontBBox, fontBBox);
		}
	}

	/**
	 * Used only by deriveFont. The tables are shared, not copied.
	 */
	private Type3Font(String fontName, FontEncoding encoding, float fontSize, Matrix fontMatrix, Hashtable<String, Picture> glyphPictures, String[] charNames, RectF fontBBox) {
		super(fontName, encoding);

		this.scale = fontSize;
		this.fontMatrix = fontMatrix;
		this.glyphPictures = glyphPictures;
		this.charNames = charNames;
		this.fontBBox = fontBBox;

	}

	/**
	 * Load in all the glyphs for this font.
	 *
	 * @param calcBBox
	 *            whether to compute the bounding box from the glyph sizes
	 *
	 * @throws PDFException
	 */
	private void loadGlyphs(Dictionary fontDic, LayerContext layers, ResourceContext resources, boolean calcBBox) throws PDFException {

		Dictionary charProcs = (Dictionary) fontDic.get("charprocs");

		Dictionary encoding = (Dictionary) fontDic.get("Encoding");

		ArrayObject diffs = (ArrayObject) encoding.get("Differences");

		// Glyph content resolves resources against the font's own Resources, layered over the
		// caller's resources.
		ResourceContext resourceContext = new ResourceContext(resources, (Dictionary) fontDic.get("Resources"));

		charNames = new String[256];

		glyphPictures = new Hashtable<String, Picture>();

		// The first entry of Differences must be a number, because the loop starts at index 1.
		// Each name takes the current code and then increments it, and a number resets it. For
		// example, [10 /a /b 20 /c] maps 10 to a, 11 to b and 20 to c.
		int charCode = Hashes.toInt(diffs.get(0));

		for (int i = 1; i < diffs.size(); i++) {

			PDFObject item = diffs.get(i);

			if (item instanceof IntegerNumber) {
				charCode = Hashes.toInt(item);
				continue;
			}

			NameObject charName= (NameObject) item;

			// A code outside 0..255 gets no name, but its glyph is still rendered and cached by
			// name.
			if (charCode >= 0 && charCode < charNames.length) {
				charNames[charCode] = charName.getName();
			}


			StreamObject glyphProc = (StreamObject) charProcs.get(charName.getName());
			if (glyphProc != null) {
				// Each procedure is rendered once here, so drawing only replays the Picture. A
				// name with no procedure has no Picture and measures as zero width.
				Picture glyphPicture = ContentRenderer.renderContent(resourceContext, layers, new ContentStream(glyphProc.getStream()));
				glyphPictures.put(charName.getName(), glyphPicture);
			}
			charCode++;
		}

		if (calcBBox) {
			fontBBox = new RectF(0, 0, 0, 0);
			Enumeration<Picture> pictures = glyphPictures.elements();
			while (pictures.hasMoreElements()) {
				Picture glyphPicture = pictures.nextElement();
				// union(x, y) grows the box to include the point (width, height). Starting from an
				// empty box at the origin, glyphs of 500x700 and 600x650 give (0, 0, 600, 700).
				fontBBox.union(glyphPicture.getWidth(), glyphPicture.getHeight());
			}
		}
	}

	@Override
	public Font deriveFont(float pointSize) {
		// The derived font shares the mutable matrix, tables and box. Changing one of them affects
		// every font derived from this one.
		Type3Font derivedFont = new Type3Font(this.getFontName(), this.getToUnicode(), pointSize, fontMatrix, glyphPictures, charNames, fontBBox);
		derivedFont.fontInfo = fontInfo;
		derivedFont.lastChar = lastChar;
		derivedFont.firstChar = firstChar;
		derivedFont.glyphWidths = glyphWidths;
		derivedFont.defaultWidth = defaultWidth;
		return derivedFont;
	}

	/**
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getCharWidth(char)
	 */
	@Override
	public double getCharWidth(char c) {
		// The glyph width is mapped through the font matrix after a pre-scale by the size. With a
		// matrix scale of 0.001, a size of 12 and a glyph width of 500, the result is 6. Any
		// translation in the matrix is also added.
		float gWidth = getGlyphWidth(c);
		gWidth = adjustWidth(c, gWidth);

		Matrix combined = new Matrix(fontMatrix);
		combined.preScale(scale, scale);

		float[] wd = new float[]{gWidth, 0};
		combined.mapPoints(wd);

		return wd[0];
	}

	/**
	 * Returns 0 when the code is 256 or higher, has no name, or has no Picture.
	 */
	private float getGlyphWidth(char c) {

		if (c < charNames.length) {
			String charName = charNames[c];

			if (charName != null) {

				Picture glyphPicture = glyphPictures.get(charName);

				if (glyphPicture != null) {

					return glyphPicture.getWidth();
				}
			}
		}

		return 0;
	}

	@Override
	public double measureText(char[] cs, TextPaintState textPaintState) {
		float[] ftm = new float[9];
		fontMatrix.getValues(ftm);

		// The x scale of the font matrix is used as the font size in the spacing conversion.
		float fontSize = ftm[Matrix.MSCALE_X];

		float width = 0;
		int i = 0;
		for (i = 0; i < cs.length; i++) {
			float gWidth = getGlyphWidth(cs[i]);
			gWidth = adjustWidth(cs[i], gWidth);

			// Dividing by scale times the matrix x scale turns the spacing into glyph units, so it
			// can be summed with the glyph widths.
			float charWidth = (float) (gWidth + (textPaintState.charSpacing / (getUnitsPerEm() * fontSize)));

			if (cs[i] == ' ') {
				charWidth += (textPaintState.wordSpacing / (getUnitsPerEm() * fontSize));
			}

			width += charWidth;
		}

		Matrix combined = new Matrix(fontMatrix);
		combined.preScale(scale, scale);

		// The summed width is multiplied by the matrix x scale and then mapped again through the
		// matrix and the size.
		float[] wd = new float[] { width * fontSize, 0 };
		combined.mapPoints(wd);




		return wd[0];
	}

	@Override
	public float drawText(char[] cs, Canvas canvas, TextPaintState textPaintState) {
		float fontWidth = 0;
		// The matrix and the size are pushed onto the canvas so that the Pictures draw in glyph
		// space. The restore at the end removes both.
		canvas.save();
		canvas.concat(fontMatrix);
		canvas.scale(scale, scale);

		for (int i = 0; i < cs.length; i++) {

			String charName = cs[i] < charNames.length ? charNames[cs[i]] : null;
			float charWidth = 0;

			if (charName != null) {
				Picture glyphPicture = glyphPictures.get(charName);
				if (glyphPicture != null) {
					// Each glyph is drawn inside its own save, so state changes in the Picture
					// cannot affect the next glyph.
					int save = canvas.save();
					glyphPicture.draw(canvas);
					canvas.restoreToCount(save);
					charWidth = glyphPicture.getWidth();
				}
			}

			charWidth = adjustWidth(cs[i], charWidth);

			float[] ftm = new float[9];
			fontMatrix.getValues(ftm);

			// The canvas is already in glyph space, so the spacing is divided by the matrix x
			// scale before the advance.
			charWidth += textPaintState.charSpacing / ftm[Matrix.MSCALE_X];

			if (cs[i] == ' ') {
				charWidth += textPaintState.wordSpacing / ftm[Matrix.MSCALE_X];
			}

			fontWidth += charWidth;

			// The translation accumulates, so each glyph starts where the previous advance ended.
			canvas.translate(charWidth, 0);// Move to next character
		}
		canvas.restore();
		float[] ftm = new float[9];
		fontMatrix.getValues(ftm);

		// Converts the summed glyph-space advance back to text space using the matrix x scale and
		// the size.
		return ftm[Matrix.MSCALE_X] * scale * fontWidth;

	}

	@Override
	public TextRun getTextPath(char[] chars, RenderContext textState) {
		float width = 0.0f;
		Vector<Double> charWidths = new Vector<>();

		float[] ftm = new float[9];
		fontMatrix.getValues(ftm);

		float matrixScale = ftm[Matrix.MSCALE_X];

		for (int i = 0; i < chars.length; i++) {
			float gWidth = getGlyphWidth(chars[i]);
			gWidth = adjustWidth(chars[i], gWidth);

			// Records each char's start offset before its own advance is added. The offsets are
			// scaled by the matrix x scale afterwards.
			charWidths.add(new Double(width));

			float charWidth = (float) (gWidth + (textState.getCharSpacing() / (getUnitsPerEm() * matrixScale)));

			if (chars[i] == ' ') {
				charWidth += (textState.getWordSpacing() / (getUnitsPerEm() * matrixScale));
			}

			width += charWidth;
		}

		width *= matrixScale;
		for (int i = 0; i < charWidths.size(); i++) {
			Double charWidth = charWidths.get(i);
			charWidths.set(i, new Double(charWidth.floatValue() * matrixScale));
		}

		// Space width, cap height and ascent are divided by the size so the TextRun holds values
		// per unit of font size.
		float scaledSpaceWidth = (float) (getCharWidth(' ') / scale);
		float scaledCapHeight = getCapHeight() / scale;
		float scaledAscent = getAscent() / scale;

		TextRun measuredString = null;

		// With no encoding, the chars are passed through mapChars. Otherwise the encoding decodes
		// the text.
		if (getEncoding() == null) {
			char[] xmap = mapChars(chars);

			measuredString = new TextRun(new String(xmap), width, charWidths, scaledCapHeight, scaledAscent, scaledSpaceWidth);
		} else {
			String string = getEncoding().decodeChars(chars);
			measuredString = new TextRun(string, width, charWidths, scaledCapHeight, scaledAscent, scaledSpaceWidth);
		}

		return measuredString;
	}

	@Override
	public TextRun layoutText(char[] chars, TextPaintState textPaintState) {
		float width = 0.0f;
		Vector<Double> charWidths = new Vector<>();

		float[] ftm = new float[9];
		fontMatrix.getValues(ftm);

		float matrixScale = ftm[Matrix.MSCALE_X];

		for (int i = 0; i < chars.length; i++) {
			float gWidth = getGlyphWidth(chars[i]);
			gWidth = adjustWidth(chars[i], gWidth);

			charWidths.add(new Double(width));

			float charWidth = (float) (gWidth + (textPaintState.charSpacing / (getUnitsPerEm() * matrixScale)));

			if (chars[i] == ' ') {
				charWidth += (textPaintState.wordSpacing / (getUnitsPerEm() * matrixScale));
			}

			width += charWidth;
		}

		width *= matrixScale;

		for (int i = 0; i < charWidths.size(); i++) {
			Double charWidth = charWidths.get(i);
			charWidths.set(i, new Double(charWidth.floatValue() * matrixScale));
		}

		float scaledSpaceWidth = (float) (getCharWidth(' ') / scale);
		float scaledCapHeight = getCapHeight() / scale;
		float scaledAscent = getAscent() / scale;

		TextRun measuredString = null;

		if (getEncoding() == null) {
			char[] xmap = mapChars(chars);

			measuredString = new TextRun(new String(xmap), width, charWidths, scaledCapHeight, scaledAscent, scaledSpaceWidth);
		} else {
			String string = getEncoding().decodeChars(chars);
			measuredString = new TextRun(string, width, charWidths, scaledCapHeight, scaledAscent, scaledSpaceWidth);
		}

		return measuredString;
	}

	@Override
	public double measureTextWidth(char[] cs, RenderContext textState) {
		float[] ftm = new float[9];
		fontMatrix.getValues(ftm);

		float fontSize = ftm[Matrix.MSCALE_X];

		float width = 0;
		int i = 0;
		for (i = 0; i < cs.length; i++) {
			float gWidth = getGlyphWidth(cs[i]);
			gWidth = adjustWidth(cs[i], gWidth);

			float charWidth = (float) (gWidth + (textState.getCharSpacing() / (getUnitsPerEm() * fontSize)));

			if (cs[i] == ' ') {
				charWidth += (textState.getWordSpacing() / (getUnitsPerEm() * fontSize));
			}

			width += charWidth;
		}

		Matrix combined = new Matrix(fontMatrix);
		combined.preScale(scale, scale);

		float[] wd = new float[] { width * fontSize, 0 };
		combined.mapPoints(wd);




		return wd[0];
	}

	/**
	 * Set the widths associated with the given font.
	 *
	 * @param firstChar first character code in font
	 * @param lastChar  last character code in font
	 * @param widths    array of widths.  Null if no explicit widths are defined.
	 */
	@Override
	public void setWidths(int firstChar, int lastChar, float[] widths) {


		this.firstChar = firstChar;
		this.lastChar = lastChar;
		if (widths != null) {
			glyphWidths = new float[widths.length];
			for (int i = 0; i < widths.length; i++) {
				glyphWidths[i] = widths[i];
			}
		}
	}

	protected float adjustWidth(char c, float w) {
		// The width is multiplied by the size before the base-class lookup and divided by it
		// afterwards. The scaled glyph width is passed as the fallback value.
		w *= scale; // Scale the glyph width to the font size for the lookup, then back.
		return (float) (super.getWidthOrDefault(c, w) / scale);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getAscent()
	 */
	@Override
	public float getAscent() {
		// The box is in text space after construction, and its top is negated and multiplied by
		// the size.
		return -fontBBox.top * getUnitsPerEm();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getDescent()
	 */
	@Override
	public float getDescent() {
		// Returns the full box height multiplied by the size.
		return fontBBox.height() * getUnitsPerEm();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solvalio.android.pdfViewer.fonts.Font#getUnitsPerEm()
	 */
	@Override
	public float getUnitsPerEm() {
		return scale;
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
		return fontBBox.bottom * getUnitsPerEm();
	}

}
