/*
 * Drives the annotation editor of the notes viewer with simulated toolbar clicks and touches under
 * Robolectric, and checks the annotations that each tool adds to page 0 of a one-page document
 * with Hello on it. Setup writes the document to a temporary file and loads it into a viewer
 * subclass that counts startDrawingTool calls, then idles the main looper. Touches share a clock
 * that moves 20 ms per event, and page units become screen coordinates through the scroll view,
 * the page view and the current scale. Several tests change static settings flags, which outlive a
 * single test, and set them back in finally blocks.
 */
package com.solvalio.notes.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.b.TypeWriterAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.InkAnnotation;
import com.solvalio.android.pdf.annotations.impl.LineAnnotation;
import com.solvalio.android.pdf.annotations.impl.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdfProcess.DocumentFeaturesTest;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.settings.CircleAnnotSettings;
import com.solvalio.notes.settings.FreeHighlightAnnotSettings;
import com.solvalio.notes.settings.FreeTextAnnotSettings;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.notes.settings.NoteAnnotSettings;
import com.solvalio.notes.settings.SquareAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.colorpicker.ColorButton;
import com.solvalio.notes.views.icons.CircleIcon;
import com.solvalio.notes.views.icons.FreeHighlightIcon;
import com.solvalio.notes.views.icons.InkIcon;
import com.solvalio.notes.views.icons.LineIcon;
import com.solvalio.notes.views.icons.NoteIcon;
import com.solvalio.notes.views.icons.SaveIcon;
import com.solvalio.notes.views.icons.SignatureIcon;
import com.solvalio.notes.views.icons.SquareIcon;
import com.solvalio.notes.views.icons.TextCrossOutIcon;
import com.solvalio.notes.views.icons.TextHighlightIcon;
import com.solvalio.notes.views.icons.TextIcon;
import com.solvalio.notes.views.icons.TextUnderlineIcon;
import com.solvalio.notes.views.icons.TypewriterIcon;
import com.solvalio.viewer.views.PDFPageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NotesViewer viewer;
	private File file;
	/**
	 * Time of the next synthetic event; it is reset to uptimeMillis in setup and grows by 20 per
	 * touch, so events always arrive in order.
	 */
	private long time;
	/**
	 * Incremented by the override before it calls super, so tests can count how many drawing tools
	 * were started.
	 */
	private int started;

	@Before
	public void showViewer() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFFont font = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 24);
		// Hello at 100, 400 in 24-point Helvetica is the word that the markup tests drag across.
		doc.appendNewPage(612, 792).createCanvas().drawText("Hello", 100, 400, font, Color.BLACK);
		file = folder.newFile("notes.pdf");
		doc.saveCopy(file.getPath());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new NotesViewer(activity) {
			@Override
			public void startDrawingTool(AnnotDrawingTool tool) {
				started++;
				super.startDrawingTool(tool);
			}
		};
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		viewer.loadDocument(file.getPath());
		// Runs whatever loadDocument posted to the main looper, so the page views exist before the
		// tests touch them.
		idle();
		time = SystemClock.uptimeMillis();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks every toolbar child of the given class, not only the first; if none matches, nothing
	 * happens and no error is raised.
	 */
	private void click(Class<?> icon) {
		for (int i = 0; i < viewer.getToolbar().getChildCount(); i++)
			if (icon.isInstance(viewer.getToolbar().getChildAt(i)))
				viewer.getToolbar().getChildAt(i).performClick();
	}

	/**
	 * Screen x is scroll left + page left + x × scale; for example, at scale 1.5 with both lefts
	 * at 0, x 100 becomes 150. y also subtracts the scroll offset, because page tops are measured
	 * in the scroll view's content.
	 */
	private void touch(int action, float x, float y) {
		PDFPageView page = viewer.getPageView(0);
		float scale = viewer.getCurrentScale();
		View scroll = viewer.getScrollView();
		time += 20;
		viewer.dispatchTouchEvent(MotionEvent.obtain(time, time, action, scroll.getLeft() + page.getLeft() + x * scale,
				scroll.getTop() + page.getTop() + y * scale - scroll.getScrollY(), 0));
	}

	/**
	 * A press at the first point, a drag to the second and a release there, in page units.
	 */
	private void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// The move to the midpoint gives the tool a path between press and release, not just two
		// points.
		touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_UP, x2, y2);
		// Runs the work that the release posted, so the annotation is on the page before the
		// caller reads it.
		idle();
	}

	private List<Annotation> annotations() throws Exception {
		return viewer.getDocument().getPage(0).getAnnotations();
	}

	private Annotation2 last() throws Exception {
		List<Annotation> annots = annotations();
		// Assumes the newest annotation is last in the page's list and is an Annotation2.
		return (Annotation2) annots.get(annots.size() - 1);
	}

	private static void assertHolds(RectF rect, float x, float y) {
		// Allows one unit of slack on each side; a rectangle from 100, 100 to 200, 180 holds 200,
		// 180 but not 202, 180.
		assertTrue(rect + " holds " + x + ", " + y, rect.left <= x + 1 && rect.right >= x - 1 && rect.top <= y + 1 && rect.bottom >= y - 1);
	}

	@Test
	public void eachToolDrawsItsAnnotationWhereTheTouchesWere() throws Exception {
		// Each row holds the toolbar icon, the annotation class it should make and the colour
		// expected from its settings; the typewriter's box is expected to be transparent.
		Object[][] tools = { { SquareIcon.class, SquareAnnotation.class, SquareAnnotSettings.BORDER_COLOR }, { CircleIcon.class, CircleAnnotation.class, CircleAnnotSettings.BORDER_COLOR },
				{ LineIcon.class, LineAnnotation.class, LineAnnotSettings.BORDER_COLOR }, { TextIcon.class, FreeTextAnnotation.class, FreeTextAnnotSettings.FILL_COLOR },
				{ TypewriterIcon.class, TypeWriterAnnotation.class, Color.TRANSPARENT }, { NoteIcon.class, StatefulAnnotation.class, NoteAnnotSettings.COLOR } };
		for (Object[] tool : tools) {
			int count = annotations().size();
			click((Class<?>) tool[0]);
			drag(100, 100, 200, 180);
			assertEquals(count + 1, annotations().size());
			Annotation2 annot = last();
			assertEquals(tool[1], annot.getClass());
			assertEquals(tool[1].toString(), tool[2], annot.getColor());
			assertHolds(annot.getRectangle(), 200, 180);
			// Typewriter and note boxes only have to hold the release point; the others must span
			// the whole drag.
			if (!(annot instanceof TypeWriterAnnotation || annot instanceof StatefulAnnotation))
				assertHolds(annot.getRectangle(), 100, 100);
			// Clears the selection before the next tool is tried.
			viewer.clearAnnotationSelection();
		}
	}

	@Test
	public void inkStrokesWithinASecondJoinOneAnnotation() throws Exception {
		for (Class<?> icon : new Class<?>[] { InkIcon.class, FreeHighlightIcon.class }) {
			int count = annotations().size();
			click(icon);
			drag(100, 100, 200, 150);
			drag(120, 300, 220, 350);
			// Waits longer than the one-second window, so the stroke is finished before the check;
			// the two drags above fall inside that window.
			Thread.sleep(1500);
			idle();
			assertEquals(count + 1, annotations().size());
			InkAnnotation ink = (InkAnnotation) last();
			// InkList holds one path per stroke, so two entries mean the two drags joined into one
			// annotation.
			assertEquals(2, ((ArrayObject) ink.getDictionary().get("InkList")).size());
			assertEquals(icon == InkIcon.class ? InkAnnotSettings.BORDER_COLOR : FreeHighlightAnnotSettings.BORDER_COLOR, ink.getColor());
			assertHolds(ink.getRectangle(), 100, 100);
			// The rectangle spans from the first stroke's start to the second stroke's end, so it
			// covers both strokes.
			assertHolds(ink.getRectangle(), 220, 350);
		}
	}

	@Test
	public void markupToolsMarkTheWordUnderThem() throws Exception {
		Object[][] tools = { { TextHighlightIcon.class, "Highlight", HighlightAnnotSettings.COLOR },
				{ TextUnderlineIcon.class, "Underline", UnderlineAnnotSettings.COLOR }, { TextCrossOutIcon.class, "StrikeOut", StrikethroughAnnotSettings.COLOR } };
		for (Object[] tool : tools) {
			int count = annotations().size();
			click((Class<?>) tool[0]);
			// The drag covers 90 to 200 across and 370 to 410 down, which encloses Hello at 100,
			// 400.
			drag(90, 370, 200, 410);
			assertEquals(count + 1, annotations().size());
			MarkupAnnotation markup = (MarkupAnnotation) last();
			assertTrue(markup.getDictionary().get("Subtype").isName((String) tool[1]));
			assertEquals(tool[2], markup.getColor());
			RectF rect = markup.getRectangle();
			// The rectangle has to hug the word, not the drag: Hello at 24 points is 2278 × 24 /
			// 1000 ≈ 54.7 wide, so its right edge near 155 falls between 140 and 180.
			assertTrue(rect.toString(), rect.left >= 95 && rect.left < 110 && rect.right > 140 && rect.right < 180 && rect.top > 370 && rect.bottom < 410);
			viewer.clearAnnotationSelection();
		}
		int count = annotations().size();
		click(TextHighlightIcon.class);
		// A drag over empty page, with no text under it, must add no annotation.
		drag(300, 600, 400, 700);
		assertEquals(count, annotations().size());
	}

	@Test
	public void aStickyToolStartsOneSuccessor() throws Exception {
		// These static flags outlive the test and would change the others, hence the reset in
		// finally.
		HighlightAnnotSettings.IS_TOOL_STICKY = SquareAnnotSettings.IS_TOOL_STICKY = true;
		try {
			for (Class<?> icon : new Class<?>[] { TextHighlightIcon.class, SquareIcon.class }) {
				click(icon);
				int before = started;
				drag(90, 370, 200, 410);
				// A sticky tool must start exactly one new tool per finished drag, no more.
				assertEquals(before + 1, started);
			}
		} finally {
			HighlightAnnotSettings.IS_TOOL_STICKY = SquareAnnotSettings.IS_TOOL_STICKY = false;
		}
	}

	@Test
	public void theLineToolDrawsInTheColourPickedForIt() throws Exception {
		// The finally block sets this back to true, the value the other tests rely on.
		LineAnnotSettings.IS_SAVEAS_DEFAULT = false;
		try {
			for (int i = 0; i < viewer.getToolbar().getChildCount(); i++)
				if (viewer.getToolbar().getChildAt(i) instanceof LineIcon)
					viewer.getToolbar().getChildAt(i).performLongClick();
			View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// clickColor returns false when no colour button has that exact colour, which fails
			// the test here.
			assertTrue(clickColor(content, Color.GREEN));
			((Button) findText(content, "OK")).performClick();
			// No icon click comes first; the drag relies on the long click and OK having left the
			// line tool active.
			drag(100, 100, 200, 180);
			assertEquals(Color.GREEN, last().getColor());
		} finally {
			LineAnnotSettings.IS_SAVEAS_DEFAULT = true;
		}
	}

	@Test
	public void theSignatureToolMakesAFieldThatSignsIntoACopy() throws Exception {
		click(SignatureIcon.class);
		drag(300, 500, 450, 560);
		SignatureAnnotation widget = (SignatureAnnotation) last();
		SignatureField field = (SignatureField) widget.getField();
		// The first field the tool makes is expected to be named Signature1.
		assertEquals("Signature1", field.getFieldName());
		// Backing out of the signing dialog closes it without trying to sign.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// No toast at all counts as proof that no signing attempt was made.
		assertEquals(0, ShadowToast.shownToastCount());

		File keys = DocumentFeaturesTest.keyStore(folder);
		// Opens a save dialog; the signed file is only written after its positive button is
		// pressed.
		viewer.signAndSaveAs(field, new SigningInformation(keys.getPath(), "secret", "signer", "secret"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		File signed = new File(folder.getRoot(), "signed.pdf");
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(signed.getPath());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		SignatureAnnotation read = null;
		// Reads the signed copy from disk; if it had no signature annotation, read would stay null
		// and the next line would throw.
		for (Annotation annot : new PDFDocument(signed.getPath(), null).getPage(0).getAnnotations())
			if (annot instanceof SignatureAnnotation)
				read = (SignatureAnnotation) annot;
		// Besides a matching hash, nothing may have been appended after the signed content.
		assertTrue(read.getValidity().isValidSignatureHash());
		assertFalse(read.getValidity().isContentAppended());
		// The open document still has one page after signing into a copy.
		assertEquals(1, viewer.getDocument().getPageCount());
	}

	/**
	 * Searches depth first, parent before children, and returns the first match or null.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void thePropertiesDialogChangesASquaresColourAndSaveKeepsIt() throws Exception {
		click(SquareIcon.class);
		drag(100, 100, 200, 180);
		SquareAnnotation square = (SquareAnnotation) last();
		// Assumes the square just drawn is the first selected annotation.
		AnnotComponentMovable selected = (AnnotComponentMovable) viewer.getSelectedAnnotation().get(0);
		Dialog dialog = viewer.initAnnotPropsDialog(selected, true);
		dialog.show();
		View content = dialog.getWindow().getDecorView();
		assertTrue(clickColor(content, Color.GREEN));
		((Button) findText(content, "OK")).performClick();
		// The dialog's OK changes the annotation object itself, not only what is on screen.
		assertEquals(Color.GREEN, square.getColor());

		// Saving writes over the loaded file, so reading it again from disk shows whether the
		// colour was kept.
		click(SaveIcon.class);
		PDFPage page = new PDFDocument(file.getPath(), null).getPage(0);
		assertEquals(1, page.getAnnotations().size());
		assertEquals(Color.GREEN, ((Annotation2) page.getAnnotations().get(0)).getColor());
	}

	/**
	 * The first matching button ends the search, and its performClick result becomes the return
	 * value.
	 */
	private static boolean clickColor(View view, int color) {
		if (view instanceof ColorButton && ((ColorButton) view).getColor() == color)
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (clickColor(((ViewGroup) view).getChildAt(i), color))
				return true;
		return false;
	}

	/**
	 * Matches only Buttons whose text equals the given string exactly, case included.
	 */
	private static View findText(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aSelectedAnnotationShowsItsPicture() throws Exception {
		click(SquareIcon.class);
		drag(100, 100, 200, 180);
		View selected = viewer.getSelectedAnnotation().get(0);
		Bitmap bitmap = Bitmap.createBitmap(selected.getWidth(), selected.getHeight(), Bitmap.Config.ARGB_8888);
		selected.draw(new Canvas(bitmap));
		int border = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.blue(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x, y)) > 60)
					border++;
		assertTrue(border > 20);
	}

	@Test
	public void aFreeTextBoxHasItsBorder() throws Exception {
		click(TextIcon.class);
		drag(100, 100, 200, 180);
		// The text tool opens a dialog; dismissing it leaves the empty box on the page.
		ShadowDialog.getLatestDialog().dismiss();
		viewer.clearAnnotationSelection();
		RectF rect = last().getRectangle();
		// Rendering at 612 by 792 maps one page unit to one pixel, so the rectangle's numbers can
		// be used as pixel positions.
		Bitmap page = viewer.getDocument().getPage(0).getBitmap(612, 792, true);
		assertEquals(FreeTextAnnotSettings.BORDER_COLOR, page.getPixel((int) rect.left, (int) rect.centerY()));
		// Five units below the top edge lies inside the border, where the fill shows.
		assertEquals(FreeTextAnnotSettings.FILL_COLOR, page.getPixel((int) rect.centerX(), (int) rect.top + 5));
	}

	@Test
	public void aTypewriterBoxTakesItsTextFromTheDialog() throws Exception {
		click(TypewriterIcon.class);
		// A drag of zero length is a tap; the box then takes its width from the typed text, more
		// than 50 units.
		drag(100, 100, 100, 100);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(dialog, EditText.class)).setText("Typed words");
		((Button) findText(dialog, "OK")).performClick();
		TypeWriterAnnotation box = (TypeWriterAnnotation) last();
		assertEquals("Typed words", box.getContents());
		assertTrue(box.getRectangle().width() > 50);
		// A double tap on the selected box is expected to show its contents as a toast.
		viewer.getSelectedAnnotation().get(0).doubleTap(null);
		assertEquals("Typed words", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aToolPickedAfterAnInkStrokeStays() throws Exception {
		click(InkIcon.class);
		drag(100, 100, 200, 150);
		// The square is picked while the ink stroke's one-second window is still open; the sleep
		// lets that window close.
		click(SquareIcon.class);
		Thread.sleep(1500);
		idle();
		drag(300, 300, 400, 400);
		// The ink stroke was kept as the first annotation, and the square tool stayed active for
		// the next drag.
		assertTrue(annotations().get(0) instanceof InkAnnotation);
		assertTrue(last() instanceof SquareAnnotation);
	}
}
