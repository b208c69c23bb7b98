/*
 * Tests the viewer's font layer under Robolectric: standard fonts with width arrays, encodings
 * with Differences, ToUnicode and CID CMaps, and embedded TrueType, CID, Type 3, Type 1 and CFF
 * programs. Most tests draw text onto a small transparent bitmap and sum the inked pixels per
 * column, so they can check where glyphs land without comparing images. The ring tests instead
 * build a one-page document, pass it through save and reopen twice, render the page and probe five
 * pixels. No state is shared between tests; each one builds its own fonts and documents.
 */
package com.solvalio.android.pdfViewer.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.fontfile.FontFileData;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FontsTest {
	/**
	 * Draws the codes from x 10 on the baseline y 40 of a 200 by 60 bitmap; returns the inked
	 * pixels per column.
	 */
	private static int[] draw(Font font, char[] codes) {
		// A new ARGB_8888 bitmap starts fully transparent, so every pixel that is not 0 afterwards
		// was touched by the font.
		Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The origin moves to x 10 and y 40, which leaves 20 pixels below the baseline for
		// descenders.
		canvas.translate(10, 40);
		// PDF text space points up; the fonts flip it back.
		canvas.scale(1, -1);
		font.drawText(codes, canvas, new TextPaintState(true));
		// Each column can count at most 60 inked pixels, one for each row of the bitmap.
		int[] columns = new int[200];
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 60; y++)
				if (bitmap.getPixel(x, y) != 0)
					columns[x]++;
		return columns;
	}

	/**
	 * Sums the columns from the index from up to the index to, excluding to; when from equals to
	 * the sum is 0.
	 */
	private static int ink(int[] columns, int from, int to) {
		int sum = 0;
		for (int x = from; x < to; x++)
			sum += columns[x];
		return sum;
	}

	/**
	 * Saves to memory and parses the bytes back, so objects added in memory must survive
	 * serialization before the test reads them.
	 */
	private static PDFDocument reopen(PDFDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveCopy(out);
		return new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	private static FontFileData trueType() throws Exception {
		// A TrueType font that Robolectric's native graphics ships.
		return new FontFileData(ByteBuffer.wrap(FontsTest.class.getResourceAsStream("/fonts/Arvo-Regular.ttf").readAllBytes()));
	}

	/**
	 * Wraps the body in the CMap preamble and end operators; ISO-8859-1 turns each char into one
	 * byte, so the hex strings in the body reach the parser unchanged.
	 */
	private static CMapFont2 toUnicode(String body) throws Exception {
		return new CMapFont2(new ByteArrayInputStream(("/CIDInit /ProcSet findresource begin begincmap " + body + " endcmap end")
				.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void drawsAStandardFontWithTheWidthsOfItsMetrics() throws Exception {
		Font helvetica = StandardFonts.getFont("Helvetica", 20, FontEncoding.forName("WinAnsiEncoding"), null);
		// Widths as a font dictionary gives them for 'H' (72) to 'o' (111).
		FontMetrics metrics = Standard14Fonts.getAFM("Helvetica");
		// Codes 72 to 111 inclusive give 111 - 72 + 1 = 40 slots; the width for code c goes into
		// slot c - 72.
		float[] widths = new float[40];
		for (int code = 72; code <= 111; code++)
			widths[code - 72] = metrics.getCharacterWidth(org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding.INSTANCE.getName(code));
		helvetica.setWidths(72, 111, widths);

		// The 1 by 1 canvas exists only so that drawText returns the advance width; what lands on
		// it is never checked.
		float width = helvetica.drawText("Hello".toCharArray(), new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), new TextPaintState(true));
		// For H, e, l, l, o the widths are 722 + 556 + 222 + 222 + 556 = 2278; at size 20 that
		// gives 2278 × 20 / 1000 = 45.56.
		assertEquals((722 + 556 + 222 + 222 + 556) * 20 / 1000f, width, 0.01);
		int[] columns = draw(helvetica, "Hello".toCharArray());
		// With a width of 45.56, the ink is summed over columns 10 to 55 and must exceed 200
		// pixels.
		assertTrue(ink(columns, 10, 10 + (int) width + 1) > 200);
		// Columns 9 and 10 + 45 + 1 = 56 are left unchecked as slack for antialiased edges;
		// outside them nothing may be inked.
		assertEquals(0, ink(columns, 0, 9) + ink(columns, 12 + (int) width, 200));
		// A font at another size keeps the widths.
		assertEquals(2 * width, helvetica.deriveFont(40).drawText("Hello".toCharArray(), new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
				new TextPaintState(true)), 0.01);
	}

	@Test
	public void mapsDifferencesThroughGlyphNames() {
		FontEncoding winAnsi = FontEncoding.forName("WinAnsiEncoding");
		// The clone takes the Differences, so winAnsi itself must keep its standard mapping for
		// the checks below.
		FontEncoding differences = winAnsi.clone();
		String[] glyphs = { "Euro", "uni0416", "a1" };
		for (int code = 1; code <= glyphs.length; code++)
			differences.setCharMapping(code, (char) GlyphList.lookup(glyphs[code - 1]).intValue(), glyphs[code - 1]);
		differences.setName(differences.getName() + "-Delta");

		// Codes 1 to 3 come out as the Euro sign, U+0416 and U+2701, while 65 has no difference
		// and falls through to the WinAnsi A.
		assertEquals("\u20ac\u0416\u2701A", new String(differences.mapChars(new char[] { 1, 2, 3, 65 })));
		assertEquals("A\u20ac", new String(winAnsi.mapChars(new char[] { 65, 128 })));
		assertEquals("WinAnsiEncoding-Delta", differences.getName());
		// Encoding goes the other way through the same table, so the Euro sign becomes code 1 in
		// the clone and stays 128 in winAnsi.
		assertEquals(1, differences.encode("\u20ac", false)[0]);
		assertEquals((byte) 128, winAnsi.encode("\u20ac", false)[0]);
		// The identity encoding writes each char as two big-endian bytes: H is 0x0048, giving 0
		// and 72, and U+0416 gives 0x04 and 0x16, that is 4 and 22.
		assertArrayEquals(new byte[] { 0, 72, 4, 22 }, FontEncoding.forName("identity").encode("H\u0416", false));
		assertEquals("\u03b1", new String(FontEncoding.forName("Symbol").mapChars(new char[] { 'a' })));
	}

	@Test
	public void mapsCodesToTextThroughAToUnicodeCMap() throws Exception {
		// bfchar maps the one-byte code 01 to H and the two-byte code 0002 to two UTF-16 units (f,
		// i); the first bfrange counts up from 0061, and the array form gives one string per code.
		CMapFont2 cmap = toUnicode("2 beginbfchar <01> <0048> <0002> <00660069> endbfchar "
				+ "2 beginbfrange <0010> <0012> <0061> <0020> <0021> [<0058> <0059>] endbfrange");
		// Codes 0x10 to 0x12 follow the range from 0x0061, so they give a, b and c.
		assertEquals("Hfiabc", cmap.decodeChars(new char[] { 1, 2, 0x10, 0x11, 0x12 }));
		// The code '?' (0x3F) lies in no range, and the expected text shows it coming back as '?'.
		assertEquals("XY?", cmap.decodeChars(new char[] { 0x20, 0x21, '?' }));
		// The reverse lookup finds b at 0x10 + 1 = 0x11, the second code of the range.
		assertEquals(0x11, cmap.getCharCodes('b', false)[0]);
	}

	@Test
	public void drawsAnEmbeddedTrueTypeFont() throws Exception {
		FontFileData data = trueType();
		Font font = new EmbeddedSimpleFont(data, 20, "Arvo", FontEncoding.forName("WinAnsiEncoding"), null);
		assertTrue(ink(draw(font, "Hello".toCharArray()), 10, 80) > 200);
		// In a TrueType font, glyph index 0 is .notdef, so a positive index means that H was
		// really found through the font's cmap.
		assertTrue(data.getGlyphIndex("H") > 0);
	}

	@Test
	public void drawsACidFontThroughIdentityH() throws Exception {
		EmbeddedCidFont font = new EmbeddedCidFont(trueType(), 20, "Arvo", null, FontEncoding.forName("identity"));
		font.loadName("Identity-H");
		font.setType2(true);
		// The range starts at 0x0048, so CID 1 decodes as H and CID 2 as I.
		font.setCMap(toUnicode("1 beginbfrange <0001> <0002> <0048> endbfrange"));
		// With Identity-H the chars are read in pairs, so 0, 1 and 0, 2 are the two-byte codes 1
		// and 2.
		int[] columns = draw(font, new char[] { 0, 1, 0, 2 });
		assertTrue(ink(columns, 10, 60) > 100);
		assertEquals(0, font.getFlags());
	}

	@Test
	public void readsCodesOfTheLengthTheirCodespaceGives() throws Exception {
		// The two codespace ranges make codes 00 to 80 one byte long and codes 8140 to 9FFC two
		// bytes long; the cidrange starts at CID 100, and the one-byte code 41 maps to CID 7.
		CMapFont cmap = new CMapFont(new ByteArrayInputStream(("2 begincodespacerange <00> <80> <8140> <9FFC> endcodespacerange "
				+ "1 begincidrange <8140> <8150> 100 endcidrange 1 begincidchar <41> 7 endcidchar").getBytes(StandardCharsets.ISO_8859_1)));
		StringBuffer cids = new StringBuffer();
		char[] codes = { 0x41, 0x81, 0x42 };
		// 0x41 lies in the one-byte range, so one char is used and CID 7 is appended.
		assertEquals(1, cmap.appendMapped(cids, codes, 0));
		// 0x81 only begins a two-byte code; joined with 0x42 it gives 0x8142, which is 100 +
		// (0x8142 - 0x8140) = 102, and two chars are used.
		assertEquals(2, cmap.appendMapped(cids, codes, 1));
		assertArrayEquals(new char[] { 7, 102 }, cids.toString().toCharArray());
		// Without a codespace range, codes take two bytes.
		assertEquals(2, new CMapFont(new ByteArrayInputStream("1 begincidchar <0041> 7 endcidchar".getBytes(StandardCharsets.ISO_8859_1)))
				.appendMapped(cids, codes, 0));

		// A CID font with a UCS2 CMap, as CidFontFactory makes it, measures codes of two bytes.
		TypefaceFont cjk = new TypefaceFont(Typeface.DEFAULT, 20, "CJK", null, null);
		cjk.loadName("Identity-H");
		// The range maps codes 0000 to 00FF onto themselves, so the char pairs 0, H and 0, i
		// measure as H and i.
		cjk.setEncoding(toUnicode("1 beginbfrange <0000> <00FF> <0000> endbfrange"));
		assertTrue(cjk.measureText(new char[] { 0, 'H', 0, 'i' }, new TextPaintState(true)) > 0);
	}

	@Test
	public void measuresAType3RunToTheHeightOfItsBox() throws Exception {
		Dictionary font = new Dictionary(), procs = new Dictionary(), encoding = new Dictionary();
		ArrayObject differences = new ArrayObject();
		differences.add(new IntegerNumber(97));
		differences.add(new NameObject("a"));
		encoding.set("Differences", differences);
		StreamObject glyph = new StreamObject(new Dictionary());
		// d1 gives an advance of 600 and a box from -200 to 700; the fill covers 0, -200 to 600,
		// 700, which is 900 units high.
		glyph.setStreamData("600 0 0 -200 600 700 d1 0 -200 600 900 re f".getBytes(StandardCharsets.ISO_8859_1));
		procs.set("a", glyph);
		// A FontMatrix of 0.001 scales glyph space to text space, so 900 units become 0.9; the
		// expected height below does not include the size 20.
		font.set("FontMatrix", numbers(0.001f, 0, 0, 0.001f, 0, 0));
		font.set("FontBBox", numbers(0, -200, 600, 700));
		font.set("CharProcs", procs);
		font.set("Encoding", encoding);
		RectF box = new Type3Font(font, "T3", null, 20, null, null).layoutText(new char[] { 97 }, new TextPaintState(true)).getBounds();
		// From 200 below the baseline to 700 above it, in thousandths of the font size.
		assertEquals(0.9f, box.height(), 0.001f);
	}

	/**
	 * Every value becomes a RealNumber, integers included.
	 */
	private static ArrayObject numbers(float... values) {
		ArrayObject array = new ArrayObject();
		for (float value : values)
			array.add(new RealNumber(value));
		return array;
	}

	/**
	 * Code 65 in 200 points at 100, 100 of a 400 by 400 page, in a symbolic font whose embedded
	 * program (under /embedded/) has a square ring there: its own encoding puts the glyph "ring" at
	 * 65 in the Type 1 and CFF programs, the TrueType one maps 0xF041 to it in its only cmap,
	 * (3,0). A substitute draws an A instead. True when the ring's four sides are inked and its
	 * hole is not.
	 */
	private static boolean drawsTheRing(String subtype, String fileKey, String program, String fileSubtype) throws Exception {
		// The page is 400 by 400, matching the 400 by 400 bitmap it is rendered to below.
		PDFDocument blank = new PDFDocument();
		blank.appendNewPage(400, 400);
		// Read back, the page has resources (those of the evaluation stamp) for the font to join.
		PDFDocument doc = reopen(blank);
		Dictionary page = doc.getPage(0).getPageDict();
		StreamObject file = new StreamObject(new Dictionary());
		file.setStreamData(FontsTest.class.getResourceAsStream("/embedded/" + program).readAllBytes());
		// The CFF case needs Subtype Type1C on the stream; the other cases set no subtype.
		if (fileSubtype != null)
			file.set("Subtype", new NameObject(fileSubtype));
		Dictionary descriptor = new Dictionary(), font = new Dictionary();
		descriptor.set("Type", new NameObject("FontDescriptor"));
		descriptor.set("FontName", new NameObject("Ring"));
		// Flags 4 sets the symbolic bit of the font descriptor flags, so the font's own encoding
		// applies rather than a standard one.
		descriptor.set("Flags", new IntegerNumber(4));
		descriptor.set(fileKey, doc.getObjectStore().addObject(file));
		font.set("Type", new NameObject("Font"));
		font.set("Subtype", new NameObject(subtype));
		font.set("BaseFont", new NameObject("Ring"));
		font.set("FontDescriptor", descriptor);
		((Dictionary) ((Dictionary) page.get("Resources")).get("Font")).set("Ring", font);
		StreamObject content = new StreamObject(new Dictionary());
		// Shows code 65 at size 200 from 100, 100, so the glyph covers about 200 pixels of the
		// page.
		content.setStreamData("BT /Ring 200 Tf 100 100 Td (A) Tj ET".getBytes(StandardCharsets.ISO_8859_1));
		page.set("Contents", doc.getObjectStore().addObject(content));
		// Reopening a second time makes the renderer read the font, descriptor and program from
		// the saved bytes instead of the objects built in memory.
		Bitmap bitmap = reopen(doc).getPage(0).getBitmap(400, 400, false);
		boolean sides = true;
		// The four points lie on the left, right, top and bottom sides of the ring; a red channel
		// below 80 counts as ink, above 150 as paper.
		for (int[] side : new int[][] { { 130, 220 }, { 270, 220 }, { 200, 150 }, { 200, 290 } })
			sides &= Color.red(bitmap.getPixel(side[0], side[1])) < 80;
		return sides && Color.red(bitmap.getPixel(200, 220)) > 150;
	}

	@Test
	public void drawsAnEmbeddedType1Program() throws Exception {
		assertTrue(drawsTheRing("Type1", "FontFile", "ring.pfa", null));
	}

	@Test
	public void drawsAnEmbeddedCffProgram() throws Exception {
		// The CFF program goes under FontFile3 with Subtype Type1C; only the descriptor key and
		// that subtype differ from the Type 1 case.
		assertTrue(drawsTheRing("Type1", "FontFile3", "ring.cff", "Type1C"));
	}

	@Test
	public void drawsASymbolicTrueTypeProgramThroughItsSymbolCmap() throws Exception {
		// The only cmap is (3,0), which maps 0xF041, so code 65 has to be looked up as 0xF000 +
		// 0x41 to reach the ring.
		assertTrue(drawsTheRing("TrueType", "FontFile2", "ring.ttf", null));
	}
}
