/*
 * Sniffs the first bytes of an embedded font program to choose a fontbox parser. A TrueType or
 * OpenType program with a Unicode cmap is handed to Android as a Typeface. Any other program is
 * kept parsed, together with a unit matrix, so its glyphs can be drawn from outlines. getGlyph and
 * getCidGlyph turn a code, name or CID into a glyph index or name. glyph and named then build the
 * outline through GlyphOutlines, and cached scales each path by unit once and keeps it. All state
 * is set in the constructor; afterwards only the glyph cache changes, and it is a plain HashMap.
 */
package com.solvalio.android.pdfViewer.fonts.fontfile;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;

import com.solvalio.android.i18n.MatrixValues;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type1CharStringParser;
import org.apache.fontbox.cff.Type2CharStringParser;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An embedded font program. A TrueType or OpenType font with a Unicode cmap is loaded as an
 * Android Typeface; the others (Type 1, bare CFF, TrueType or OpenType fonts without a Unicode
 * cmap) have no Typeface, and their glyphs are drawn from their outlines.
 */
public class FontFileData {
	/**
	 * The whole program, copied out of the buffer, so the buffer's position ends at its limit.
	 */
	private final byte[] data;
	private Typeface typeface;
	/**
	 * At most one of type1 and font is set. cff is set for a bare CFF program, or alongside font
	 * for the CFF table of a PostScript-flavoured OpenType program.
	 */
	private TrueTypeFont font;
	private Type1Font type1;
	private CFFFont cff;
	/**
	 * Maps font units to one em with y up; it stays the identity when the Typeface path is taken.
	 */
	private final Matrix unit = new Matrix();
	/**
	 * Keys are glyph names (String) for programs without font, and glyph indexes (Integer)
	 * otherwise. A stored null records a missing glyph so it is not built again.
	 */
	private final HashMap<Object, Path> glyphs = new HashMap<Object, Path>();

	public FontFileData(ByteBuffer buffer) throws IOException {
		data = new byte[buffer.remaining()];
		buffer.get(data);
		// The font matrix of a program drawn from its outlines.
		List<? extends Number> matrix = null;
		// A Type 1 program starts with '%' in its clear-text form, or with the 0x80 segment marker
		// in its PFB form.
		if (data.length > 1 && (data[0] == '%' || (data[0] & 0xFF) == 0x80)) {
			// Type 1: the clear text up to eexec, then the encrypted part.
			int eexec = new String(data, StandardCharsets.ISO_8859_1).indexOf("eexec") + 5; //$NON-NLS-1$
			// Skips the whitespace after eexec so the encrypted segment starts at its first byte.
			// When eexec is absent, indexOf gives -1, eexec becomes 4, and the eexec > 4 guard
			// stops the loop.
			while (eexec > 4 && eexec < data.length && Character.isWhitespace(data[eexec]))
				eexec++;
			// The clear-text form is split here into its two segments; the PFB form carries its
			// own segment headers.
			type1 = data[0] == '%' ? Type1Font.createWithSegments(Arrays.copyOf(data, eexec), Arrays.copyOfRange(data, eexec, data.length)) : Type1Font.createWithPFB(data);
			matrix = type1.getFontMatrix();
		} else if (data.length > 1 && data[0] == 1 && data[1] == 0) {
			// Bytes 1 and 0 match the version in a bare CFF header. Only the first font of the
			// font set is used.
			cff = new CFFParser().parse(new RandomAccessReadBuffer(data)).get(0);
			matrix = cff.getFontMatrix();
		} else {
			// Everything else goes to the OpenType parser, which also reads plain TrueType. A
			// parse failure ends the constructor with its IOException.
			font = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
			if (font instanceof OpenTypeFont && ((OpenTypeFont) font).isPostScript())
				cff = ((OpenTypeFont) font).getCFF().getFont();
			// Android draws text through a Unicode cmap: (0,x), (3,1) or (3,10).
			boolean unicode = false;
			for (CmapSubtable table : font.getCmap() == null ? new CmapSubtable[0] : font.getCmap().getCmaps())
				unicode |= table.getPlatformId() == 0 || (table.getPlatformId() == 3 && (table.getPlatformEncodingId() == 1 || table.getPlatformEncodingId() == 10));
			// Without a Unicode cmap, outlines are used. A TrueType program's matrix divides by
			// units per em: with 2048 units per em the scale is 1/2048, so a glyph 2048 units tall
			// becomes one unit tall.
			if (!unicode)
				matrix = cff != null ? cff.getFontMatrix() : Arrays.asList(1f / font.getUnitsPerEm(), 0, 0, 1f / font.getUnitsPerEm(), 0, 0);
		}
		// The six font matrix values a b c d e f fill the Android matrix. Having a matrix means no
		// Typeface is built.
		if (matrix != null) {
			unit.setValues(MatrixValues.create(matrix.get(0).floatValue(), matrix.get(1).floatValue(), matrix.get(2).floatValue(),
					matrix.get(3).floatValue(), matrix.get(4).floatValue(), matrix.get(5).floatValue()));
			return;
		}
		// Typeface.Builder is given a file here, so the bytes go through a temporary file. The
		// finally block deletes it whether or not building succeeds.
		File file = File.createTempFile("font", ".ttf"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			typeface = new Typeface.Builder(file).build();
		} finally {
			file.delete();
		}
		// A null Typeface means Android rejected the data. The constructor fails rather than leave
		// an object with neither a Typeface nor a matrix.
		if (typeface == null)
			throw new IOException("The font program cannot be loaded."); //$NON-NLS-1$
	}

