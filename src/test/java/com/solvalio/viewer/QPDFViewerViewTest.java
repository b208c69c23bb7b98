/*
 * Tests the plain viewer view under Robolectric: fit-to-width layout, paging, zoom, search, link
 * taps, moving an annotation, toolbar placement, releasing and reopening, and loading on a thread.
 * Before each test a fresh three-page document is written to a temporary folder and loaded into a
 * new view, then the main looper is idled. Touches go straight to the scroll view at coordinates
 * worked out from the page view's position and the current scale. Tests that trigger posted work
 * idle the looper before they assert.
 */
package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.i18n.Localizer;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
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
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QPDFViewerViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private QPDFViewerView viewer;

	/**
	 * Three pages with their words; the first has a red box at 100, 100 to 300, 300 and a link
	 * over it to the third.
	 */
	private File document() throws Exception {
		PDFDocument doc = new PDFDocument();
		PDFFont font = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 24);
		for (String word : new String[] { "Alpha", "Beta", "Gamma" })
			doc.appendNewPage(612, 792).createCanvas().drawText(word, 72, 400, font, Color.BLACK);
		PDFPage first = doc.getPage(0);
		PDFPaint paint = new PDFPaint();
		paint.setFillColor(Color.RED);
		paint.setStyle(PDFPaint.Style.FILL);
		PDFPath path = new PDFPath(first);
		// The box runs from 100 to 300 on both axes, so 200, 200 lies inside it.
		path.addRect(100, 100, 300, 300);
		first.createCanvas().drawPath(path, paint);
		Dictionary link = new Dictionary();
		link.set("Type", new NameObject("Annot"));
		link.set("Subtype", new NameObject("Link"));
		ArrayObject rect = new ArrayObject(), dest = new ArrayObject();
		// The link Rect is in bottom-up PDF space: on a page 792 high, 792 - 300 = 492 and 792 -
		// 100 = 692, so the link covers the red box.
		for (int value : new int[] { 100, 492, 300, 692 })
			rect.add(new IntegerNumber(value));
		link.set("Rect", rect);
		// The destination is page 3, the page at index 2, fitted to the window.
		dest.add(doc.getPage(2).getPageDict().getReference());
		dest.add(new NameObject("Fit"));
		link.set("Dest", dest);
		ArrayObject annots = new ArrayObject();
		first.getPageDict().set("Annots", annots);
		annots.addIndirect(link);
		File file = folder.newFile();
		doc.saveCopy(file.getPath());
		return file;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void showViewer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		viewer.loadDocument(document().getPath());
		idle();
	}

	@Test
	public void showsTheFirstPageFittedToTheWidth() {
		assertEquals(3, viewer.getDocument().getPageCount());
		float scale = viewer.getCurrentScale();
		// Fitting to width means the scale is the scroll view width divided by the page width of
		// 612.
		assertEquals(viewer.getScrollView().getWidth() / 612f, scale, 0.001);
		PDFPageView page = viewer.getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel((int) (200 * scale), (int) (200 * scale)));
		// x 500 is to the right of the box, where the page stays white.
		assertEquals(Color.WHITE, bitmap.getPixel((int) (500 * scale), (int) (200 * scale)));
	}

	@Test
	public void turnsPages() {
		viewer.nextPage();
		assertEquals(1, viewer.getCurrentPageNumber());
		viewer.goToPage(2);
		// goToPage only scrolls after the looper runs; afterwards page 2's top sits at the top of
		// the scroll view.
		idle();
		assertEquals(2, viewer.getCurrentPageNumber());
		assertEquals(viewer.getPageView(2).getTop(), viewer.getScrollView().getScrollY());
		viewer.goToPage(0);
		// Back on page 0, the toolbar's next button must act like nextPage.
		viewer.getToolbar().next.performClick();
		assertEquals(1, viewer.getCurrentPageNumber());
	}

	@Test
	public void zoomsIn() {
		float scale = viewer.getCurrentScale();
		int width = viewer.getPageView(0).getWidth();
		viewer.zoomIn(null);
		idle();
		assertTrue(viewer.getCurrentScale() > scale);
		assertTrue(viewer.getPageView(0).getWidth() > width);
		// Zooming in leaves the fit-to-width scale at its old value.
		assertEquals(scale, viewer.getFitToWidth(), 0.001f);
	}

	@Test
	public void searchGoesToThePageOfTheText() {
		viewer.showHideSearch();
		assertTrue(viewer.isSearchVisible());
		LinearLayout search = viewer.getSearchToolbar();
		((EditText) search.getChildAt(0)).setText("gamma");
		search.getChildAt(2).performClick();
		assertEquals(2, viewer.getCurrentPageNumber());
		((EditText) search.getChildAt(0)).setText("nowhere");
		search.getChildAt(2).performClick();
		assertEquals(Localizer.getString("textnotfound"), ShadowToast.getTextOfLatestToast());
	}

	private void touch(int action, float x, float y) {
		touch(action, x, y, 0);
	}

	/**
	 * Coordinates are the scroll view's own; later moves the event time ahead of now by that many
	 * milliseconds.
	 */
	private void touch(int action, float x, float y, long later) {
		long time = SystemClock.uptimeMillis() + later;
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		viewer.getScrollView().dispatchTouchEvent(event);
	}

	@Test
	public void aTappedLinkGoesToItsPage() {
		PDFPageView page = viewer.getPageView(0);
		float scale = viewer.getCurrentScale();
		// 200, 150 in page units lies inside the link, whose area runs from 100 to 300 on both
		// axes.
		float x = page.getLeft() + 200 * scale, y = page.getTop() + 150 * scale;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Runs the callbacks due within one second, so any delayed tap handling can follow the
		// link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, viewer.getCurrentPageNumber());
	}

	@Test
	public void movesASelectedAnnotationAndShowsItsContents() throws Exception {
		SquareAnnotation square = new SquareAnnotation("A box");
		square.setRectangle(new RectF(350, 100, 450, 200));
		viewer.getPageView(0).addAnnot(square);
		viewer.selectAnnotation(square, 0);
		idle();
		float scale = viewer.getCurrentScale();
		PDFPageView page = viewer.getPageView(0);
		// 400, 150 is the centre of the square, which runs from 350 to 450 and 100 to 200.
		float x = page.getLeft() + 400 * scale, y = page.getTop() + 150 * scale;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y + 50 * scale);
		touch(MotionEvent.ACTION_UP, x, y + 50 * scale);
		// A drag of 50 units down moves the top from 100 to 150 and the bottom from 200 to 250,
		// within one unit.
		assertEquals(150, square.getRectangle().top, 1);
		assertEquals(250, square.getRectangle().bottom, 1);

		y += 50 * scale;
		// Two taps 100 ms apart, each held for 10 ms, make a double tap on the moved square.
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, x, y, 100 * i);
			touch(MotionEvent.ACTION_UP, x, y, 100 * i + 10);
		}
		idle();
		assertEquals("A box", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movesAndHidesTheToolbar() {
		viewer.setToolbarLocation(QPDFViewerView.ToolbarLocation.LEFT);
		idle();
		View toolbar = viewer.getToolbar();
		assertEquals(LinearLayout.VERTICAL, viewer.getToolbar().getOrientation());
		assertEquals(0, toolbar.getLeft());
		// With the toolbar on the left, the scroll view begins where the toolbar ends.
		assertEquals(toolbar.getRight(), viewer.getScrollView().getLeft());
		viewer.showHideToolbar();
		idle();
		assertEquals(View.GONE, toolbar.getVisibility());
		// Once the toolbar is gone, the scroll view takes its place from x 0.
		assertEquals(0, viewer.getScrollView().getLeft());
	}

	@Test
	public void reopensAReleasedDocumentAtItsPageAndFollowsItsChanges() throws Exception {
		// Moving to page 2 first lets the test see whether open() comes back to it.
		viewer.goToPage(2);
		idle();
		viewer.releaseDocument();
		assertNull(viewer.getDocument());
		assertEquals(0, viewer.getPagePane().getChildCount());
		viewer.open();
		idle();
		assertEquals(2, viewer.getCurrentPageNumber());
		// Appending a page to the reopened document adds a page view at once, without a reload.
		viewer.getDocument().appendNewPage(612, 792);
		assertEquals(4, viewer.getPagePane().getChildCount());
	}

	@Test
	public void loadsOnAThreadBehindAProgressDialog() throws Exception {
		viewer.setShowProgressDialog(true);
		viewer.loadDocument(new java.io.FileInputStream(document()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Polls for at most 100 × 50 ms = 5 seconds while the dialog stays up, idling so results
		// posted from the loader run.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Three page views, not six, means the new load replaced the old pages.
		assertEquals(3, viewer.getPagePane().getChildCount());
	}

	private static EditText field(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = field(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void inputPageRefusesANumberThatIsNoPage() {
		// 9 is no page of three, so it is refused; 2 is valid and selects the page at index 1.
		for (String number : new String[] { "9", "2" }) {
			viewer.inputPage();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			field(dialog.getWindow().getDecorView()).setText(number);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(Localizer.getString("invalidpage"), ShadowToast.getTextOfLatestToast());
		assertEquals(1, viewer.getCurrentPageNumber());
		assertNotEquals(0, viewer.getScrollView().getScrollY());
		// Only the refusal raised a toast; the valid number raised none.
		assertFalse(ShadowToast.shownToastCount() > 1);
	}
}
