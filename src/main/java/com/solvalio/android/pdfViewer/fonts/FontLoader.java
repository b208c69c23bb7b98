/*
 * Turns PDF font dictionaries into renderable Font objects. getFont is the public entry: it checks
 * a per-instance cache keyed by the font's object reference, and by reference plus size, before
 * calling loadFont. loadFont reads any ToUnicode map, then branches on Subtype into loadType3Font,
 * loadType0Font (composite fonts built from descendant CID fonts via loadCidFont) or the
 * simple-font path. Embedded font files are parsed once per stream reference and reused. Whenever
 * a font cannot be built, createSubstituteFont either returns Helvetica or throws PDFException,
 * depending on the global substitution setting.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

import com.solvalio.android.debug.DebugLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.digest.EmbeddedFontCache;
import com.solvalio.android.pdf.digest.FontCache;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileException;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.registry.FontRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class FontLoader {
	private static final String BASEFONT_KEY = "basefont";
	private static final String CID_SYSTEM_INFO_KEY = "CIDSystemInfo";
	private static final String MISSING_WIDTH_KEY = "missingwidth";
	private static final String WIDTHS_KEY = "widths";
	private static final String ORDERING_KEY = "ordering";
	private static final String IDENTITY_VALUE = "Identity";
	private static final String FIRST_CHAR_KEY = "firstchar";
	private static final String LAST_CHAR_KEY = "lastchar";
	private static final String FONT_DESCRIPTOR_KEY = "fontdescriptor";
	private static final String TYPE3_VALUE = "type3";
	private static final String REGISTRY_KEY = "registry";
	private static final String TYPE0_VALUE = "type0";
	private static final String CID_FONT_TYPE2_VALUE = "cidfonttype2";
	private static final String CID_FONT_TYPE0_VALUE = "cidfonttype0";
	private static final String ADOBE_VALUE = "Adobe";

	/**
	 * Maps short resource-style names to full standard font names; filled once in the static block
	 * and only read afterwards, by getStandardFont and lookupStandardName.
	 */
	private static Hashtable<String, String> fontNameMap = new Hashtable<String, String>();

	/**
	 * Created on first use by getCidFontLoader and only needed for Adobe-registry CID fonts whose
	 * ordering is not Identity.
	 */
	private CidFontFactory cidFontLoader;
	/**
	 * Built once when the class loads, so every FontLoader shares it; getEmbeddedSubstitute
	 * depends on it being an EmbeddedSimpleFont.
	 */
	private static final Font defaultFont;
	/**
	 * Cache of loaded fonts, keyed by font reference or by reference and size.
	 */
	private FontCache fontCache = new FontCache();

	/**
	 * Cache of font data extracted from font files.
	 */
	private EmbeddedFontCache embeddedFontCache = new EmbeddedFontCache();

	static {
		fontNameMap.put("CoBO", "Courier-BoldOblique");
		fontNameMap.put("CoBo", "Courier-Bold");
		fontNameMap.put("CoOb", "Courier-Oblique");
		fontNameMap.put("Cour", "Courier");
		fontNameMap.put("HeBO", "Helvetica-BoldOblique");
		fontNameMap.put("HeBo", "Helvetica-Bold");
		fontNameMap.put("HeOb", "Helvetica-Oblique");
		fontNameMap.put("Helv", "Helvetica");
		fontNameMap.put("Helvetica", "Helvetica");
		fontNameMap.put("Symb", "Symbol");
		fontNameMap.put("TiBI", "Times-BoldItalic");
		fontNameMap.put("TiBo", "Times-Bold");
		fontNameMap.put("TiIt", "Times-Italic");
		fontNameMap.put("TiRo", "Times-Roman");
		fontNameMap.put("ZaDb", "ZapfDingbats");

		// Unlike createSubstituteFont, this passes the shared FontRegistry instance as the last
		// argument.
		defaultFont = StandardFonts.getFont("Helvetica", 10f, FontEncoding.forName("StandardEncoding"), FontRegistry.getInstance());
	}

	/**
	 * Counter for each unique type 3 font. Each time a new type 3 font is
	 * encountered the name is generated using this counter.
	 */
	private int type3Counter = 1;

	/**
	 * Load font data from an embedded font file.
	 * 
	 * @param descriptor
	 *            {@link FontDescriptor} from which to load font file.
	 * @return Embedded font data.
	 * @throws PDFException
	 *             Thrown if there is error with font file data.
	 * @throws FontFileException
	 *             Thrown if there is error parsing font file data.
	 */
	private FontFileData loadEmbeddedFont(FontDescriptor descriptor) throws PDFException, FontFileException {
		StreamObject fontFile = null;

		// The checks run in sequence and each later hit overwrites the earlier one, so FontFile3
		// wins over FontFile, which wins over FontFile2.
		if (descriptor.getFontFile2() != null) {
			fontFile = descriptor.getFontFile2();
		}

		if (descriptor.getFontFile() != null) {
			fontFile = descriptor.getFontFile();
		}

		if (descriptor.getFontFile3() != null) {
			fontFile = descriptor.getFontFile3();

			// A FontFile3 stream must carry a Subtype name from the accepted list, compared
			// case-insensitively; anything else fails here before any bytes are read.
			PDFObject subtype = fontFile.get("Subtype");
			if (!(subtype instanceof NameObject))
				throw new FontFileException("Unable to handle " + String.valueOf(subtype) + " fonts.");

			String subtypeName = ((NameObject) subtype).getName();
			if (!"Type1".equalsIgnoreCase(subtypeName) && !"MMType1".equalsIgnoreCase(subtypeName) && !"Type1C".equalsIgnoreCase(subtypeName)
					&& !"CIDFontType0C".equalsIgnoreCase(subtypeName) && !"OpenType".equalsIgnoreCase(subtypeName))
				throw new FontFileException("Unable to handle " + subtypeName + " fonts.");
		}

		if (fontFile == null) {
			throw new FontFileException("Missing font file.");
		}

		try {
			// Keyed by the stream's reference, so descriptors that share one font stream parse its
			// bytes only once.
			FontFileData fontFileData = (FontFileData) embeddedFontCache.get(fontFile.getReference());

			if (fontFileData == null) {
				fontFileData = new FontFileData(ByteBuffer.wrap(fontFile.getData()));
				embeddedFontCache.put(fontFile.getReference(), fontFileData);
			}

			return fontFileData;
		} catch (Throwable t) {
			DebugLog.log(t);
			throw new FontFileException("Error creating embedded font.");
		}
	}

	/**
	 * Generic font to use when otherwise unable to find and load a font.
	 */
	public static final Font getDefaultFont() {
		return defaultFont;
	}

	/**
	 * When substitution is disabled, the message becomes a PDFException. Otherwise it returns
	 * Helvetica at the requested size with StandardEncoding.
	 */
	public static Font createSubstituteFont(double fontSize, String message) throws PDFException {
		if (!PDFErrorHandling.isUseSubstituteFont())
			throw new PDFException(message);

		return StandardFonts.getFont("Helvetica", (float) fontSize, FontEncoding.forName("StandardEncoding"), null);
	}

	/**
	 * Builds one descendant Font per DescendantFonts entry and wraps them in a FontGroup. DW and W
	 * values carry over between iterations. A descendant without DW therefore inherits the
	 * previous one's default width, and one without W reuses the previous width table.
	 */
	private Font loadType0Font(Dictionary fontObject, float fontSize, CMapFont2 toUnicode) throws PDFException {
		String basefont = ((NameObject) fontObject.get(BASEFONT_KEY)).getName();

		ArrayObject descFonts = (ArrayObject) fontObject.get("DescendantFonts");
		int numFonts = descFonts.size();
		

		ArrayObject defHorizontalMetrics = null;
		ArrayObject[] defVerticalMetrics = new ArrayObject[numFonts];
		WidthTable widths = null;
		String[] names = new String[numFonts];

		// 1000 is the default width used until some descendant supplies DW.
		int defaultWidth = 1000;
		Font font;
		
		Font[] descendants = new Font[numFonts];
		for (int i = 0; i < numFonts; i++) {
			Dictionary cidFont = (Dictionary) descFonts.get(i);
			
			// Only the first descendant takes its BaseFont name; later ones get generated names
			// such as "descFont1".
			if (i == 0 && cidFont.get("BaseFont") != null) {
				names[i] = ((NameObject) cidFont.get("BaseFont")).getName();
			} else {
				names[i] = "descFont" + i;
			}
			
			if (cidFont.get("DW") != null) {
				// change default width
				defaultWidth = Hashes.toInt(cidFont.get("DW"));
			}

			if (cidFont.get("DW2") != null) {
				// default vertical metrics
				defVerticalMetrics[i] = (ArrayObject) cidFont.get("DW2");
			}

			// DW must be read before W, because buildCidWidths uses the current default width for
			// CIDs the array does not list.
			PDFObject curWidths = cidFont.get("W");
			if (curWidths != null && curWidths instanceof ArrayObject) {
				widths = buildCidWidths((ArrayObject) curWidths, defaultWidth);
			}

			if (cidFont.get("W2") != null) {
				defHorizontalMetrics = (ArrayObject) cidFont.get("W2");
			}

			// A single descendant without a FontDescriptor abandons the whole group rather than
			// skipping that entry.
			if (cidFont.get("FontDescriptor") == null)
				return createSubstituteFont(fontSize, "Missing FontDescriptor in Type0 font.");

			Dictionary descriptorDict = (Dictionary) cidFont.get("FontDescriptor");
			FontDescriptor descriptor = createFontDescriptor(descriptorDict);
			descendants[i] = loadCidFont(cidFont, descriptor, fontSize, names[i]);

			// A MissingWidth in the descriptor takes precedence over the DW value for this
			// descendant.
			if (descriptorDict.get(MISSING_WIDTH_KEY) != null) {
				descendants[i].setDefaultWidth(Hashes.toInt(descriptorDict.get(MISSING_WIDTH_KEY)));
			} else {
				descendants[i].setDefaultWidth(defaultWidth);
			}
			
			
			//set the text
			if (descendants[i] instanceof FontDataLoader) {
				
				// Only descendants that implement FontDataLoader receive the glyph map, encoding,
				// widths and vertical size below.
				FontDataLoader fontDataLoader = (FontDataLoader) descendants[i];
				StringBuffer text = null;
				
				/*
				 * Read the CidToGid map, if any
				 */
				NameObject subtype = (NameObject) cidFont.get("Subtype");
				// A missing Subtype is handled the same way as CIDFontType0.
				if (subtype == null || subtype.isName("CIDFontType0")) {
					/*
					 * There should never be a CIDToGIDMap for CIDFontType0,
					 * however just in case one is included, we honor it.
					 */
					text = readCidToGidMap(cidFont);
				} else if (subtype.isName("CIDFontType2")) {
					/*
					 * This is CIDFontType2. We need to reset the text if it
					 * already exists, so we pick up our mapping if needed.
					 */
					if (descriptor.getFontFile2() != null || descriptor.getFontFile() != null || descriptor.getFontFile3() != null) {
						// A CIDFontType2 with an embedded file uses its CIDToGIDMap. Without an
						// embedded file, the ToUnicode map is handed over instead and text stays
						// null.
						text = readCidToGidMap(cidFont);
					} else if (toUnicode != null) {
						fontDataLoader.setCMap(toUnicode);
					}
				}
				
				// text is null when there is no CIDToGIDMap stream or when the CIDFontType2 has no
				// embedded file.
				fontDataLoader.setText(text);
				
				/*
				 * Read the Encoding
				 */
				try {
					// A name such as a predefined CMap goes to loadName; anything else is cast to
					// a stream. A missing or wrongly typed Encoding therefore raises a runtime
					// exception, which the handler below turns into a substitute.
					PDFObject encodingObject = fontObject.get("Encoding");
					if (encodingObject instanceof NameObject) {
						String encoding = ((NameObject) encodingObject).getName();
						fontDataLoader.loadName(encoding);
					} else {
						StreamObject encodingStream = (StreamObject) encodingObject;
						fontDataLoader.loadStream(encodingStream.getStream());
					}
				} catch (PDFException e) {
					// PDFExceptions are rethrown unchanged so they are not swallowed by the
					// generic handler below.
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					return createSubstituteFont(fontSize, "Missing FontDescriptor in Type0 font.");
				}
				
				
				// Passes the CID width table, which may still be null if no descendant so far had
				// a W array.
				fontDataLoader.setWidths(0, 255, widths);
				
			
				// set vertical metrics
				if (defVerticalMetrics[i] != null) {
					// Only the first two entries of DW2 are passed on.
					fontDataLoader.setSize(Hashes.toInt(defVerticalMetrics[i].get(0)), Hashes.toInt(defVerticalMetrics[i].get(1)));
				}
			}
		}

		// The ToUnicode map is applied to the group as a whole, not to the individual descendants.
		font = new FontGroup(basefont, fontSize, descendants);
		
		if (toUnicode!=null)
			font.setEncoding(toUnicode);

		return font;
	}

	/**
	 * Embedded CID fonts are built straight from the font file. Otherwise CIDSystemInfo decides
	 * the path: Adobe/Identity looks up a font by name, other Adobe orderings use the CID font
	 * factory, and any other registry gets a substitute.
	 */
	private Font loadCidFont(Dictionary cidFont, FontDescriptor descriptor, float fontSize, String name) throws PDFException {
		Font descendant;

		if (descriptor.getFontFile2() != null || descriptor.getFontFile() != null || descriptor.getFontFile3() != null) {
			// the font file is embedded
			try {
				FontFileData fontData = loadEmbeddedFont(descriptor); 
				// A FontFileException from loading is converted to a substitute; with substitution
				// disabled, that conversion throws PDFException instead.
				descendant = new EmbeddedCidFont(fontData, fontSize, name, descriptor, null);
				descendant.setVertical(true);
			} catch (FontFileException e) {
				descendant = createSubstituteFont(fontSize, e.getMessage());
			}
		} else {
			Dictionary cidSystemInfo = (Dictionary) cidFont.get(CID_SYSTEM_INFO_KEY);

			if (cidSystemInfo == null) {
				descendant = createSubstituteFont(fontSize, "Unknown CID font.");
			} else {

				// Registry and Ordering are assumed to be present as string objects.
				String registry = ((StringObject) cidSystemInfo.get(REGISTRY_KEY)).getStringValue();
				String ordering = ((StringObject) cidSystemInfo.get(ORDERING_KEY)).getStringValue();

				if (Hashes.equalsValue(registry, ADOBE_VALUE) && Hashes.equalsValue(ordering, IDENTITY_VALUE)) {
					FontEncoding identityEncoding = FontEncoding.forName("identity");

					NameObject tmpSubtype = (NameObject) cidFont.get("Subtype");
					// The type-2 flag later selects raw mode or the type-2 setting, and is only
					// true when Subtype is exactly CIDFontType2.
					boolean isType2Font = tmpSubtype != null && tmpSubtype.isName("CIDFontType2");

					// The identity encoding is passed so that an installed or standard font found
					// by name can be reused as the CID font.
					Font possibleEmbedded = StandardFonts.getFont(name, fontSize, identityEncoding, descriptor);
					if (possibleEmbedded instanceof EmbeddedSimpleFont) {
						descendant = new EmbeddedCidFont(((EmbeddedSimpleFont) possibleEmbedded).getFontData(), fontSize, name, descriptor, identityEncoding);
						((EmbeddedCidFont) descendant).setType2(isType2Font);
						
					} else if (possibleEmbedded instanceof TypefaceFont2) {
						Typeface font = ((TypefaceFont2) possibleEmbedded).getTypeface();
						descendant = new EmbeddedFont(font, possibleEmbedded.getUnitsPerEm(), name, identityEncoding, descriptor);
						((EmbeddedFont) descendant).setRawMode(isType2Font);
					} else {
						descendant = createSubstituteFont(fontSize, "Unable to find font: " + name);
					}

				} else if (Hashes.equalsValue(registry, ADOBE_VALUE)) {

					// predefined CIDFont
					
					try {
						
						// The shared default font is passed along with registry and ordering; a
						// null result means the ordering is unknown and is turned into a
						// substitute.
						descendant = getCidFontLoader().loadCMap(defaultFont, registry, ordering, name, descriptor, fontSize);
						if (descendant == null) {
							descendant = createSubstituteFont(fontSize, "Unknown CID font: " + registry + "::" + ordering);
						}

					} catch (PDFException e) {
						descendant = createSubstituteFont(fontSize, e.getMessage());
					} catch (IOException e) {
						descendant = createSubstituteFont(fontSize, "Error loading font: " + e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						descendant = createSubstituteFont(fontSize, "Error creating font.");
					}
				} else {
					descendant = createSubstituteFont(fontSize, "Unknown CID font: " + registry + "::" + ordering);
				}

			}
		}

		
		return descendant;
	}

	/**
	 * Accepts only the short keys of fontNameMap. For example, "HeBo" yields Helvetica-Bold, but
	 * "Helvetica-Bold" itself returns null because it is not a key.
	 */
	public static Font getStandardFont(String name, float fontSize) {
		String tmp = fontNameMap.get(name);
		return tmp != null ? StandardFonts.getFont(tmp, fontSize, null, null) : null;
	}

	private FontEncoding resolveEncoding(String name, Dictionary fontObject, FontEncoding embeddedEncoding, FontFileData fontData) throws PDFException {
		// Precedence: without an Encoding entry, the embedded encoding is kept, except that
		// Wingdings variants switch to WindowsSymbol. A named Encoding replaces the embedded one.
		// A dictionary starts from a base encoding and applies Differences.
		FontEncoding encoding = embeddedEncoding;

		if (fontObject.get("Encoding") == null) {
			if (Hashes.equalsValue(name, "Wingdings") || Hashes.equalsValue(name, "Wingdings2") || Hashes.equalsValue(name, "Wingdings 2"))
				encoding = FontEncoding.forName("WindowsSymbol");
		} else {

			PDFObject encObj = fontObject.get("Encoding");
			if (encObj instanceof NameObject) {
				String encName = ((NameObject) encObj).getName();

				// Symbolic fonts override the named encoding only when the font file supplied no
				// encoding of its own.
				if (encoding == null) {
					if (Hashes.equalsValue(name, "Symbol")) {
						encName = "Symbol";
					} else if (Hashes.equalsValue(name, "ZapfDingbats") || Hashes.equalsValue(name, "MonotypeSorts")) {
						encName = "ZapfDingbats";
					} else if (Hashes.equalsValue(name, "Wingdings")) {
						encName = "Wingdings";
					}
				}

				encoding = FontEncoding.forName(encName);

			} else if (encObj instanceof Dictionary) {
				Dictionary dict = (Dictionary) encObj;

				if (encoding == null) {
					if (Hashes.equalsValue(name, "Symbol")) {
						encoding = FontEncoding.forName("Symbol");
					}
					else if (Hashes.equalsValue(name, "ZapfDingbats") || Hashes.equalsValue(name, "MonotypeSorts")) {
						encoding = FontEncoding.forName("ZapfDingbats");
					} else if (Hashes.equalsValue(name, "Wingdings")) {
						encoding = FontEncoding.forName("Wingdings");
					} else if (dict.get("BaseEncoding") != null) {
						encoding = FontEncoding.forName(((NameObject) dict.get("BaseEncoding")).getName());
					} else {
						encoding = FontEncoding.forName("StandardEncoding");
					}
				} else {
					// With an embedded encoding present, a BaseEncoding entry replaces it;
					// otherwise the embedded encoding stays as the base.
					if (dict.get("BaseEncoding") != null) {
						encoding = FontEncoding.forName(((NameObject) dict.get("BaseEncoding")).getName());
					}
				}
				
				if (dict.get("Differences") != null) {
					ArrayObject differences = (ArrayObject) dict.get("Differences");

					// clone base encoding and apply differences
					FontEncoding temp = encoding.clone();
					// The differences are written into the copy, so the base encoding object
					// itself is left unchanged.
					applyDifferences(temp, differences, fontData);
					encoding = temp;
				}
			} else {
				// Any other Encoding type, such as a stream, discards even the embedded encoding
				// and yields null.
				encoding = null;
			}
		}
		return encoding;
	}

	/**
	 * Parses a CID W array, which mixes two forms. For example, [1 [500 600] 10 12 250] gives CID
	 * 1 width 500 and CID 2 width 600 (curIndex moves 0→2). It then gives CIDs 10, 11 and 12 width
	 * 250 (curIndex moves 2→5), where the loop ends.
	 */
	private WidthTable buildCidWidths(ArrayObject curWidths, int defaultWidth) throws PDFException {
		WidthTable widths = new WidthTable(defaultWidth);

		int curIndex = 0;
		while (curIndex < curWidths.size()) {
			int cidFirstChar = Hashes.toInt(curWidths.get(curIndex));

			PDFObject widthObject1 = curWidths.get(curIndex + 1);

			// A null second element stops parsing and keeps the widths read so far.
			if (widthObject1 == null)
				break;
			else if (widthObject1 instanceof ArrayObject) {
				ArrayObject array = (ArrayObject) widthObject1;

				for (int i = 0; i < array.size(); i++) {
					widths.putWidth(cidFirstChar + i, Hashes.toInt(array.get(i)));
				}

				curIndex += 2;
			} else {
				int cidLastChar = Hashes.toInt(widthObject1);
				int w = Hashes.toInt(curWidths.get(curIndex + 2));

				while (cidFirstChar <= cidLastChar) {
					widths.putWidth(cidFirstChar, w);
					cidFirstChar++;
				}

				curIndex += 3;
			}

		}

		return widths;
	}

	/**
	 * A stream is parsed directly, while a name is looked up as a bundled CMap resource under
	 * /assets/cmaps/. Any failure is printed and null is returned, so a bad ToUnicode never
	 * prevents the font from loading.
	 */
	private CMapFont2 loadToUnicode(Dictionary pfont) {
		try {
			PDFObject stream = pfont.get("ToUnicode");

			if (stream != null) {
				if (stream instanceof StreamObject)
					return new CMapFont2((StreamObject) stream);
				else if (stream instanceof NameObject) {
					InputStream in = getClass().getResourceAsStream("/assets/cmaps/"+((NameObject)stream).getName());
					if (in!=null)
						return new CMapFont2(in);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same lookup as getStandardFont, but it returns the full name instead of a font.
	 */
	public static String lookupStandardName(String name) {
		return fontNameMap.get(name);
	}

	private void applyFontMetrics(Font font, Dictionary fontDict, FontDescriptor descriptor) throws PDFException {
		// Both FirstChar and LastChar default to 0 when absent.
		int firstChar = RectConverter.getIntOrDefault(fontDict.get(FIRST_CHAR_KEY), 0);
		int lastChar = RectConverter.getIntOrDefault(fontDict.get(LAST_CHAR_KEY), 0);
		ArrayObject widths = (ArrayObject) fontDict.get(WIDTHS_KEY);
		float[] w = null;

		// w stays null when Widths is absent or empty.
		if (widths != null && widths.size() > 0) {
			w = new float[widths.size()];
			for (int i = 0; i < widths.size(); i++) {
				w[i] = (float) widths.get(i).toDouble();
			}
		}
		font.setWidths(firstChar, lastChar, w);

		// -1 from getMissingWidth is treated as "no MissingWidth given"; a null descriptor, as in
		// Type 3 fonts, skips this step.
		if (descriptor != null && descriptor.getMissingWidth() != -1)
			font.setDefaultWidth(descriptor.getMissingWidth());
	}

	/**
	 * An integer in the array sets the current code, and each following name is assigned to that
	 * code before the code increments. For example, [32 /space /exclam 65 /A] maps 32, 33 and 65.
	 */
	private void applyDifferences(FontEncoding encoding, ArrayObject differences, FontFileData fontData) throws PDFException {
		if (differences.size() == 0)
			return;

		// The first element is assumed to be an integer.
		int charCode = Hashes.toInt(differences.get(0));

		for (int i = 1; i < differences.size(); i++) {
			PDFObject obj = differences.get(i);
			if (obj instanceof IntegerNumber) {
				charCode = Hashes.toInt(obj);
			} else {
				String value = ((NameObject) obj).getName();

				// lookup glyph
				Integer code = GlyphList.lookup(value);

				int indx = -1;
				if (code == null) {
					// could not map name into unicode
					// may be from font
					if (fontData != null) {
						try {
							indx = fontData.getGlyphIndex(value);
						} catch (IOException e) {
						}
					}
				} else
					indx = code.intValue();

				// If neither lookup succeeds, indx stays -1, and the char cast stores 0xFFFF.
				encoding.setCharMapping(charCode, (char) indx, value);

				charCode++;
			}
		}

		// Reached only when the array is non-empty, so the "-Delta" suffix marks encodings
		// actually modified here.
		encoding.setName(encoding.getName() + "-Delta");
	}

	/**
	 * Follows the same substitution policy as createSubstituteFont, but returns the default font's
	 * raw data for callers that need a FontFileData.
	 */
	static FontFileData getEmbeddedSubstitute(String message) throws PDFException {
		if (!PDFErrorHandling.isUseSubstituteFont())
			throw new PDFException(message);
		
		return ((EmbeddedSimpleFont)defaultFont).getFontData();
	}

	private Font loadFont(Dictionary fontObject, float fontSize, LayerContext layer, ResourceContext resource) throws PDFException {
		
		// ToUnicode is read before branching so that Type 3, Type 0 and simple fonts can all
		// attach it.
		CMapFont2 cmap = loadToUnicode(fontObject);
		
		Font ret = null;

		if (fontObject.get("Subtype").isName(TYPE3_VALUE)) {
			ret = loadType3Font(fontObject, fontSize, layer, resource);
			ret.setEncoding(cmap);
			
		} else if (fontObject.get("Subtype").isName(TYPE0_VALUE)) {
			ret = loadType0Font(fontObject, fontSize, cmap);
		} else if (fontObject.get("Subtype").isName(CID_FONT_TYPE0_VALUE) || fontObject.get("Subtype").isName(CID_FONT_TYPE2_VALUE)) {
			// A CIDFont dictionary used directly as a page font is not handled; it only works as a
			// descendant of a Type 0 font.
			ret = createSubstituteFont(fontSize, fontObject.get("Subtype") + " fonts not supported.");
		} else {

			PDFObject basefont = fontObject.get(BASEFONT_KEY);

			if (basefont == null)
				ret = createSubstituteFont(fontSize, "Missing base font name.");
			else {

				String name = basefont.getName();
				FontDescriptor descriptor = createFontDescriptor((Dictionary) fontObject.get(FONT_DESCRIPTOR_KEY));

				// The embedded path requires both a descriptor and at least one font file stream;
				// otherwise the font is looked up by name among standard fonts.
				if (descriptor != null
						&& (descriptor.getFontFile2() != null || descriptor.getFontFile() != null || descriptor.getFontFile3() != null)) {
					// the font file is embedded
					FontFileData fontData;
					try {
						fontData = loadEmbeddedFont(descriptor);
						// The font file's own encoding and glyph names are passed so that
						// resolveEncoding and applyDifferences can fall back to them.
						FontEncoding encoding = resolveEncoding(name, fontObject, fontData.getEncoding(), fontData);
	
						ret = new EmbeddedSimpleFont(fontData, fontSize, name, encoding, descriptor);
						ret.setVertical(true);
					} catch (FontFileException e) {
						ret = createSubstituteFont(fontSize, e.getMessage());
					}

				} else {
					FontEncoding encoding = resolveEncoding(name, fontObject, null, null);
					
					ret = StandardFonts.getFont(name, fontSize, encoding, descriptor);
				}


				// The cmap may be null when there is no usable ToUnicode.
				ret.setEncoding(cmap);
				applyFontMetrics(ret, fontObject, descriptor);
			}
		}

		

		return ret;
	}

	private CidFontFactory getCidFontLoader() {
		// One factory is created per loader and kept for later CID fonts.
		if (cidFontLoader == null) {
			cidFontLoader = new CidFontFactory();
		}

		return cidFontLoader;
	}

	/**
	 * Reads the CIDToGIDMap stream, if it exists, into a buffer of glyph
	 * indices indexed by CID.
	 * 
	 * @param pfont
	 *            {@link Dictionary} of font
	 */
	private StringBuffer readCidToGidMap(Dictionary pfont) throws PDFException {
		// Get the CIDToGIDMap object.
		PDFObject gidMapObj = pfont.get("CIDToGIDMap");

		// An absent map or a non-stream value, such as a name, returns null, and callers pass that
		// null on to setText.
		if (gidMapObj == null || !(gidMapObj instanceof StreamObject)) {
			// The object is not found or not a stream, so stop.
			return null;
		}

		StreamObject gidMapStr = (StreamObject) gidMapObj;

		StringBuffer cidToGidMap = new StringBuffer();

		byte[] gmData = gidMapStr.getData();

		/*
		 * Each two-byte big-endian entry is the glyph index for the CID at
		 * that position.
		 */
		for (int i = 0; i + 1 < gmData.length; i += 2) {
			// Two bytes form one big-endian glyph index per CID. For example, bytes 00 05 01 02
			// give glyph 5 for CID 0 and glyph 0x0102 for CID 1. A trailing odd byte is ignored.
			char gi = (char) (((gmData[i] & 0xff) << 8) | (gmData[i + 1] & 0xff));

			cidToGidMap.append(gi);
		}

		return cidToGidMap;
	}

	private Font loadType3Font(Dictionary fontObject, float fontSize, LayerContext layer, ResourceContext resource) throws PDFException {
		// Unnamed Type 3 fonts get sequential names Type3-1, Type3-2 and so on. The counter
		// advances only when no name entry exists, so a named font does not use up a number.
		String name = "Type3-" + type3Counter;

		if (fontObject.get("name") != null) {
			name = ((NameObject) fontObject.get("name")).getName();
		} else {
			type3Counter++;
		}

		FontEncoding encoding = resolveEncoding(name, fontObject, null, null);
		Font font = new Type3Font(fontObject, name, encoding, fontSize, layer, resource);
		font.setVertical(true);

		// A null descriptor is passed because this path reads no descriptor, so only FirstChar,
		// LastChar and Widths apply.
		applyFontMetrics(font, fontObject, null);

		return font;
	}

	private FontDescriptor createFontDescriptor(Dictionary descriptorDict) throws PDFException {
		return descriptorDict != null ? new FontDescriptor(descriptorDict) : null;
	}

	public Font getFont(Dictionary fontObject, float fontSize, LayerContext layer, ResourceContext resource) throws PDFException {
		ReferenceObject ref = fontObject.getReference();

		Font font;

		
		if (ref!=null) {
			// The size-qualified key is tried first, for example the reference text followed by
			// ":12.0" for size 12.
			font = (Font) fontCache.get(ref.toString()+":"+fontSize);
			
			if (font!=null)
				return font;
			
			font = (Font) fontCache.get(ref);
			if (font != null) {
				// A font cached under the bare reference is reused when its units-per-em equals
				// the requested size. Otherwise a derived copy is made and stored under the
				// size-qualified key.
				if (font.getUnitsPerEm() != fontSize) {
					font = font.deriveFont(fontSize);
					fontCache.put(ref.toString()+":"+fontSize, font);
				}
				return font;
			}
		}
		
		// Fonts without an object reference are never cached and are loaded again on every call.
		font = loadFont(fontObject, fontSize, layer, resource);

		if (ref != null) {
			// A fresh load fills both keys, so the first requested size also becomes the base for
			// later derived sizes.
			fontCache.put(ref, font);
			fontCache.put(ref.toString()+":"+fontSize, font);
		}

		return font;
	}

}
