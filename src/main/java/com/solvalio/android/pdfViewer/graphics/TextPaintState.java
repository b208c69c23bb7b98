/*
 * Holds the text part of the graphics state: colors, patterns, font, spacing, offsets, matrices
 * and render mode, plus one fill Paint and one stroke Paint. The constructor sets both paints to
 * anti-aliased subpixel text with width 1, butt caps and miter joins; they differ only in fill
 * versus stroke style. copy duplicates the paints and matrices so they can change without touching
 * the source, while copyPaints carries over only the paints.
 */
package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorFactory;
import com.solvalio.android.pdfViewer.color.PdfColor;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.pattern.PdfPattern;

public class TextPaintState implements Cloneable {
	// Graphics states
	public PdfColor						fillColor			= ColorFactory.create();
	public PdfColor						strokeColor			= ColorFactory.create();
	public PdfPattern					fillPattern;
	public PdfPattern					strokePattern;

	// Text states
	public Font							font;
	/**
	 * TypefaceFont adds charSpacing to every glyph advance, and adds wordSpacing only after a
	 * space code.
	 */
	public double						charSpacing			= 0.0;
	public double						wordSpacing			= 0.0;
	public double						horizontalScale		= 1.0;
	public double						leading				= 0.0;
	public double						rise				= 0.0;
	public double						fontSize			= 0.0;

	public double						offsetX				= 0, offsetY = 0;

	public double						baselineShift		= 0.0;

	// Text rendering modes; 0 is the default mode.
	public static final int				MODE_FILL				= 0;
	public static final int				MODE_STROKE			= 1;
	public static final int				MODE_FILL_STROKE		= 2;
	public static final int				MODE_INVISIBLE		= 3;
	public static final int				MODE_FILL_CLIP		= 4;
	public static final int				MODE_STROKE_CLIP		= 5;
	public static final int				MODE_FILL_STROKE_CLIP	= 6;
	public static final int				MODE_CLIP				= 7;
	/**
	 * Read through hasFill, hasStroke and hasClip: modes 0, 2, 4 and 6 fill, modes 1, 2, 5 and 6
	 * stroke, modes 4 to 7 clip, and mode 3 does none of these.
	 */
	public int							renderMode			= MODE_FILL;

	public String						fontResourceName	= null;

	private Paint						fillPaint;

	private Paint						strokePaint;

	public int							fillAlpha			= 255;

	public int							strokeAlpha			= 255;

	/**
	 * Each state owns its matrices, and copy gives the new state its own copies instead of sharing
	 * them.
	 */
	public Matrix						textMatrix;

	public Matrix						lineMatrix;

	public TextPaintState(boolean full) {
		fillPaint = new Paint();
		fillPaint.setStrokeWidth(1);
		fillPaint.setStrokeCap(Paint.Cap.BUTT);
		fillPaint.setStrokeJoin(Paint.Join.MITER);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setSubpixelText(true);

		textMatrix = new Matrix();

		strokePaint = new Paint();
		strokePaint.setStrokeWidth(1);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setSubpixelText(true);

		lineMatrix = new Matrix();
	}

	public TextPaintState copy() {
		TextPaintState tps = new TextPaintState(false);

		// New Paint objects copied from this state's paints, so a later color or size change on
		// either state leaves the other alone.
		tps.fillPaint = new Paint(fillPaint);
		tps.strokePaint = new Paint(strokePaint);

		// Colors, patterns and the font are shared by reference, not copied.
		tps.strokePattern = this.strokePattern;
		tps.fillPattern = this.fillPattern;
		tps.fillColor = this.fillColor;
		tps.strokeColor = this.strokeColor;
		// The copied alpha comes from each paint's current alpha, not from the fillAlpha and
		// strokeAlpha fields.
		tps.fillAlpha = this.fillPaint.getAlpha();
		tps.strokeAlpha = this.strokePaint.getAlpha();
		tps.textMatrix = new Matrix(this.textMatrix);
		tps.lineMatrix = new Matrix(this.lineMatrix);
		tps.font = this.font;
		tps.charSpacing = this.charSpacing;
		tps.wordSpacing = this.wordSpacing;
		tps.horizontalScale = this.horizontalScale;
		tps.leading = this.leading;
		tps.rise = this.rise;
		tps.fontSize = this.fontSize;
		tps.offsetX = this.offsetX;
		tps.offsetY = this.offsetY;
		tps.baselineShift = this.baselineShift;
		tps.renderMode = this.renderMode;
		tps.fontResourceName = this.fontResourceName;

		return tps;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public boolean hasFill() {
		return (renderMode == TextPaintState.MODE_FILL || renderMode == TextPaintState.MODE_FILL_STROKE
				|| renderMode == TextPaintState.MODE_FILL_CLIP || renderMode == TextPaintState.MODE_FILL_STROKE_CLIP);
	}

	public boolean hasClip() {
		return (renderMode == TextPaintState.MODE_FILL_CLIP || renderMode == TextPaintState.MODE_STROKE_CLIP
				|| renderMode == TextPaintState.MODE_FILL_STROKE_CLIP || renderMode == TextPaintState.MODE_CLIP);
	}

	public boolean hasStroke() {
		return (renderMode == TextPaintState.MODE_STROKE || renderMode == TextPaintState.MODE_FILL_STROKE
				|| renderMode == TextPaintState.MODE_STROKE_CLIP || renderMode == TextPaintState.MODE_FILL_STROKE_CLIP);
	}

	/**
	 * Creates a new state that copies only the paints.
	 */
	public TextPaintState copyPaints() {
		// All text state other than the two paints starts from its defaults: identity matrices, no
		// font, zero spacing and fill mode.
		TextPaintState tps = new TextPaintState(false);

		tps.fillPaint = new Paint(fillPaint);
		tps.strokePaint = new Paint(strokePaint);

		return tps;
	}
}
