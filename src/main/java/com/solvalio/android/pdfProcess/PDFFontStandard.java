/*
 * Represents one of the five standard PDF base fonts at a given size and style. It pairs an
 * Android Typeface for rendering with a metrics table used for text layout. A static table, built
 * once when the class loads, maps each family to a typeface name, a PDF font name and four
 * style-specific metrics tables. The constructor turns the requested style into Typeface style
 * bits, creates the typeface, and then picks and sizes the matching metrics through applyStyle.
 * Instances have no setters, so each deriveFont variant builds a new instance, recovering the
 * current style from the typeface's style bits.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.solvalio.android.pdfProcess.metrics.CourierFontMetrics;
import com.solvalio.android.pdfProcess.metrics.FontMetricsTable;
import com.solvalio.android.pdfProcess.metrics.HelveticaFontMetrics;
import com.solvalio.android.pdfProcess.metrics.SymbolFontMetrics;
import com.solvalio.android.pdfProcess.metrics.TimesFontMetrics;
import com.solvalio.android.pdfProcess.metrics.ZapfDingbatsFontMetrics;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Locale;

public class PDFFontStandard implements PDFFont {
	
	/**
	 * Keys of fontTable; the static block registers every constant, so fontTable.get(family) is
	 * non-null for each value, while a null family makes the constructor throw
	 * NullPointerException.
	 */
	public enum PDFFontFamily {
		COURIER,
		TIMESROMAN,
		HELVETICA,
		ZAPFDINGBATS,
		SYMBOL
	}
	
	/**
	 * Per-family record: typefaceName goes to Typeface.create, fontName is what getFontName
	 * reports, and applyStyle passes one of the four metrics tables through deriveFont with the
	 * font size.
	 */
	private static class FontDefinition {
		public FontDefinition(String typefaceName) {
			this.typefaceName = typefaceName;
		}

		public String typefaceName;
		public FontMetricsTable regularMetrics;
		public FontMetricsTable italicMetrics;
		public FontMetricsTable boldMetrics;
		public FontMetricsTable boldItalicMetrics;
		public String fontName;
	}

	/**
	 * Filled once in the static initializer and only read afterwards; shared by all instances.
	 */
	private final static HashMap<PDFFontFamily, FontDefinition> fontTable = new HashMap<PDFFontFamily, FontDefinition>();
	
	static {
		FontDefinition def = new FontDefinition("Courier");
		def.regularMetrics = CourierFontMetrics.REGULAR;
		def.boldMetrics = CourierFontMetrics.BOLD;
		def.italicMetrics = CourierFontMetrics.ITALIC;
		def.boldItalicMetrics = CourierFontMetrics.BOLD_ITALIC;
		def.fontName = "Courier";
		fontTable.put(PDFFontFamily.COURIER, def);
		
		def = new FontDefinition("Times-Roman");
		def.regularMetrics = TimesFontMetrics.REGULAR;
		def.boldMetrics = TimesFontMetrics.BOLD;
		def.italicMetrics = TimesFontMetrics.ITALIC;
		def.boldItalicMetrics = TimesFontMetrics.BOLD_ITALIC;
		def.fontName = "Times-Roman";
		fontTable.put(PDFFontFamily.TIMESROMAN, def);
		
		def = new FontDefinition("Helvetica");
		def.regularMetrics = HelveticaFontMetrics.REGULAR;
		def.boldMetrics = HelveticaFontMetrics.BOLD;
		def.italicMetrics = HelveticaFontMetrics.ITALIC;
		def.boldItalicMetrics = HelveticaFontMetrics.BOLD_ITALIC;
		def.fontName = "Helvetica";
		fontTable.put(PDFFontFamily.HELVETICA, def);
		
		def = new FontDefinition("Symbol");
		def.regularMetrics = SymbolFontMetrics.REGULAR;
		def.boldMetrics = SymbolFontMetrics.BOLD;
		def.italicMetrics = SymbolFontMetrics.ITALIC;
		def.boldItalicMetrics = SymbolFontMetrics.BOLD_ITALIC;
		def.fontName = "Symbol";
		fontTable.put(PDFFontFamily.SYMBOL, def);
		
		def = new FontDefinition("ZapfDingbats");
		def.regularMetrics = ZapfDingbatsFontMetrics.REGULAR;
		def.boldMetrics = ZapfDingbatsFontMetrics.BOLD;
		def.italicMetrics = ZapfDingbatsFontMetrics.ITALIC;
		def.boldItalicMetrics = ZapfDingbatsFontMetrics.BOLD_ITALIC;
		def.fontName = "ZapfDingbats";
		fontTable.put(PDFFontFamily.ZAPFDINGBATS, def);
	}

	private float size;
	private Typeface typeface;
	private PDFFontFamily family;
	/**
	 * Replaced by applyStyle during construction, so the Courier table is only a starting value.
	 */
	private FontMetricsTable metrics = CourierFontMetrics.REGULAR;

	public PDFFontStandard(PDFFontFamily family, PDFFont.Style style, float size) {
		// NORMAL, null or any other style leaves 0, which is Typeface.NORMAL.
		int styleInt = 0;
		if (style == PDFFont.Style.BOLD) {
			styleInt = Typeface.BOLD;
		} else if (style == PDFFont.Style.BOLDITALIC) {
			styleInt = Typeface.BOLD_ITALIC;
		} else if (style == PDFFont.Style.ITALIC) {
			styleInt = Typeface.ITALIC;
		}
		
		this.size = size;
		this.typeface = Typeface.create(fontTable.get(family).typefaceName, styleInt);
		this.family = family;
		
		// Must run after size and family are assigned, because applyStyle reads both through
		// getSize() and the family field.
		applyStyle(style);
	}
	
	/**
	 * Chooses the family's table for the style and stores the result of its deriveFont at this
	 * font's size; for example, HELVETICA with BOLD at 12 stores
	 * HelveticaFontMetrics.BOLD.deriveFont(12), and a null or NORMAL style takes the regular
	 * table.
	 */
	private void applyStyle(PDFFont.Style style) {
		if (style == PDFFont.Style.BOLDITALIC) {
			metrics = fontTable.get(family).boldItalicMetrics.deriveFont(getSize());
		} else if (style == PDFFont.Style.BOLD) {
			metrics = fontTable.get(family).boldMetrics.deriveFont(getSize());
		} else if (style == PDFFont.Style.ITALIC) {
			metrics = fontTable.get(family).italicMetrics.deriveFont(getSize());
		} else {
			metrics = fontTable.get(family).regularMetrics.deriveFont(getSize());
		}
	}
	
	/**
	 * Translates Typeface style bits into TextAttribute entries in the given map: the BOLD bit
	 * sets WEIGHT_BOLD and the ITALIC bit sets POSTURE_OBLIQUE; a cleared bit removes the key so
	 * an earlier value does not linger, and BOLD_ITALIC sets both bits.
	 */
	private void applyStyleFlags(HashMap fontAttr, int style) {
		if ((style & Typeface.BOLD) != 0) fontAttr.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		else fontAttr.remove(TextAttribute.WEIGHT);

		if ((style & Typeface.ITALIC) != 0) fontAttr.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		else fontAttr.remove(TextAttribute.POSTURE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdfProcess.PDFFont#deriveFont(float)
	 */
	@Override
	public PDFFont deriveFont(float size) {
		// Keeps the family and the style read back from the typeface; only the size changes.
		return new PDFFontStandard(getFamily(), getStyle(), size);
	}

	public PDFFont deriveFont(Style style) {
		return new PDFFontStandard(getFamily(), style, getSize());
	}

	public PDFFont deriveFont(Style style, float size) {
		return new PDFFontStandard(getFamily(), style, size);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdfProcess.PDFFont#getSize()
	 */
	@Override
	public float getSize() {
		return size;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdfProcess.PDFFont#getStyle()
	 */
	@Override
	public Style getStyle() {
		// The style is not stored; it is rebuilt from the typeface's style bits, and any value
		// other than the three matched ones reports NORMAL.
		PDFFont.Style style = Style.NORMAL;
		if (typeface.getStyle() == Typeface.BOLD)
			style = Style.BOLD;
		else if (typeface.getStyle() == Typeface.ITALIC)
			style = Style.ITALIC;
		else if (typeface.getStyle() == Typeface.BOLD_ITALIC)
			style = Style.BOLDITALIC;
		return style;
	}

	public Typeface getTypeFace() {
		return typeface;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdfProcess.PDFFont#getFontMetrics()
	 */
	@Override
	public Paint.FontMetrics getFontMetrics() {
		// Returns the sized table chosen by applyStyle; being returned as Paint.FontMetrics,
		// FontMetricsTable is a subtype of it.
		return metrics;
	}

	public PDFFontFamily getFamily() {
		return family;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdfProcess.PDFFont#getFontName()
	 */
	@Override
	public String getFontName() {
		return fontTable.get(family).fontName;
	}

	/**
	 * The locale is ignored and the same name is returned for every locale.
	 */
	public String getFontName(Locale locale) {
		return getFontName();
	}
}
