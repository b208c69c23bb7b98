/*
 * Resolves PDF font names to the fourteen standard fonts, each backed by an Android Typeface,
 * bundled metrics and an encoding table. The table is filled lazily on the first lookup through
 * initFonts. getStandardFont does only an exact lookup. getFont lowercases the name and tries, in
 * order: a direct key, the alias table, and then a Times or Helvetica variant chosen from the
 * descriptor's serif and italic flags and any ",bold"-style suffix.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.StandardEncodingTable;
import com.solvalio.android.pdfViewer.fonts.encoding.SymbolEncodingTable;
import com.solvalio.android.pdfViewer.fonts.encoding.ZapfDingbatsEncodingTable;
import com.solvalio.android.pdfViewer.fonts.metrics.CourierBoldMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.CourierBoldObliqueMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.CourierMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.CourierObliqueMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.HelveticaBoldMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.HelveticaBoldObliqueMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.HelveticaMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.HelveticaObliqueMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.SymbolMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.TimesBoldItalicMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.TimesBoldMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.TimesItalicMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.TimesRomanMetrics;
import com.solvalio.android.pdfViewer.fonts.metrics.ZapfDingbatsMetrics;

import java.util.HashMap;

public class StandardFonts {

	/**
	 * Null until the first lookup; keys are lowercase standard names.
	 */
	public static HashMap<String, StandardFontTF> standardFonts;

	private static final String BOLD = "bold";
	private static final String ITALIC = "italic";
	private static final String BOLD_ITALIC = "bolditalic";

	/**
	 * PDF font descriptor flag bits: 0x02 is Serif and 0x40 is Italic.
	 */
	private static final int SERIF_FLAG = 0x02;
	private static final int ITALIC_FLAG = 0x40;

	private static Typeface sansSerifTypeface;
	private static Typeface serifTypeface;
	private static Typeface monospaceTypeface;
	
	/**
	 * Maps lowercase alternative names, such as comma-suffixed and PostScript "mt" names, to keys
	 * of standardFonts. It is filled by initFonts, so it is non-null only after the first lookup.
	 */
	private static HashMap<String, String> aliases;
	
	static {
		// Normal-style base typefaces from which initFonts derives the bold and italic variants.
		sansSerifTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		monospaceTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	}
	
	/**
	 * The lookup is case-sensitive and does not consult aliases, so callers must pass the
	 * lowercase key; a miss returns null.
	 */
	public static StandardFontTF getStandardFont(String fontName) {
		if (standardFonts == null) {
			initFonts();
		}

		StandardFontTF standardFont = standardFonts.get(fontName);

		if (standardFont == null) {
			return null;
		} else {
			return standardFont;
		}
	}
	
	public static Font getFont(String name, float size, FontEncoding toUnicode, FontDescriptor fd) {
		if (standardFonts == null) {
			initFonts();
		}

		StandardFontTF font = null;
		// For example, "Helvetica-Bold" lowercases to "helvetica-bold" and is found directly. The
		// original spelling is still passed on to getFont.
		String fontName = name.toLowerCase();
		font = standardFonts.get(fontName);
		if (font != null) {
			return font.getFont(name, size, toUnicode, fd);
		} else {
			int iStyle = 0;
			
			// Reads the text after the first comma. For example, "Foo,Bold" sets BOLD.
			// Typeface.BOLD_ITALIC equals BOLD | ITALIC, so OR-ing styles combines them correctly.
			if (fontName.indexOf(',') != -1) {
				String style = fontName.substring(fontName.indexOf(',') + 1);
				if (Hashes.equalsValue(style, BOLD)) {
					iStyle |= Typeface.BOLD;
				} else if (Hashes.equalsValue(style, ITALIC)) {
					iStyle |= Typeface.ITALIC;
				} else if (Hashes.equalsValue(style, BOLD_ITALIC)) {
					iStyle |= Typeface.BOLD_ITALIC;
				}
				
				if (iStyle != 0) {
					fontName.substring(0, fontName.indexOf(','));
				}
			}
			
			// Aliases are looked up by the whole lowercase name including any suffix, so
			// "Arial,Bold" resolves through "arial,bold" to helvetica-bold.
			String lowerName = name.toLowerCase();
			
			if (aliases.containsKey(lowerName)) {
				String alias = aliases.get(lowerName);
				StandardFontTF f = standardFonts.get(alias);
				if (f != null) {
					return f.getFont(name, size, toUnicode, fd);
				}
			}

			// A null descriptor counts as flags 0: not italic and not serif, so the Helvetica
			// family is used.
			int flags = fd != null ? fd.getFlags() : 0;
			// The italic flag is added to any suffix style. For example, "Foo,Bold" with flag 0x40
			// gives BOLD_ITALIC, and without the serif bit it becomes "helvetica-boldoblique".
			if ((flags & ITALIC_FLAG) > 0) {
				iStyle |= Typeface.ITALIC;
			}

			String alternate;
			
			if ((flags & SERIF_FLAG) > 0) {
				if (iStyle == Typeface.ITALIC) {
					alternate = "times-italic";
				} else if (iStyle == Typeface.BOLD) {
					alternate = "times-bold";
				} else if (iStyle == Typeface.BOLD_ITALIC) {
					alternate = "times-bolditalic";
				} else {
					alternate = "times-roman";
				}
			} else {
				if (iStyle == Typeface.ITALIC) {
					alternate = "helvetica-oblique";
				} else if (iStyle == Typeface.BOLD) {
					alternate = "helvetica-bold";
				} else if (iStyle == Typeface.BOLD_ITALIC) {
					alternate = "helvetica-boldoblique";
				} else {
					alternate = "helvetica";
				}
			}

			// Each alternate name chosen above is a key that initFonts adds.
			StandardFontTF otFont = standardFonts.get(alternate);
			if (otFont != null) {
				return otFont.getFont(name, size, toUnicode, fd);
			} else {
				return null;
			}
		}
	}

	/**
	 * Registers the fourteen standard fonts: four Courier, four Helvetica and four Times styles,
	 * each built on the matching base typeface, plus Symbol and ZapfDingbats, which use the
	 * sans-serif typeface with their own metrics and encoding tables.
	 */
	private static void initFonts() {
		standardFonts = new HashMap<String, StandardFontTF>();

		standardFonts.put("courier-bold", new StandardFontTF("courier-bold", "fonts/" + "", 
				Typeface.create(monospaceTypeface, Typeface.BOLD), CourierBoldMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("courier", new StandardFontTF("courier", "fonts/" + "", 
				monospaceTypeface, CourierMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("courier-oblique", new StandardFontTF("courier-oblique", "fonts/" + "", 
				Typeface.create(monospaceTypeface, Typeface.ITALIC), CourierObliqueMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("courier-boldoblique", new StandardFontTF("courier-boldoblique", "fonts/" + "", 
				Typeface.create(monospaceTypeface, Typeface.BOLD_ITALIC), CourierBoldObliqueMetrics.getMetrics(), StandardEncodingTable.getInstance()));

		standardFonts.put("helvetica", new StandardFontTF("helvetica", "fonts/" + "", 
				sansSerifTypeface, HelveticaMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("helvetica-bold", new StandardFontTF("helvetica-bold", "fonts/" + "", 
				Typeface.create(sansSerifTypeface, Typeface.BOLD), HelveticaBoldMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("helvetica-oblique", new StandardFontTF("helvetica-oblique", "fonts/" + "", 
				Typeface.create(sansSerifTypeface, Typeface.ITALIC), HelveticaObliqueMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("helvetica-boldoblique", new StandardFontTF("helvetica-boldoblique", "fonts/" + "", 
				Typeface.create(sansSerifTypeface, Typeface.BOLD_ITALIC), HelveticaBoldObliqueMetrics.getMetrics(), StandardEncodingTable.getInstance()));

		standardFonts.put("times-roman", new StandardFontTF("times-roman", "fonts/" + "", 
				serifTypeface, TimesRomanMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("times-bold", new StandardFontTF("times-bold", "fonts/" + "", 
				Typeface.create(serifTypeface, Typeface.BOLD), TimesBoldMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("times-italic", new StandardFontTF("times-italic", "fonts/" + "", 
				Typeface.create(serifTypeface, Typeface.ITALIC), TimesItalicMetrics.getMetrics(), StandardEncodingTable.getInstance()));
		standardFonts.put("times-bolditalic", new StandardFontTF("times-bolditalic", "fonts/" + "", 
				Typeface.create(serifTypeface, Typeface.BOLD_ITALIC), TimesBoldItalicMetrics.getMetrics(), StandardEncodingTable.getInstance()));

		standardFonts.put("symbol", new StandardFontTF("symbol", "fonts/" + "", 
				sansSerifTypeface, SymbolMetrics.getMetrics(), SymbolEncodingTable.getInstance()));
		standardFonts.put("zapfdingbats", new StandardFontTF("zapfdingbats", "fonts/" + "", 
				sansSerifTypeface, ZapfDingbatsMetrics.getMetrics(), ZapfDingbatsEncodingTable.getInstance()));

		aliases = new HashMap<String, String>();
		aliases.put("timesroman", "times-roman");
		aliases.put("timesnewroman", "times-roman");
		aliases.put("times new roman", "times-roman");
		aliases.put("timesnewromanps", "times-roman");
		aliases.put("timesnewromanpsmt", "times-roman");
		aliases.put("timesroman-bold", "times-bold");
		aliases.put("timesnewroman-bold", "times-bold");
		aliases.put("timesnewroman,bold", "times-bold");
		aliases.put("times new roman,bold", "times-bold");
		aliases.put("timesnewromanps-bold", "times-bold");
		aliases.put("timesnewromanps-boldmt", "times-bold");
		aliases.put("timesroman-italic", "times-italic");
		aliases.put("timesnewroman-italic", "times-italic");
		aliases.put("timesnewroman,italic", "times-italic");
		aliases.put("timesnewromanps-italic", "times-italic");
		aliases.put("timesnewromanps-italicmt", "times-italic");
		aliases.put("timesroman-bolditalic", "times-bolditalic");
		aliases.put("timesnewroman-bolditalic", "times-bolditalic");
		aliases.put("timesnewroman,bolditalic", "times-bolditalic");
		aliases.put("timesnewromanps-bolditalic", "times-bolditalic");
		aliases.put("timesnewromanps-bolditalicmt", "times-bolditalic");
		aliases.put("arial", "helvetica");
		aliases.put("arialmt", "helvetica");
		aliases.put("helvetica,bold", "helvetica-bold");
		aliases.put("arial-bold", "helvetica-bold");
		aliases.put("arial,bold", "helvetica-bold");
		aliases.put("", "helvetica-bold");
		aliases.put("helvetica-italic", "helvetica-oblique");
		aliases.put("helvetica,italic", "helvetica-oblique");
		aliases.put("arial-italic", "helvetica-oblique");
		aliases.put("arial,italic", "helvetica-oblique");
		aliases.put("arial-italicmt", "helvetica-oblique");
		aliases.put("helvetica-bolditalic", "helvetica-boldoblique");
		aliases.put("helvetica,bolditalic", "helvetica-boldoblique");
		aliases.put("arial-bolditalic", "helvetica-boldoblique");
		aliases.put("arial,bolditalic", "helvetica-boldoblique");
		aliases.put("arial-bolditalicmt", "helvetica-boldoblique");
		aliases.put("couriernew", "courier");
		aliases.put("couriernewpsmt", "courier");
		aliases.put("courier,bold", "courier-bold");
		aliases.put("couriernew-bold", "courier-bold");
		aliases.put("couriernew,bold", "courier-bold");
		aliases.put("couriernewps-boldmt", "courier-bold");
		aliases.put("courier,italic", "courier-oblique");
		aliases.put("couriernew-italic", "courier-oblique");
		aliases.put("couriernew,italic", "courier-oblique");
		aliases.put("couriernewps-italicmt", "courier-oblique");
		aliases.put("courier,bolditalic", "courier-boldoblique");
		aliases.put("couriernew-bolditalic", "courier-boldoblique");
		aliases.put("couriernew,bolditalic", "courier-boldoblique");
		aliases.put("couriernewps-bolditalicmt", "courier-boldoblique");
		aliases.put("", "symbol");

		// link styled fonts to the alternate of their base font
		linkAlternate(standardFonts, "courier-bold", "courier", Typeface.BOLD);
		// These calls need both keys already in the map, so they must follow the puts above.
		linkAlternate(standardFonts, "helvetica-bold", "helvetica", Typeface.BOLD);
		linkAlternate(standardFonts, "times-bold", "times-roman", Typeface.BOLD);

		linkAlternate(standardFonts, "courier-oblique", "courier", Typeface.ITALIC);
		linkAlternate(standardFonts, "helvetica-oblique", "helvetica", Typeface.ITALIC);
		linkAlternate(standardFonts, "times-italic", "times-roman", Typeface.ITALIC);

		linkAlternate(standardFonts, "courier-boldoblique", "courier", Typeface.BOLD_ITALIC);
		linkAlternate(standardFonts, "helvetica-boldoblique", "helvetica", Typeface.BOLD_ITALIC);
		linkAlternate(standardFonts, "times-bolditalic", "times-roman", Typeface.BOLD_ITALIC);
	}
	
	/**
	 * If the styled font still has its default alternate and the base font has a different one,
	 * the styled font gets the base's alternate with the style applied; helvetica-bold, for
	 * example, gets a BOLD version of helvetica's alternate. Both names must be present in the
	 * map, or this throws NullPointerException.
	 */
	private static void linkAlternate(HashMap fonts, String modifiedName, String defaultName, int style) {
		StandardFontTF baseFont = (StandardFontTF)fonts.get(modifiedName);
		StandardFontTF defaultFont = (StandardFontTF)fonts.get(defaultName);
		if (baseFont.isDefaultAlternate() && !defaultFont.isDefaultAlternate()) {
			baseFont.setAlternate(Typeface.create(defaultFont.getAlternate(), style));
		}
	}
}