	/**
	 * The Typeface, or null for a program whose glyphs are drawn from their outlines.
	 */
	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * The font program's own encoding: that of a Type 1 or bare CFF program; a TrueType or
	 * OpenType program has none (null).
	 */
	public FontEncoding getEncoding() {
		// The font == null test keeps the CFF table of an OpenType program from supplying an
		// encoding. Each call wraps the code-to-name map in a new FontEncoding.
		org.apache.fontbox.encoding.Encoding own = type1 != null ? type1.getEncoding() : font == null && cff instanceof CFFType1Font ? ((CFFType1Font) cff).getEncoding() : null;
		return own == null ? null : new FontEncoding("builtin", own.getCodeToNameMap()); //$NON-NLS-1$
	}

	/**
	 * The index of the glyph of that name in a TrueType or OpenType program, or 0.
	 */
	public int getGlyphIndex(String glyph) throws IOException {
		// Type 1 and bare CFF programs always give 0 here.
		return font == null ? 0 : font.nameToGID(glyph);
	}

	/**
	 * The outline of a simple font's code, one em high and y up: a Type 1 or bare CFF glyph by its
	 * name; a TrueType glyph by PDF's rules, through the (3,0) cmap at 0xF000 + code for a symbolic
	 * font, else the (1,0) cmap (by the name's Mac Roman code for a non-symbolic font), else by the
	 * name in the post table. Null without such a glyph.
	 */
	public Path getGlyph(int code, String name, boolean symbolic) throws IOException {
		// Type 1 and bare CFF programs are reached only by name, so code and symbolic do not
		// matter for them, and a null name gives null.
		if (font == null)
			return name == null ? null : cached(name, () -> named(name));
		CmapTable cmaps = font.getCmap();
		CmapSubtable symbol = cmaps == null ? null : cmaps.getSubtable(3, 0), mac = cmaps == null ? null : cmaps.getSubtable(1, 0);
		// The Mac Roman code of the glyph name; for example, "A" gives 65.
		Integer macCode = name == null ? null : MacRomanEncoding.INSTANCE.getNameToCodeMap().get(name);
		int gid = 0;
		// The (3,0) table wins for a symbolic font, or when there is no (1,0) table. For code 0x41
		// it tries 0xF041 first, then 0x41 itself.
		if (symbol != null && (symbolic || mac == null)) {
			gid = symbol.getGlyphId(0xF000 + code);
			if (gid == 0)
				gid = symbol.getGlyphId(code);
		}
		else if (mac != null)
			gid = mac.getGlyphId(symbolic || macCode == null ? code : macCode);
		// Index 0 is the missing glyph, so a failed cmap lookup falls back to the name in the post
		// table.
		if (gid == 0 && name != null)
			gid = font.nameToGID(name);
		return glyph(gid);
	}

