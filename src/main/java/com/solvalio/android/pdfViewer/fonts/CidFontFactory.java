/*
 * Builds a Font for a CID-keyed font from its registry and ordering. The ordering and the
 * descriptor's serif flag pick one of seven internal style keys. fontForOrdering turns that key
 * into a platform Typeface, and loadCMap then attaches a CMap read from an asset path built from
 * the registry and ordering. An unrecognised key, a CMap that loads as null, or any Throwable
 * while loading it each produce a FontLoader substitute font carrying a message, not an exception.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.debug.DebugLog;

import java.io.IOException;

public class CidFontFactory  {
	private static final String KOREA_ORDERING = "Korea1"; //$NON-NLS-1$
	private static final String JAPAN_ORDERING = "Japan1"; //$NON-NLS-1$
	private static final String CHINA_ORDERING = ""; //$NON-NLS-1$
	private static final String CHINA_ORDERING_ALT = ""; //$NON-NLS-1$
	
	/**
	 * Internal style keys passed from loadCMap to fontForOrdering; they are not final, but no
	 * shown code reassigns them.
	 */
	private static String JAPANESE_SERIF = "JapaneseSerif";  //$NON-NLS-1$
	private static String JAPANESE_SANS_SERIF = "JapaneseSansSerif";  //$NON-NLS-1$
	private static String CHINESE_SERIF = "ChineseSerif";  //$NON-NLS-1$
	private static String CHINESE_SANS_SERIF = "ChineseSansSerif";  //$NON-NLS-1$
	private static String CHINESE_SIMPLIFIED = "ChineseSimplified";  //$NON-NLS-1$
	private static String KOREAN_SERIF = "KoreanSerif";  //$NON-NLS-1$
	private static String KOREAN_SANS_SERIF = "KoreanSansSerif";  //$NON-NLS-1$

	char codeMap[] = {};

	char nameChars[] = {};

	char valueChars[] ={};

	char glyphChars[] = {};
	
	/**
	 * Resolves a style key to a built-in Typeface. The serif keys and ChineseSimplified give
	 * SERIF, and the sans-serif keys give SANS_SERIF. Any other key, including the one loadCMap
	 * passes for unrecognised orderings, returns null.
	 */
	private Typeface fontForOrdering(String ordering) {
		Typeface tf = null;
		
		if (ordering.equals(JAPANESE_SERIF)) {
			tf = Typeface.SERIF;
		} else if (ordering.equals(JAPANESE_SANS_SERIF)) {
			tf = Typeface.SANS_SERIF;
		} else if (ordering.equals(CHINESE_SIMPLIFIED)) {
			tf = Typeface.SERIF;
		} else if (ordering.equals(CHINESE_SANS_SERIF)) {
			tf = Typeface.SANS_SERIF;
		} else if (ordering.equals(CHINESE_SERIF)) {
			tf = Typeface.SERIF;
		} else if (ordering.equals(KOREAN_SERIF)) {
			tf = Typeface.SERIF;
		} else if (ordering.equals(KOREAN_SANS_SERIF)) {
			tf = Typeface.SANS_SERIF;
		}
		
		return tf;
	}
	
	/**
	 * A null Typeface becomes a substitute font whose message names the key. Otherwise the
	 * TypefaceFont starts with StandardEncoding, which loadCMap replaces with the CMap once it has
	 * loaded.
	 */
	private Font createFont(String tfName, String fontName, FontDescriptor fd, float size) throws PDFException, IOException, Exception {	
		Typeface tf = fontForOrdering(tfName);
		Font font = null;
		if (tf == null) {
			font = FontLoader.createSubstituteFont(size, "Invalid Font: " + tfName);
		} else {
			FontEncoding encoding = FontEncoding.forName("StandardEncoding");
			
			font = new TypefaceFont(tf, size, fontName, encoding, fd); 
		}
		
		return font;
	}
	
	public Font loadCMap(Font f, String registry, String ordering, String fontDescFontName, FontDescriptor fd, float size)
			throws PDFException, IOException, Exception {
		Font font;
		// descriptor flag 2 marks a serif font
		int serifFlag = (fd.getFlags() & 2);
		// For example, flags 34 (binary 100010) & 2 gives 2, so the font is treated as serif.
		boolean isSerif = serifFlag != 0; 
		
		// For example, registry "Adobe" and ordering "Japan1" give "/assets/cmaps/Adobe-Japan1".
		String cmap = "/assets/cmaps/" + registry + "-" + ordering + ""; 
		
		// The orderings are tested in a fixed order and the first match wins. The alternate
		// Chinese branch ignores the serif flag.
		if (Hashes.equalsValue(ordering, JAPAN_ORDERING)) {
			font = createFont(isSerif ? JAPANESE_SERIF : JAPANESE_SANS_SERIF, fontDescFontName, fd, size);
		} else if (Hashes.equalsValue(ordering, KOREA_ORDERING)) {
			font = createFont(isSerif ? KOREAN_SERIF : KOREAN_SANS_SERIF, fontDescFontName, fd, size);
		} else if (Hashes.equalsValue(ordering, CHINA_ORDERING)) {
			font = createFont(isSerif ? CHINESE_SERIF : CHINESE_SANS_SERIF, fontDescFontName, fd, size);
		} else if (Hashes.equalsValue(ordering, CHINA_ORDERING_ALT)) {
			font = createFont(CHINESE_SIMPLIFIED, fontDescFontName, fd, size);
		} else {
			font = createFont("", fontDescFontName, fd, size);
		}
		
        if (font != null) {
		    try {
		    	// If the CMap is missing, the whole font is replaced, so the typeface font built
		    	// above is thrown away.
		    	CMapFont2 cf = CMapLoader.loadCMap(cmap);
		        if (cf != null) {
		        	font.setEncoding(cf);
		        } else {
		            font = FontLoader.createSubstituteFont(size, "CMap " + registry + "-" + ordering + "" + " not found.");
		        }
		    } catch (Throwable e) {
		    	DebugLog.log(e);
		        font = FontLoader.createSubstituteFont(size, "CMap " + registry + "-" + ordering + "" + " not found.");
		    }
		} else {
			font = FontLoader.createSubstituteFont(size, "Font " + fontDescFontName + " not found");
        }
		return font;
	}
}
