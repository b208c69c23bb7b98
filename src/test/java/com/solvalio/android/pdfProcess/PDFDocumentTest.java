/*
 * Tests the core of PDFDocument: opening from a path, a stream, a URL and a source object;
 * inserting, moving, deleting and appending pages; extracting and searching text; drawing and
 * rendering, including on rotated pages; and saving in place or to another file. Its static
 * helpers build documents with one page per text, save them to bytes and reopen them, and
 * DocumentFeaturesTest imports them for the same round trips. Every saved page carries an
 * evaluation stamp, so helpers such as firstLine skip the stamp's lines, and several tests check
 * where the stamp lands.
 */
package com.solvalio.android.pdfProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PDFDocumentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A standard 24-point Helvetica shared by every test that draws text; the positions and sizes
	 * checked in the tests assume it.
	 */
	static final PDFFont HELVETICA = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 24);

	/**
	 * A new document of 612 by 792 pages, each with its text at 72, 100 from the top.
	 */
	static PDFDocument document(String... texts) throws Exception {
		PDFDocument doc = new PDFDocument();
		for (String text : texts)
			doc.appendNewPage(612, 792).createCanvas().drawText(text, 72, 100, HELVETICA, Color.BLACK);
		return doc;
	}

	static byte[] bytes(PDFDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// saveCopy writes the whole document to the stream, so the same document can be saved
		// again or reopened several times.
		doc.saveCopy(out);
		return out.toByteArray();
	}

	static PDFDocument reopen(PDFDocument doc) throws Exception {
		// Uses a null password supplier, so only unencrypted bytes reopen this way.
		return new PDFDocument(new ByteArrayInputStream(bytes(doc)), null);
	}

	private File file(PDFDocument doc) throws Exception {
		File file = folder.newFile();
		doc.saveCopy(file.getPath());
		return file;
	}

	static Dictionary catalog(PDFDocument doc) throws PDFException {
		// The catalog is reached through the trailer's Root entry, so callers can set keys on it
		// directly and have them saved.
		return (Dictionary) doc.getObjectStore().getTrailer().get("Root");
	}

	/**
	 * The first line of a page's text that is not a line of the evaluation stamp.
	 */
	static String firstLine(PDFDocument doc, int page) throws Exception {
		// Splits the page text at newlines and skips the stamp's lines (those starting with Sample
		// or containing Vendor); returns an empty string when every line is skipped.
		for (String line : doc.getText(page).split("\n"))
			if (!line.startsWith("Sample") && !line.contains("Vendor"))
				return line;
		return "";
	}

	@Test
	public void opensFromEverySourceAndTellsItsInfo() throws Exception {
		File file = file(document("One"));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Port 0 lets the system choose a free port, which getAddress reports when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/doc.pdf", exchange -> {
			// The length is sent up front, so the body must be exactly these bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			List<PDFDocument> opened = new ArrayList<PDFDocument>();
			opened.add(new PDFDocument(file.getPath(), null));
			opened.add(new PDFDocument(new ByteArrayInputStream(bytes), null));
			opened.add(new PDFDocument(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf"), null));
			opened.add(new PDFDocument(new FilePDFSource(file), null));
			for (PDFDocument doc : opened) {
				assertEquals("One", firstLine(doc, 0));
				assertEquals("1.7", doc.getPDFFileVersion());
				// An unmodified document keeps its original file ID as its modified ID.
				assertEquals(doc.getFileOriginalID(), doc.getFileModifiedID());
				assertFalse(doc.isPortfolio());
				// Documents saved here record the library version at the start of their Producer.
				assertTrue(doc.getDocumentInfo().getProducer().startsWith(PDFDocument.getVersion()));
			}
		} finally {
			server.stop(0);
		}
		// Reads the info from the stream without building a PDFDocument; the creation date was
		// written when the file was saved.
		DocumentInfo info = PDFDocument.getDocumentInfo(new ByteArrayInputStream(bytes), null);
		assertEquals(1, info.getPageCount());
		assertNotNull(info.getCreationDate());
		// A path to a file that was never created and bytes that are not a PDF must both fail with
		// a PDFException.
		for (Object bad : new Object[] { new File(folder.getRoot(), "missing.pdf").getPath(), "not a pdf".getBytes(StandardCharsets.ISO_8859_1) }) {
			try {
				if (bad instanceof String)
					new PDFDocument((String) bad, null);
				else
					new PDFDocument(new ByteArrayInputStream((byte[]) bad), null);
				fail("opened " + bad);
			} catch (PDFException expected) {
			}
		}
		// The licence stays in force: no key is taken, and the version is the evaluation one.
		assertFalse(PDFDocument.setKey("any key"));
		assertTrue(PDFDocument.getVersion().contains("Demo"));
	}

	@Test
	public void savesNewPagesWithTheEvaluationStamp() throws Exception {
		PDFDocument doc = document("First");
		// The new 300 by 400 page goes to index 0, which moves the 612 by 792 page to index 1.
		doc.insertNewPage(300, 400, 0);
		File file = file(doc);
		PDFDocument read = new PDFDocument(file.getPath(), null);
		assertEquals(2, read.getPageCount());
		assertEquals(300, read.getPage(0).getDisplayWidth(), 0);
		assertEquals(792, read.getPage(1).getDisplayHeight(), 0);
		assertFalse(read.isDocumentModified());
		// Every saved page, old or new, must have content containing a BMC marked-content tag
		// named /qsdw. A page with no content stream gives empty bytes, which fail the check.
		for (int i = 0; i < 2; i++)
			assertTrue(new String(read.getPage(i).getContentStream() == null ? new byte[0] : contents(read.getPage(i)), StandardCharsets.ISO_8859_1)
					.contains("/qsdw BMC"));

		// Saved back to its own file, and to another.
		read.getPage(1).createCanvas().drawText("Added", 72, 200, HELVETICA, Color.BLACK);
		assertTrue(read.isDocumentModified());
		// saveDocument writes back to the file the document was opened from, and resets the
		// modified flag.
		read.saveDocument();
		assertFalse(read.isDocumentModified());
		// A second save to the same file chains another update.
		read.getPage(0).createCanvas().drawText("Again", 72, 200, HELVETICA, Color.BLACK);
		read.saveDocument();
		File copy = folder.newFile();
		// The copy is written after the second save, so both files must hold the added text, and
		// the original file also holds Again.
		read.saveDocument(copy.getPath());
		for (File saved : new File[] { file, copy })
			assertTrue(new PDFDocument(saved.getPath(), null).getText(1).contains("Added"));
		assertTrue(new PDFDocument(file.getPath(), null).getText(0).contains("Again"));
	}

	private static byte[] contents(PDFPage page) throws Exception {
		// Joins the decoded data of every stream in the page's Contents, which is cast to an array
		// without a check.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.solvalio.android.pdf.objects.PDFObject contents = page.getPageDict().get("Contents");
		com.solvalio.android.pdf.objects.ArrayObject array = (com.solvalio.android.pdf.objects.ArrayObject) contents;
		for (int i = 0; i < array.size(); i++)
			out.write(((com.solvalio.android.pdf.objects.StreamObject) array.get(i)).getData());
		return out.toByteArray();
	}

	@Test
	public void assemblesPages() throws Exception {
		// Works on a reopened document, so the page operations act on pages read from a file
		// rather than freshly created ones.
		PDFDocument doc = reopen(document("A", "B", "C", "D"));
		List<Integer> events = new ArrayList<Integer>();
		// Records the type of every event the document fires while pages are moved, inserted and
		// deleted.
		doc.addDocumentListener(event -> events.add(event.getType()));
		doc.movePage(0, 2);
		doc.movePage(-1, 1);
		doc.insertPage(doc.getPage(3), 4);
		// Pins the order after the moves as B, C, A, D.
		assertEquals("BCAD", firstLine(doc, 0) + firstLine(doc, 1) + firstLine(doc, 2) + firstLine(doc, 3));
		// The open action and a named destination that lead to the deleted page go with it.
		doc.setInitialPage(3);
		Dictionary dests = new Dictionary();
		// To0 and To3 point at pages 0 and 3 by reference to their page dictionaries.
		for (int page : new int[] { 0, 3 }) {
			ArrayObject dest = new ArrayObject();
			dest.add(doc.getPage(page).getPageDict().getReference());
			dest.add(new NameObject("Fit"));
			dests.set("To" + page, dest);
		}
		catalog(doc).set("Dests", dests);
		// Deleting page 3 (D) drops the open action set above and the To3 destination, and leaves
		// To0.
		doc.deletePage(3);
		PDFDocument other = reopen(document("E", "F"));
		// Copies pages in from another document: E goes to the end, then F to the front.
		doc.appendPage(other.getPage(0));
		doc.insertPage(other.getPage(1), 0);
		doc.appendDocument(reopen(document("G")));
		PDFDocument read = reopen(doc);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < read.getPageCount(); i++)
			order.append(firstLine(read, i));
		assertEquals("FBCAEG", order.toString());
		// The appended document's page sits one level deeper: the parent of its tree node is the
		// node that holds page 0.
		Dictionary appended = (Dictionary) read.getPage(5).getPageDict().get("Parent");
		org.junit.Assert.assertSame(read.getPage(0).getPageDict().get("Parent"), appended.get("Parent"));
		// Event types 4 and 3 must both be among those fired; their order and count are not
		// checked.
		assertTrue(events.contains(4) && events.contains(3));
		assertFalse(catalog(read).containsKey("OpenAction"));
		assertEquals("[To0]", ((Dictionary) catalog(read).get("Dests")).keySet().toString());
	}

	@Test
	public void extractsAndFindsText() throws Exception {
		StringBuilder many = new StringBuilder();
		// Builds 24 words, w0 to w23, on one line. If w0 sits at index k of the word list, index
		// 19 holds w(19 - k), and index 20 must be Demo.
		for (int i = 0; i < 24; i++)
			many.append("w").append(i).append(' ');
		PDFDocument doc = reopen(document("Hello World", many.toString()));
		assertEquals("Hello World", firstLine(doc, 0));
		List words = doc.getWords(1);
		assertEquals("Demo", words.get(20));
		assertEquals("w" + (19 - words.indexOf("w0")), words.get(19));
		PDFPage page = doc.getPage(0);
		// The search ignores case, so WORLD finds World.
		List<TextPosition> found = page.findTextOccurrences("WORLD");
		assertEquals(1, found.size());
		// The match starts past x 100, after Hello drawn from 72, and its corner 2 lies beyond y
		// 90.
		assertTrue(found.get(0).getQuadrilateral()[0].x > 100 && found.get(0).getQuadrilateral()[2].y > 90);
		assertEquals("Hello ", page.findTextOccurrencesWithContext("world").get(0).getBeforeText());
		// The rectangle from 60, 70 to 130, 110 covers Hello and ends before World.
		assertEquals("Hello", page.selectText(new RectF(60, 70, 130, 110)).getText());

		// Without the permission to extract, text is refused.
		doc.setSecurity("user", "owner", new PDFPermissions(0xFFFFFFFC & ~(1 << 4), false), null, 128);
		// This time the bit at 1 << 4 is cleared; the user password still opens the document, yet
		// getText must throw.
		PDFDocument locked = new PDFDocument(new ByteArrayInputStream(bytes(doc)), () -> "user");
		try {
			locked.getText(0);
			fail("text of a document that forbids it");
		} catch (PDFException expected) {
		}
	}

	@Test
	public void rendersShapesTextAndImages() throws Exception {
		PDFDocument doc = new PDFDocument();
		// A 200 by 200 page renders by default at one pixel per unit, so the bitmap pixels below
		// use page coordinates.
		PDFPage page = doc.appendNewPage(200, 200);
		PDFCanvas canvas = page.createCanvas();
		PDFPaint paint = new PDFPaint();
		paint.setFillColor(Color.RED);
		paint.setStyle(PDFPaint.Style.FILL);
		PDFPath path = new PDFPath(page);
		path.addRect(10, 10, 60, 60);
		// The dash is set before drawPath, and new PDFPaint(paint) hands the canvas a copy that
		// includes it.
		paint.setDashStyle(new float[] { 4, 2 }, 1);
		canvas.drawPath(path, new PDFPaint(paint));
		canvas.drawText("Hi", 10, 150, HELVETICA, Color.BLUE);
		Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		// The 4 by 4 image is stretched over 120 to 180 across and 10 to 70 down, stored with
		// Flate compression.
		canvas.drawImage(green, new RectF(120, 10, 180, 70), new ImageParam(ImageParam.FLATE, 100));
		PDFPage read = reopen(doc).getPage(0);
		// The dash array and phase are written as the d operator with exactly this spacing.
		assertTrue(new String(contents(read), StandardCharsets.ISO_8859_1).contains("[4 2 ] 1 d"));

		Bitmap bitmap = read.getBitmap();
		assertEquals(Color.RED, bitmap.getPixel(35, 35));
		assertEquals(Color.GREEN, bitmap.getPixel(150, 40));
		assertEquals(Color.WHITE, bitmap.getPixel(100, 100));
		Bitmap half = read.getBitmap(100, 100, true);
		// At 100 by 100 the scale is one half, so pixel 17, 17 maps to 34, 34 inside the red
		// square.
		assertEquals(Color.RED, half.getPixel(17, 17));
		int blue = 0;
		// Counts strongly blue pixels in the band above the baseline at 150 where Hi is drawn;
		// more than 20 shows the text was drawn in its colour.
		for (int x = 10; x < 40; x++)
			for (int y = 130; y < 150; y++)
				if (Color.blue(bitmap.getPixel(x, y)) > 200 && Color.red(bitmap.getPixel(x, y)) < 100)
					blue++;
		assertTrue(blue > 20);

		Bitmap painted = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// paintPage draws onto an arbitrary Canvas, here with white passed as the background.
		read.paintPage(new Canvas(painted), Color.WHITE);
		assertEquals(Color.RED, painted.getPixel(35, 35));
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		new Canvas(picture).drawPicture(read.getIPicture().getPicture());
		assertEquals(Color.GREEN, picture.getPixel(150, 40));
		ByteArrayOutputStream png = new ByteArrayOutputStream(), jpeg = new ByteArrayOutputStream();
		// At 144 dpi a 200-unit page becomes 200 * 144 / 72 = 400 pixels, so pixel 70, 70 matches
		// page point 35, 35.
		read.savePageAsPNG(png, 144, false);
		// At 72 dpi the JPEG is 200 pixels high; 90 is the quality.
		read.savePageAsJPEG(jpeg, 72, 90);
		Bitmap decoded = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		assertEquals(400, decoded.getWidth());
		assertEquals(Color.RED, decoded.getPixel(70, 70));
		assertEquals(200, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getHeight());
	}

	@Test
	public void rendersARotatedPageAtItsDisplayedSize() throws Exception {
		PDFPage page = new PDFDocument().appendNewPage(792, 612);
		// Turning 90 degrees swaps the displayed size, so the 792-wide page renders 612 wide and
		// 792 high.
		page.setPageRotation(90);
		Bitmap bitmap = page.getBitmap();
		assertEquals(612, bitmap.getWidth());
		assertEquals(792, bitmap.getHeight());
		// Pixel 611, 791 is the last pixel, and it must be white background.
		assertEquals(Color.WHITE, bitmap.getPixel(611, 791));
	}

	@Test
	public void savesTheEvaluationStampRightReading() throws Exception {
		PointF[] footer = reopen(document("One")).getPage(0).findTextOccurrences("evaluation").get(0).getQuadrilateral();
		// Point 0 lies within 20 units of the edge, and x grows from point 0 to 1 and y from 0 to
		// 2, so the footer is neither mirrored nor turned over.
		assertTrue(footer[0].y < 20 && footer[0].y < footer[2].y && footer[0].x < footer[1].x);
	}

	@Test
	public void drawsOnRotatedPagesWhereTheCallerPlacesIt() throws Exception {
		PDFDocument doc = new PDFDocument();
		// Rotations 90, 180 and 270 give three pages.
		for (int rotation = 90; rotation < 360; rotation += 90) {
			PDFPage page = doc.appendNewPage(792, 612);
			page.setPageRotation(rotation);
			// The canvas takes coordinates in the page's displayed orientation.
			page.createCanvas().drawText("Turned", 72, 100, HELVETICA, Color.BLACK);
		}
		PDFDocument read = reopen(doc);
		for (int i = 0; i < 3; i++) {
			TextPosition found = read.getPage(i).findTextOccurrences("turned").get(0);
			PointF[] quad = found.getQuadrilateral();
			// On every rotation the text is found upright at angle 0, starting at x 72, with the y
			// of 100 lying between its corners.
			assertEquals(0, found.getAngle(), 0.1);
			assertEquals(72, quad[0].x, 0.5);
			assertTrue(quad[0].y < 100 && quad[2].y > 100);
		}
	}

	@Test
	public void keepsLinesApartBesideTheRotatedStamp() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFCanvas canvas = doc.appendNewPage(612, 792).createCanvas();
		canvas.drawText("Alpha", 72, 400, HELVETICA, Color.BLACK);
		canvas.drawText("Beta", 72, 430, HELVETICA, Color.BLACK);
		// Extraction must keep each line separate beside the rotated stamp, so lines are compared
		// whole.
		List<String> lines = java.util.Arrays.asList(reopen(doc).getText(0).split("\n"));
		assertTrue(lines.toString(), lines.contains("Alpha") && lines.contains("Beta"));
	}
}
