/*
 * Robolectric tests that run PDF content streams, written as text, through CanvasRenderer into a
 * 200 by 200 bitmap and through TextExtractor into text runs, then check pixels, bounds and
 * strings. Each test first registers fonts, colour spaces, images or layers in the shared
 * resources dictionary and layer manager, which must happen before render or extract builds its
 * contexts. Both paths flip y, so content at PDF y lands on bitmap row 200 minus y. Pixels that
 * nothing painted stay 0, fully transparent.
 */
package com.solvalio.android.pdf.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.document.LayerManager;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/**
	 * JUnit makes a new instance for each test, so entries in this dictionary never carry over
	 * between tests.
	 */
	private final Dictionary resources = new Dictionary();
	private LayerManager layers = new LayerManager();

	private static ContentStream content(String text) {
		// ISO-8859-1 turns each char into exactly one byte for the parser.
		return new ContentStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/**
	 * A number, name or array in PDF syntax.
	 */
	private static PDFObject parse(String syntax) throws Exception {
		ContentStream stream = content(syntax);
		return build(stream, ObjectParser.read(stream));
	}

	/**
	 * Tokens other than [ are returned as read. For [ the reader keeps going until the matching ],
	 * recursing so a nested array becomes a nested ArrayObject; for example, [0 [1 2]] gives an
	 * array whose second item is an array.
	 */
	private static PDFObject build(ContentStream stream, PDFObject token) throws Exception {
		if (!token.isKeyword("["))
			return token;
		ArrayObject array = new ArrayObject();
		for (PDFObject item = ObjectParser.read(stream); !item.isKeyword("]"); item = ObjectParser.read(stream))
			array.add(build(stream, item));
		return array;
	}

	private void resource(String category, String name, PDFObject value) throws Exception {
		// Category dictionaries such as Font or XObject are made on first use. Setting a name
		// again replaces its value, as happens to CS1 in the colour test.
		Dictionary names = (Dictionary) resources.get(category);
		if (names == null)
			resources.set(category, names = new Dictionary());
		names.set(name, value);
	}

	/**
	 * Draws the content on a 200 by 200 page, with y up as paintPage flips it.
	 */
	private Bitmap render(String text) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Translating and then scaling maps PDF y to bitmap row 200 - y; for example, a rectangle
		// from y 10 to 40 lands on rows 160 to 190.
		canvas.translate(0, 200);
		canvas.scale(1, -1);
		new CanvasRenderer(new ResourceContext(null, resources), new LayerContext(layers), canvas).process(content(text));
		return bitmap;
	}

	private Vector<TextRun> extract(String text) throws Exception {
		Matrix flip = new Matrix();
		// The row-major values give x' = x and y' = 200 - y, the same flip as render, so text
		// bounds come out in bitmap rows.
		flip.setValues(new float[] { 1, 0, 0, 0, -1, 200, 0, 0, 1 });
		TextExtractor extractor = new TextExtractor(new ResourceContext(null, resources), new LayerContext(layers), flip);
		extractor.process(content(text));
		return extractor.getTextItems();
	}

	private static Dictionary dict(Object... entries) {
		Dictionary dict = new Dictionary();
		// Arguments come in key, value pairs: an Integer becomes an IntegerNumber, a String
		// becomes a name, and anything else must already be a PDFObject. String values therefore
		// need an explicit StringObject, and an odd count runs past the array.
		for (int i = 0; i < entries.length; i += 2)
			dict.set((String) entries[i], entries[i + 1] instanceof Integer ? new IntegerNumber((Integer) entries[i + 1])
					: entries[i + 1] instanceof String ? new NameObject((String) entries[i + 1]) : (PDFObject) entries[i + 1]);
		return dict;
	}

	private void helvetica() throws Exception {
		resource("Font", "F1", dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica", "Encoding", "WinAnsiEncoding"));
	}

	/**
	 * Counts pixels that are neither transparent nor white, including the left and top edges and
	 * excluding the right and bottom.
	 */
	private static int inked(Bitmap bitmap, int left, int top, int right, int bottom) {
		int count = 0;
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (Color.alpha(bitmap.getPixel(x, y)) != 0 && bitmap.getPixel(x, y) != Color.WHITE)
					count++;
		return count;
	}

	@Test
	public void drawsPathsWhereTheyBelongAndClips() throws Exception {
		Bitmap page = render("1 0 0 rg 10 10 50 30 re f 0 0 1 RG 4 w 100 150 m 180 150 l S "
				+ "q 150 0 50 50 re W n 0 g 0 0 200 200 re f Q 0 1 0 rg 190 190 5 5 re f");
		// The red fill over 10..60 by 10..40 covers bitmap (35,175), and the blue 4-wide stroke at
		// y 150 is row 50. (35,150) is at y 50, above the red box, so it stays empty.
		assertEquals(Color.RED, page.getPixel(35, 175));
		assertEquals(Color.BLUE, page.getPixel(140, 50));
		assertEquals(0, page.getPixel(35, 150));
		// The black page fill only reaches the clip 150..200 by 0..50. The green square at
		// 190..195 lies outside that clip, so it shows only because Q restored the earlier clip.
		assertEquals(Color.BLACK, page.getPixel(175, 175));
		assertEquals(0, page.getPixel(100, 100));
		assertEquals(Color.GREEN, page.getPixel(192, 8));
	}

	@Test
	public void fillsInCmykIndexedAndSeparationColours() throws Exception {
		resource("ColorSpace", "CS0", parse("[/Indexed /DeviceRGB 1 <00ff00 0000ff>]"));
		resource("ColorSpace", "CS1", new ArrayObject());
		ArrayObject separation = (ArrayObject) parse("[/Separation /Spot /DeviceRGB]");
		separation.add(dict("FunctionType", 2, "Domain", parse("[0 1]"), "C0", parse("[1 1 1]"), "C1", parse("[1 0 0]"), "N", 1));
		resource("ColorSpace", "CS1", separation);
		resource("Shading", "Sh0", dict("ShadingType", 2, "ColorSpace", "DeviceRGB", "Coords", parse("[0 0 200 0]"),
				"Function", dict("FunctionType", 2, "Domain", parse("[0 1]"), "C0", parse("[1 0 0]"), "C1", parse("[0 0 1]"), "N", 1)));
		Bitmap page = render("0 1 1 0 k 0 0 50 50 re f /CS0 cs 1 sc 50 0 50 50 re f /CS1 cs 1 scn 100 0 50 50 re f "
				+ "q 0 100 200 100 re W n /Sh0 sh Q");
		// 0 1 1 0 k is full magenta and yellow, which is expected as pure red. Index 1 of the
		// lookup <00ff00 0000ff> is the second triple, blue. The separation's type 2 function runs
		// from C0 white at tint 0 to C1 red at tint 1, so tint 1 gives red.
		assertEquals(Color.RED, page.getPixel(25, 175));
		assertEquals(Color.BLUE, page.getPixel(75, 175));
		assertEquals(Color.RED, page.getPixel(125, 175));
		// An axial shading runs from red on the left to blue on the right, inside the clip.
		assertTrue(Color.red(page.getPixel(5, 50)) > 240 && Color.blue(page.getPixel(195, 50)) > 240);
		// (100,120) is at y 80, above the 50-high fills and below the shading clip at y 100, so
		// nothing paints it.
		assertEquals(0, page.getPixel(100, 120));
	}

	@Test
	public void drawsImagesAndForms() throws Exception {
		StreamObject rgb = new StreamObject(dict("Subtype", "Image", "Width", 2, "Height", 1, "ColorSpace", "DeviceRGB", "BitsPerComponent", 8,
				"Filter", "FlateDecode"));
		rgb.setStreamData(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The encoded output goes to a buffer the test never reads; the image still renders from
		// the same stream object, whose decoding must give red then blue.
		rgb.write(new com.solvalio.android.pdf.io.CountingOutput(out), null, 1, 0);
		resource("XObject", "Im1", rgb);
		Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		green.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		resource("XObject", "Im2", new StreamObject(dict("Subtype", "Image", "Width", 8, "Height", 8, "ColorSpace", "DeviceRGB",
				"BitsPerComponent", 8, "Filter", "DCTDecode"), jpeg.toByteArray()));
		StreamObject form = new StreamObject(dict("Subtype", "Form", "BBox", parse("[0 0 10 10]"), "Matrix", parse("[1 0 0 1 150 150]")),
				"0 0 1 rg 0 0 40 40 re f".getBytes(StandardCharsets.ISO_8859_1));
		resource("XObject", "Fm1", form);

		// The first matrix stretches the 2 by 1 image over 0..100 by 0..50, so x 0..50 is red and
		// 50..100 is blue. The JPEG fills 0..40 by 100..140. The form is drawn after Q with only
		// its own Matrix, a move to 150,150.
		Bitmap page = render("q 100 0 0 50 0 0 cm /Im1 Do Q q 40 0 0 40 0 100 cm /Im2 Do Q /Fm1 Do");
		assertEquals(Color.RED, page.getPixel(25, 175));
		assertEquals(Color.BLUE, page.getPixel(75, 175));
		// JPEG compression shifts colours slightly, so only rough channel bounds are checked.
		int jpegPixel = page.getPixel(20, 80);
		assertTrue(Color.green(jpegPixel) > 200 && Color.red(jpegPixel) < 60);
		// The form fills a 40-unit square, but its 10-unit BBox limits it to 150..160. So
		// (155,45), at y 155, is blue, and (165,35), at y 165, is empty.
		assertEquals(Color.BLUE, page.getPixel(155, 45));
		assertEquals(0, page.getPixel(165, 35));
	}

	@Test
	public void drawsAndExtractsText() throws Exception {
		helvetica();
		String text = "BT /F1 24 Tf 20 100 Td (Hello World) Tj ET";
		Bitmap page = render(text);
		// The baseline at y 100 is bitmap row 100, so the 24-point glyphs ink the rows just above
		// it, while rows 0-70 and 110-200 stay clear.
		assertTrue(inked(page, 20, 80, 160, 100) > 300);
		assertEquals(0, inked(page, 0, 0, 200, 70) + inked(page, 0, 110, 200, 200));

		Vector<TextRun> runs = extract(text);
		assertEquals("Hello World", runs.get(0).getText());
		RectF bounds = runs.get(0).getBounds();
		assertEquals(20, bounds.left, 0.5);
		// After the flip, the bounds reach from above the glyphs to below the baseline, in bitmap
		// rows.
		assertTrue(bounds.top > 70 && bounds.top < 85 && bounds.bottom > 100 && bounds.bottom < 110);

		// Lines come out from the top down, and a search gives the place of a word.
		runs = extract("BT /F1 12 Tf 20 50 Td (second line) Tj 0 100 Td (first) Tj ( line) Tj ET");
		// second line is drawn first at y 50, then Td moves up 100 to y 150 for first and  line,
		// which join into one line. getText still lists the upper line first.
		assertEquals("first line\nsecond line\n", new com.solvalio.android.pdf.text.TextExtractor(TextRun.merge(runs, false)).getText());
		// The search expects element 1 of the merged runs to be the upper line, at bitmap y below
		// 100, and the found word to start after first, beyond x 40.
		TextPosition found = TextRun.merge(runs, false).get(1).findText("line", 0).get(0);
		assertEquals("line", found.getText());
		assertTrue(found.getQuadrilateral()[0].x > 40 && found.getQuadrilateral()[0].y < 100);
	}

	@Test
	public void drawsAndExtractsTextOfEmbeddedAndCompositeFonts() throws Exception {
		// A TrueType font that Robolectric's native graphics ships, embedded as FontFile2.
		byte[] arvo = getClass().getResourceAsStream("/fonts/Arvo-Regular.ttf").readAllBytes();
		// One descriptor carrying the embedded font bytes serves both the simple TrueType font F2
		// and the CID font under F3.
		Dictionary descriptor = dict("Type", "FontDescriptor", "Flags", 32, "Ascent", 800, "Descent", -200, "FontFile2",
				new StreamObject(new Dictionary(), arvo));
		// Differences give code 65 (A) the name Euro and code 66 (B) the name uni0416, while C
		// keeps its WinAnsi meaning, so ABC extracts as a euro sign, U+0416 and C.
		resource("Font", "F2", dict("Type", "Font", "Subtype", "TrueType", "BaseFont", "Arvo", "FontDescriptor", descriptor,
				"Encoding", dict("BaseEncoding", "WinAnsiEncoding", "Differences", parse("[65 /Euro /uni0416]"))));
		ArrayObject descendants = new ArrayObject();
		descendants.add(dict("Type", "Font", "Subtype", "CIDFontType2", "BaseFont", "Arvo", "FontDescriptor", descriptor,
				"CIDSystemInfo", dict("Registry", new StringObject("Adobe"), "Ordering", new StringObject("Identity"), "Supplement", 0)));
		// With Identity-H, each two bytes form one code. The ToUnicode range maps codes 1 and 2 to
		// U+0048 and U+0049, and the single entry maps 3 to U+0069, so <00010003> reads as Hi.
		resource("Font", "F3", dict("Type", "Font", "Subtype", "Type0", "BaseFont", "Arvo", "Encoding", "Identity-H", "DescendantFonts",
				descendants, "ToUnicode", new StreamObject(new Dictionary(), ("begincmap 1 beginbfrange <0001> <0002> <0048> endbfrange "
						+ "1 beginbfchar <0003> <0069> endbfchar endcmap").getBytes(StandardCharsets.ISO_8859_1))));
		String text = "BT /F2 24 Tf 20 150 Td (ABC) Tj /F3 24 Tf 0 -100 Td <00010003> Tj ET";

		Bitmap page = render(text);
		// F2's baseline at y 150 is row 50, and F3's, after moving down 100, is row 150; the band
		// just above each baseline must carry ink.
		assertTrue(inked(page, 20, 25, 120, 50) > 100);
		assertTrue(inked(page, 20, 125, 120, 150) > 100);
		Vector<TextRun> runs = extract(text);
		assertEquals("\u20ac\u0416C", runs.get(0).getText());
		assertEquals("Hi", runs.get(1).getText());
	}

	@Test
	public void hidesContentOfALayerThatIsOff() throws Exception {
		// The group is listed in the default configuration's OFF array, so readLayers must see it
		// as off before render builds its LayerContext.
		Dictionary ocg = dict("Type", "OCG", "Name", new StringObject("Hidden"));
		Dictionary catalog = dict("OCProperties", dict("OCGs", new ArrayObject(), "D", dict("OFF", new ArrayObject())));
		((ArrayObject) ((Dictionary) catalog.get("OCProperties")).get("OCGs")).add(ocg);
		((ArrayObject) ((Dictionary) ((Dictionary) catalog.get("OCProperties")).get("D")).get("OFF")).add(ocg);
		layers.readLayers(catalog);
		resource("Properties", "MC0", ocg);
		// Only the fill inside BDC/EMC, bound through Properties MC0 to the group, is hidden; the
		// fill after EMC paints normally.
		Bitmap page = render("/OC /MC0 BDC 0 g 0 0 100 200 re f EMC 0 g 100 0 100 200 re f");
		assertEquals(0, page.getPixel(50, 100));
		assertEquals(Color.BLACK, page.getPixel(150, 100));
	}
}
