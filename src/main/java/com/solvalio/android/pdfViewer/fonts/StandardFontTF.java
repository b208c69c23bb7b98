package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

/**
 * Holds the Typeface of a standard font that is loaded from a font file in the application's assets.
 */
public class StandardFontTF {
	
	/**
	 * Asset manager used to load the font files
	 */
	public static AssetManager						mAssetMgr;
	
	/**
	 * Name of the TT font
	 */
	private String 									fontName;
	
	/**
	 * Path of the font file to load from the assets
	 */
	private String 									assetPath;
	
	/**
	 * Alternate Typeface to use in case there is a failure loading the Typeface
	 */
	private Typeface								alternate;
	
	/**
	 * Font Descriptor used together with the alternate Typeface
	 */
	private FontDescriptor							fallbackFont;	
	
	/**
	 * Font encoding to use when none is given
	 */
	private FontEncoding							encoding;
	
	private Typeface								typeface;
	
	private boolean 								typefaceLoaded = false;

	private boolean									defaultAlternate;
	
	/**
	 * The alternate counts as the default one until setAlternate replaces it.
	 */
	public StandardFontTF(String fontName, String assetPath, Typeface alternate, FontDescriptor fallbackFont, FontEncoding encoding) { 
		this.fontName = fontName;
		this.assetPath = assetPath;
		this.alternate = alternate;
		this.defaultAlternate = true;
		this.typefaceLoaded = false;
		this.fallbackFont = fallbackFont;
		this.encoding = encoding;
	}

	
	public Typeface getAlternate() {
		return alternate;
	}

	
	/**
	 * A loaded typeface is paired with the caller's descriptor. The alternate is always paired
	 * with fallbackFont and ignores fd. A null encoding falls back to the one given at
	 * construction.
	 */
	public synchronized Font getFont(String name, float size, FontEncoding encoding, FontDescriptor fd) {
		if(encoding == null)
			encoding = this.encoding;
		
		if(getTypeface() != null)
			return new TypefaceFont2(typeface, size, name, encoding, fd);
		else
			return new TypefaceFont2(alternate, size, name, encoding, fallbackFont);
	}	
	
	public String getFontName() {
		return fontName;
	}

	public Typeface getTypeface() {
		// mAssetMgr must be set before the first call. The flag is set before loading, so a failed
		// load is not retried.
		if (typeface == null && !typefaceLoaded){
			typefaceLoaded = true;
			// The flag makes sure loading from the asset manager is attempted only once.
			try {
				typeface = Typeface.createFromAsset(mAssetMgr, assetPath);
			} catch (RuntimeException e) {
				// No asset manager or no such asset: the alternate typeface is used.
			}
		}
		return typeface;
	}


	public boolean isDefaultAlternate() {
		return defaultAlternate;
	}


	public void setAlternate(Typeface alt) {
		this.alternate = alt;
		this.defaultAlternate = false;
	}
}
