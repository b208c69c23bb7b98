/*
 * Robolectric tests that add annotations to a fresh page, render the page to a bitmap and check
 * the pixels. They then save the document to memory and parse it again to compare what was read
 * back. kinds() builds one annotation of each tool kind, each in its own row and colour, and
 * shows() and reopen() are the shared checks. The pixel checks use rectangle coordinates directly
 * as bitmap pixels, which relies on rendering at the page's own 612 by 792 size.
 */
package com.solvalio.android.pdf.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.b.TypeWriterAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.InkAnnotation;
import com.solvalio.android.pdf.annotations.impl.LineAnnotation;
import com.solvalio.android.pdf.annotations.impl.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AnnotationKindsTest {
	/**
	 * Five distinct colours, so consecutive annotations in the list never share one.
	 */
	private static final int[] COLORS = { Color.BLUE, Color.GREEN, Color.RED, Color.MAGENTA, Color.CYAN };

	/**
	 * A round trip through bytes: what comes back was parsed from the saved output, not taken from
	 * the objects in memory.
	 */
	private static PDFDocument reopen(PDFDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveCopy(out);
		return new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	/**
	 * Looks for at least one pixel of exactly the colour, so nearly matching edge pixels alone do
	 * not count. The scan starts at the truncated left and top and stops before right and bottom.
	 */
	private static boolean shows(Bitmap bitmap, RectF rect, int color) {
		for (int x = (int) rect.left; x < rect.right; x++)
			for (int y = (int) rect.top; y < rect.bottom; y++)
				if (bitmap.getPixel(x, y) == color)
					return true;
		return false;
	}

	/**
	 * Builds one quad 180 wide and 42 tall whose top edge is at y, listed top-left, top-right,
	 * bottom-left, bottom-right. The subtype string is also passed as the third constructor
	 * argument.
	 */
	private static MarkupAnnotation markup(String subtype, float y) {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		quads.add(new PointF[] { new PointF(110, y), new PointF(290, y), new PointF(110, y + 42), new PointF(290, y + 42) });
		return new MarkupAnnotation(subtype, quads, subtype, "Author");
	}

	/**
	 * The annotations the tools make, one to a row of 70 points from the top.
	 */
	private static List<Annotation2> kinds() {
		List<Annotation2> kinds = new ArrayList<Annotation2>();
		// The ink is one straight path along row 45 from x 110 to 290 and is given no rectangle of
		// its own. revalidateRectangle recomputes that rectangle after the border width is set,
		// and the painting check reads it back through getRectangle.
		Vector<Vector<PointF>> paths = new Vector<Vector<PointF>>();
		paths.add(new Vector<PointF>(Arrays.asList(new PointF(110, 45), new PointF(290, 45))));
		InkAnnotation ink = new InkAnnotation("Ink", paths);
		ink.setBorderWidth(6);
		ink.revalidateRectangle();
		kinds.add(ink);
		LineAnnotation line = new LineAnnotation("Line", 110, 115, 290, 115, null);
		line.setBorderWidth(6);
		kinds.add(line);
		Annotation2[] boxes = { new SquareAnnotation("Square"), new CircleAnnotation("Circle"), new FreeTextAnnotation("Free"), new TypeWriterAnnotation("Typed") };
		// Box i spans rows 160+70i to 210+70i, giving 160-210, 230-280, 300-350 and 370-420. These
		// follow the ink at 45 and the line at 115 without overlapping.
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setRectangle(new RectF(100, 160 + 70 * i, 300, 210 + 70 * i));
			boxes[i].setBorderWidth(6);
			// Any FreeTextAnnotation, including a subclass, is given a 30-point font size.
			if (boxes[i] instanceof FreeTextAnnotation)
				((FreeTextAnnotation) boxes[i]).setFontSize(30);
			kinds.add(boxes[i]);
		}
		StatefulAnnotation note = new StatefulAnnotation(0);
		note.setLocation(110, 440);
		kinds.add(note);
		kinds.add(markup("Highlight", 510));
		kinds.add(markup("Underline", 580));
		kinds.add(markup("StrikeOut", 650));
		// Ten annotations take the five colours twice in list order; for example, index 5, the
		// typewriter box, is BLUE like the ink. A free-text annotation also gets that colour for
		// its text.
		for (int i = 0; i < kinds.size(); i++) {
			kinds.get(i).setColor(COLORS[i % COLORS.length]);
			if (kinds.get(i) instanceof FreeTextAnnotation)
				((FreeTextAnnotation) kinds.get(i)).setTextColor(COLORS[i % COLORS.length]);
		}
		return kinds;
	}

	@Test
	public void eachKindPaintsAndReadsBack() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		List<Annotation2> kinds = kinds();
		for (Annotation2 annot : kinds)
			page.addAnnotation(annot);
		// The bitmap comes from the unsaved document, so the painting checks cover the objects as
		// made and the read-back checks cover the parsed copy.
		Bitmap bitmap = page.getBitmap(612, 792, true);
		List<Annotation> read = reopen(doc).getPage(0).getAnnotations();
		// Annotations are compared by index, so saving and reading must keep their order. The
		// subtype name labels each failing assertion.
		assertEquals(kinds.size(), read.size());
		for (int i = 0; i < kinds.size(); i++) {
			Annotation2 made = kinds.get(i), loaded = (Annotation2) read.get(i);
			String kind = made.getDictionary().get("Subtype").getName();
			assertTrue(kind, shows(bitmap, made.getRectangle(), made.getColor()));
			// assertSame on the classes requires reading to rebuild the exact subclass, not just
			// an Annotation2.
			assertSame(kind, made.getClass(), loaded.getClass());
			assertTrue(kind, loaded.getDictionary().get("Subtype").isName(kind));
			assertEquals(kind, made.getRectangle(), loaded.getRectangle());
			assertEquals(kind, made.getColor(), loaded.getColor());
			assertEquals(kind, made.getContents(), loaded.getContents());
		}
	}

	@Test
	public void textShowsThroughAHighlight() throws Exception {
		PDFPage page = new PDFDocument().appendNewPage(612, 792);
		// Text is drawn first, then the yellow highlight is added over x 110-290 and y 510-552, a
		// band that contains the text placed at 120,545.
		page.createCanvas().drawText("Fox", 120, 545, new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 30), Color.BLACK);
		MarkupAnnotation highlight = markup("Highlight", 510);
		highlight.setColor(Color.YELLOW);
		page.addAnnotation(highlight);
		Bitmap bitmap = page.getBitmap(612, 792, true);
		// Yellow has a full red channel and black has none, so a pixel with red below 80 is text
		// the highlight did not paint over. More than 50 such pixels are needed, and yellow must
		// also appear.
		int dark = 0;
		for (int x = 110; x < 290; x++)
			for (int y = 510; y < 552; y++)
				if (Color.red(bitmap.getPixel(x, y)) < 80)
					dark++;
		assertTrue(dark > 50);
		assertTrue(shows(bitmap, highlight.getRectangle(), Color.YELLOW));
	}

	@Test
	public void hiddenIsNotPaintedAndALinkGoesToItsPage() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFPage page = doc.appendNewPage(612, 792);
		PDFPage target = doc.appendNewPage(612, 792);
		SquareAnnotation hidden = new SquareAnnotation("Hidden");
		hidden.setRectangle(new RectF(100, 100, 200, 200));
		hidden.setInternalColor(Color.BLUE);
		// F holds the annotation flags; value 2 is the Hidden flag in the PDF standard, so the
		// blue fill must not reach the bitmap.
		hidden.getDictionary().set("F", new IntegerNumber(2));
		page.addAnnotation(hidden);
		assertFalse(shows(page.getBitmap(612, 792, true), hidden.getRectangle(), Color.BLUE));

		// The link is built as a raw dictionary with an empty Rect and an explicit destination:
		// the target page's reference and /Fit.
		Dictionary link = new Dictionary();
		link.set("Type", new NameObject("Annot"));
		link.set("Subtype", new NameObject("Link"));
		link.set("Rect", new ArrayObject());
		ArrayObject dest = new ArrayObject();
		dest.add(target.getPageDict().getReference());
		dest.add(new NameObject("Fit"));
		// Next, the link is appended as an indirect object to the page's Annots array. That array
		// exists only because addAnnotation ran above; had the link been added first, get would
		// return null there.
		link.set("Dest", dest);
		((ArrayObject) page.getPageDict().get("Annots")).addIndirect(link);

		// Only the first Link found is checked. Its first action must be a GotoPageAction whose
		// page is the very object read.getPage(1) returns, so the destination resolves within the
		// reopened document.
		PDFDocument read = reopen(doc);
		for (Annotation annot : read.getPage(0).getAnnotations())
			if (((Annotation2) annot).getDictionary().get("Subtype").isName("Link")) {
				List<?> actions = ((Annotation2) annot).getActions(read.getPage(0));
				assertSame(read.getPage(1), ((GotoPageAction) actions.get(0)).getPage());
				return;
			}
		// Reached only when no annotation with subtype Link came back from the saved bytes.
		throw new AssertionError("no link read");
	}
}