	/**
	 * The outline of a CID font's glyph, one em high and y up: that of the CID in a CID-keyed CFF
	 * program, else the glyph of that index.
	 */
	public Path getCidGlyph(int cid) throws IOException {
		// A CID-keyed CFF maps the CID to a glyph index through its charset; otherwise the CID is
		// used as the index.
		return glyph(cff instanceof CFFCIDFont ? cff.getCharset().getGIDForCID(cid) : cid);
	}

	private interface Outline {
		Path get() throws IOException;
	}

	/**
	 * Builds an outline once, scales it by unit, and stores the result, null included. Callers get
	 * the stored Path itself, so changing it changes what later calls return.
	 */
	private Path cached(Object key, Outline outline) throws IOException {
		if (!glyphs.containsKey(key)) {
			Path path = outline.get();
			if (path != null)
				path.transform(unit);
			glyphs.put(key, path);
		}
		return glyphs.get(key);
	}

	/**
	 * Indexes of 0 and below give null without touching the cache. Boxed Integer keys never
	 * collide with String name keys.
	 */
	private Path glyph(int gid) throws IOException {
		if (gid <= 0)
			return null;
		return cached(gid, () -> {
			if (cff != null)
				return cffGlyph(gid);
			GlyphData glyph = font.getGlyph().getGlyph(gid);
			return glyph == null ? null : GlyphOutlines.trueType(glyph.getDescription());
		});
	}

	/**
	 * A named glyph of a Type 1 program or a CFF one, in font units; null when it has none.
	 */
	private Path named(String name) {
		try {
			// Returns outlines in font units, unscaled and uncached, because this method is also
			// the seac resolver: its parts are added into a charstring path, and that path is
			// scaled once. A CID-keyed CFF fails the cast and, like any parse error, gives null.
			return type1 != null ? type1Glyph(name) : cffGlyph(((CFFType1Font) cff).nameToGID(name));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private Path type1Glyph(String name) throws IOException {
		byte[] charString = type1.getCharStringsDict().get(name);
		// A name absent from CharStrings gives null. Subrs are passed so that fontbox expands
		// callsubr before the outline is built.
		return charString == null ? null : GlyphOutlines.charString(new Type1CharStringParser(type1.getName()).parse(charString, type1.getSubrsArray(), name), this::named);
	}

	private Path cffGlyph(int gid) throws IOException {
		// Index 0 and indexes past the last charstring give null.
		if (gid <= 0 || gid >= cff.getNumCharStrings())
			return null;
		// A CID-keyed program uses the private dictionary that FDSelect assigns to this glyph, so
		// its local subroutines match the glyph.
		Map<String, Object> privateDict = cff instanceof CFFCIDFont ? ((CFFCIDFont) cff).getPrivDicts().get(((CFFCIDFont) cff).getFdSelect().getFDIndex(gid))
				: ((CFFType1Font) cff).getPrivateDict();
		Object subrs = privateDict.get("Subrs"); //$NON-NLS-1$
		List<byte[]> global = cff.getGlobalSubrIndex();
		// Missing global or local subroutine lists become empty arrays. The glyph index, as text,
		// serves as the glyph name for the parser.
		return GlyphOutlines.charString(new Type2CharStringParser(cff.getName()).parse(cff.getCharStringBytes().get(gid),
				global == null ? new byte[0][] : global.toArray(new byte[0][]), subrs instanceof byte[][] ? (byte[][]) subrs : new byte[0][], String.valueOf(gid)), this::named);
	}
}
