/*
 * Maps one-byte codes to glyph names and Unicode characters through two 256-entry tables. The
 * tables are built from PDFBox encoding tables, or from a code-to-name map with the Unicode found
 * through GlyphList. forName hands out shared cached instances, so a caller that changes one
 * should clone it first; clone copies both tables. encode turns text into codes by reverse lookup,
 * and mapChars turns codes back into characters, with the identity encoding passing two-byte codes
 * through.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacExpertEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple font's encoding: each one-byte code with its glyph name and Unicode character. The
 * identity encoding takes two-byte codes that stand for themselves.
 */
public class FontEncoding implements Cloneable {
	/**
	 * Cache of forName results, guarded by forName's synchronization; the StandardEncoding
	 * returned for unknown names is not stored here.
	 */
	private static final HashMap<String, FontEncoding> named = new HashMap<String, FontEncoding>();

	private String name;
	private final boolean identity;
	/**
	 * 0 marks a code without a Unicode character.
	 */
	private char[] unicode = new char[256];
	private String[] glyphs = new String[256];

	protected FontEncoding(String name, boolean identity) {
		this.name = name;
		this.identity = identity;
	}

	/**
	 * The encoding of a standard table, each glyph name with its Unicode.
	 */
	protected FontEncoding(String name, Encoding table) {
		this(name, table.getCodeToNameMap());
	}

	/**
	 * The encoding of codes to glyph names, each name with its Unicode.
	 */
	public FontEncoding(String name, Map<Integer, String> glyphNames) {
		this(name, false);
		for (Map.Entry<Integer, String> entry : glyphNames.entrySet()) {
			Integer code = GlyphList.lookup(entry.getValue());
			// A glyph name the glyph list lacks gets Unicode 0, so mapChars later leaves that code
			// as it is.
			setCharMapping(entry.getKey(), code == null ? 0 : (char) code.intValue(), entry.getValue());
		}
	}

	/**
	 * The encoding of the name: StandardEncoding, WinAnsiEncoding, MacRomanEncoding,
	 * MacExpertEncoding, Symbol, ZapfDingbats, identity; Wingdings and WindowsSymbol take each code
	 * as its character. Other names give StandardEncoding.
	 */
	public static synchronized FontEncoding forName(String name) {
		// Each name is built once, and from then on the same instance is returned to every caller.
		FontEncoding encoding = named.get(name);
		if (encoding == null) {
			if ("WinAnsiEncoding".equals(name)) //$NON-NLS-1$
				encoding = new FontEncoding(name, WinAnsiEncoding.INSTANCE);
			else if ("MacRomanEncoding".equals(name)) //$NON-NLS-1$
				encoding = new FontEncoding(name, MacRomanEncoding.INSTANCE);
			else if ("MacExpertEncoding".equals(name)) //$NON-NLS-1$
				encoding = new FontEncoding(name, MacExpertEncoding.INSTANCE);
			else if ("Symbol".equals(name)) //$NON-NLS-1$
				encoding = SymbolEncodingTable.getInstance();
			else if ("ZapfDingbats".equals(name)) //$NON-NLS-1$
				encoding = ZapfDingbatsEncodingTable.getInstance();
			else if ("identity".equals(name)) //$NON-NLS-1$
				encoding = new FontEncoding(name, true);
			else if ("Wingdings".equals(name) || "WindowsSymbol".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				encoding = new FontEncoding(name, false);
				// No glyph names are set for these encodings; each code simply equals its
				// character.
				for (int code = 0; code < 256; code++)
					encoding.unicode[code] = (char) code;
			} else
				return StandardEncodingTable.getInstance();
			named.put(name, encoding);
		}
		return encoding;
	}

	/**
	 * The codes of the text: its characters' codes in this encoding, or, raw, the characters as
	 * codes. Characters without a code are left out.
	 */
	public byte[] encode(String text, boolean raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (char c : text.toCharArray()) {
			if (identity)
				out.write(c >> 8);
			int code = raw || identity ? c : codeOf(c);
			if (code >= 0)
				out.write(code);
		}
		return out.toByteArray();
	}

	private int codeOf(char c) {
		// A linear reverse lookup; when several codes share a character, the lowest code wins.
		for (int code = 0; code < 256; code++) {
			if (unicode[code] == c)
				return code;
		}
		return -1;
	}

	/**
	 * The Unicode characters of codes; a code without one stands for itself.
	 */
	public char[] mapChars(char[] codes) {
		char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; i++)
			chars[i] = !identity && codes[i] < 256 && unicode[codes[i]] != 0 ? unicode[codes[i]] : codes[i];
		return chars;
	}

	public void setCharMapping(int code, char unicode, String glyph) {
		// Codes outside 0 to 255 are ignored.
		if (code >= 0 && code < 256) {
			this.unicode[code] = unicode;
			glyphs[code] = glyph;
		}
	}

	/**
	 * The glyph name of a code, or null.
	 */
	public String getGlyphName(int code) {
		return code >= 0 && code < 256 ? glyphs[code] : null;
	}

	/**
	 * The encoding's name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public FontEncoding clone() {
		try {
			FontEncoding copy = (FontEncoding) super.clone();
			// The tables are copied, so changing the clone leaves a cached shared instance intact.
			copy.unicode = unicode.clone();
			copy.glyphs = glyphs.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
