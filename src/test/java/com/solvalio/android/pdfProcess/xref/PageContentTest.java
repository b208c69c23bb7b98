/*
 * Checks page content against the Android graphics stack under Robolectric. Images built from
 * bitmaps are drawn back through CanvasRenderer and compared pixel by pixel. Graphics-state keys
 * must compare by value, and the standard fonts must give their base names and metrics. A content
 * stream can be wrapped in q and Q and then appended to.
 */
package com.solvalio.android.pdfProcess.xref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.render.CanvasRenderer;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFFontStandard.PDFFontFamily;
import com.solvalio.android.pdfProcess.fonts.MetricFonts;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PageContentTest {
	/**
	 * Red, green, blue and black are the four pixels of a 2 by 2 image, taken row by row from the
	 * top.
	 */
	private static final int[] PIXELS = { Color.RED, Color.GREEN, Color.BLUE, Color.BLACK };

	/**
	 * Draws the image over a 2 by 2 bitmap and returns its pixels.
	 */
	private static int[] drawn(ImageStream image) throws Exception {
		Dictionary xobjects = new Dictionary(), resources = new Dictionary();
		xobjects.set("Im1", image);
		resources.set("XObject", xobjects);
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Flips y so that PDF's upward axis maps onto the bitmap's downward rows; without the
		// flip, the drawn rows would not match the order of PIXELS.
		canvas.translate(0, 2);
		canvas.scale(1, -1);
		new CanvasRenderer(new ResourceContext(null, resources), null, canvas)
				.process(new ContentStream(new ByteArrayInputStream("2 0 0 2 0 0 cm /Im1 Do".getBytes(StandardCharsets.ISO_8859_1))));
		int[] pixels = new int[4];
		bitmap.getPixels(pixels, 0, 2, 0, 0, 2, 2);
		return pixels;
	}

	@Test
	public void makesImagesFromBitmapsThatDecodeToTheSamePixels() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(PIXELS, 2, 2, Bitmap.Config.ARGB_8888);
		ImageStream flate = new ImageStream(bitmap, 72, 72, ImageParam.FLATE, 100);
		assertEquals(2, (int) flate.get("Width").toDouble());
		assertTrue(flate.get("Filter").isName("FlateDecode"));
		// Flate is lossless, so the drawn pixels must equal the source exactly.
		assertArrayEquals(PIXELS, drawn(flate));

		Bitmap grey = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.GRAY);
		ImageStream jpeg = new ImageStream(grey, 72, 72, ImageParam.JPEG, 90);
		assertTrue(jpeg.get("Filter").isName("DCTDecode"));
		// JPEG is lossy, so the first pixel of the grey image is compared as a single packed
		// number within 0x030303 rather than exactly.
		assertEquals(Color.GRAY, drawn(jpeg)[0], 0x030303);
	}

	@Test
	public void comparesGraphicsStatesByValue() {
		assertEquals(new ColorRef(0.5, 0.5, "Multiply"), new ColorRef(0.5, 0.5, "Multiply"));
		assertEquals(new ColorRef(0.5, 0.5, "Multiply").hashCode(), new ColorRef(0.5, 0.5, "Multiply").hashCode());
		// The two numbers are not interchangeable, and the name on the next line counts as well,
		// so swapping the numbers or changing the name gives an unequal key.
		assertNotEquals(new ColorRef(0.5, 1, "Multiply"), new ColorRef(1, 0.5, "Multiply"));
		assertNotEquals(new ColorRef(0.5, 0.5, "Multiply"), new ColorRef(0.5, 0.5, "Normal"));
	}

	@Test
	public void namesAndMeasuresTheStandardFonts() throws Exception {
		String[][] names = { { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" },
				{ "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" },
				{ "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }, { "Symbol", "Symbol", "Symbol", "Symbol" } };
		PDFFontFamily[] families = { PDFFontFamily.HELVETICA, PDFFontFamily.COURIER, PDFFontFamily.TIMESROMAN, PDFFontFamily.SYMBOL };
		// Names are indexed by style ordinal, so the four columns follow the order of
		// PDFFont.Style; Symbol has one face for every style.
		for (int f = 0; f < families.length; f++)
			for (PDFFont.Style style : PDFFont.Style.values())
				assertEquals(names[f][style.ordinal()], FontNames.baseFontName(new PDFFontStandard(families[f], style, 12)));
		assertNull(FontNames.baseFontName(null));

		Paint.FontMetrics helvetica = new PDFFontStandard(PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10).getFontMetrics();
		// Metrics come in thousandths of the size: Helvetica's ascent of 718 at size 10 is 7.18,
		// negative because Android counts upward from the baseline as negative, and its descent of
		// 207 gives 2.07.
		assertEquals(-7.18, helvetica.ascent, 0.01);
		assertEquals(2.07, helvetica.descent, 0.01);
		assertEquals(-6.29, new PDFFontStandard(PDFFontFamily.COURIER, PDFFont.Style.BOLD, 10).getFontMetrics().ascent, 0.01);
		// The watermark measures its text with Helvetica's widths: H e l l o.
		RectF bounds = MetricFonts.BASE_FONT.deriveFont(10).getStringBounds("Hello");
		// The widths are per 1000 units at size 10: 722 + 556 + 222 + 222 + 556 = 2278, which
		// gives 22.78.
		assertEquals((722 + 556 + 222 + 222 + 556) / 100f, bounds.width(), 0.001);
		// 9.25 equals Helvetica's ascent plus descent at size 10, 7.18 + 2.07.
		assertEquals(9.25, bounds.height(), 0.01);
	}

	@Test
	public void bracketsAndAppendsToContentStreams() throws Exception {
		StreamObject stream = new StreamObject(new Dictionary(), "0 g".getBytes(StandardCharsets.ISO_8859_1));
		stream.saveGraphicsState();
		stream.restoreGraphicsState();
		NameObject.write(stream, "qsdw");
		stream.writeBytes(" BMC".getBytes(StandardCharsets.ISO_8859_1));
		// Saving and then restoring wraps the existing data, with q before it and Q after, each on
		// its own line; later writes land after the Q.
		assertEquals("q\n0 g\nQ\n/qsdw BMC", new String(stream.getData(), StandardCharsets.ISO_8859_1));
	}
}
