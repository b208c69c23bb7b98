package com.solvalio.android.pdfViewer.fonts.fontfile;

import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An embedded font program that Android can load: a TrueType or OpenType font with a Unicode
 * cmap, with the Typeface made from it. Other programs (Type 1, bare CFF, subsets without such a
 * cmap) fail to load, and their fonts are substituted.
 */
public class FontFileData {
	private final byte[] data;
	private final Typeface typeface;
	private final TrueTypeFont font;

	public FontFileData(ByteBuffer buffer) throws IOException {
		data = new byte[buffer.remaining()];
		buffer.get(data);
		// Text is drawn by Unicode, so a program without a Unicode cmap cannot show it.
		font = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
		font.getUnicodeCmapLookup(true);
		File file = File.createTempFile("font", ".ttf"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			typeface = new Typeface.Builder(file).build();
		} finally {
			file.delete();
		}
		if (typeface == null)
			throw new IOException("The font program cannot be loaded."); //$NON-NLS-1$
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * The font program's own encoding; a TrueType or OpenType program has none (null).
	 */
	public FontEncoding getEncoding() {
		return null;
	}

	/**
	 * The index of the glyph of that name in the font program, or 0.
	 */
	public int getGlyphIndex(String glyph) throws IOException {
		return font.nameToGID(glyph);
	}
}
