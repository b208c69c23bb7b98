/*
 * Reads a FontDescriptor dictionary into fixed metrics plus whichever embedded font stream is
 * present. It can also build an equivalent descriptor for a standard 14 font from the AFM metrics
 * bundled with PDFBox. Font classes read its flags, such as the symbolic bit, and fall back to its
 * missing width.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * A font's descriptor: its flags, ascent and descent (in thousandths, the descent negative),
 * missing width and embedded font file.
 */
public class FontDescriptor {
	private final int flags;
	private final float ascent, descent;
	private final int missingWidth;
	private StreamObject fontFile, fontFile2, fontFile3;

	/**
	 * The descriptor of a font dictionary's FontDescriptor entry.
	 */
	public FontDescriptor(Dictionary descriptor) throws PDFException {
		flags = Hashes.toInt(descriptor.get("Flags")); //$NON-NLS-1$
		ascent = Hashes.toFloat(descriptor.get("Ascent")); //$NON-NLS-1$
		descent = Hashes.toFloat(descriptor.get("Descent")); //$NON-NLS-1$
		// An absent MissingWidth is marked by -1, so a zero width given in the file stays
		// distinct.
		missingWidth = descriptor.containsKey("MissingWidth") ? Hashes.toInt(descriptor.get("MissingWidth")) : -1; //$NON-NLS-1$ //$NON-NLS-2$
		// An entry that is not a stream, including an absent one, leaves the field null.
		fontFile = stream(descriptor.get("FontFile")); //$NON-NLS-1$
		fontFile2 = stream(descriptor.get("FontFile2")); //$NON-NLS-1$
		fontFile3 = stream(descriptor.get("FontFile3")); //$NON-NLS-1$
	}

	/**
	 * A descriptor with no embedded font file and no missing width.
	 */
	public FontDescriptor(int flags, float ascent, float descent) {
		this.flags = flags;
		this.ascent = ascent;
		this.descent = descent;
		this.missingWidth = -1;
	}

	private static StreamObject stream(PDFObject value) {
		return value instanceof StreamObject ? (StreamObject) value : null;
	}

	/**
	 * The descriptor of one of the standard 14 fonts, from its metrics: fixed pitch (1), serif
	 * (2), symbolic (4) or not (32), italic (64).
	 */
	public static FontDescriptor standard(String name) {
		FontMetrics metrics = Standard14Fonts.getAFM(name);
		boolean symbolic = name.equals("Symbol") || name.equals("ZapfDingbats"); //$NON-NLS-1$ //$NON-NLS-2$
		// Example: Times-Italic has no fixed pitch, has serifs, is not symbolic and has a non-zero
		// italic angle, which gives 2 | 32 | 64 = 98.
		int flags = (metrics.getIsFixedPitch() ? 1 : 0) | (name.startsWith("Times") ? 2 : 0) | (symbolic ? 4 : 32) //$NON-NLS-1$
				| (metrics.getItalicAngle() != 0 ? 64 : 0);
		// Ascent and descent come straight from the AFM ascender and descender.
		return new FontDescriptor(flags, metrics.getAscender(), metrics.getDescender());
	}

	public int getFlags() {
		return flags;
	}

	public float getAscent() {
		return ascent;
	}

	public float getDescent() {
		return descent;
	}

	public StreamObject getFontFile() {
		return fontFile;
	}

	public StreamObject getFontFile2() {
		return fontFile2;
	}

	public StreamObject getFontFile3() {
		return fontFile3;
	}

	/**
	 * The width of a glyph the font gives none, or -1.
	 */
	public int getMissingWidth() {
		return missingWidth;
	}
}
