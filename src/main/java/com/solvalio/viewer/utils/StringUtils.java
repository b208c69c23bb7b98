/*
 * Static helpers shared by the viewer's views, mostly converting between page, scale and pixel
 * measures and showing messages as toasts. They keep no state apart from the two swatch sizes,
 * which are public and not final.
 */
package com.solvalio.viewer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.widget.Toast;

import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.PageMatrix;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Helpers for the viewer's texts and geometry.
 */
public class StringUtils {
	/**
	 * The height and width of a colour swatch, in dp.
	 */
	public static int swatchHeight = 30, swatchWidth = 40;

	/**
	 * Whether the text is null or empty.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static void scaleRect(RectF rect, float scale) {
		// Every edge is multiplied, so position and size both scale: with scale 2, (10, 20, 30,
		// 40) becomes (20, 40, 60, 80).
		rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
	}

	/**
	 * Maps a rectangle of the page to view pixels relative to its page view, as AnnotComponent
	 * does, grown by buffer on each side.
	 */
	public static void convPdfToScreen(RectF rect, PDFPage page, QPDFViewerView viewer, int buffer) {
		PageMatrix mat = Hashes.rotationMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height());
		// preTranslate makes the shift by the display origin apply before the rotation, so the
		// point (getDisplayX, getDisplayY) maps where the origin would.
		mat.matrix.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		mat.matrix.mapRect(rect);
		// Scaling comes after the mapping, so the rotation works in unscaled page units.
		scaleRect(rect, viewer.getCurrentScale());
		// A negative inset grows the rectangle: with buffer 3, left 10 and right 50 become 7 and
		// 53.
		rect.inset(-buffer, -buffer);
	}

	/**
	 * How much larger than the viewer's scale its pages are drawn: the first page view's width
	 * over its page's width at that scale, or 1 before there is one.
	 */
	public static float getScaleFactor(QPDFViewerView viewer) {
		PDFPageView view = viewer.getPageView(0);
		// A width of 0 means the view is not laid out yet, and dividing by it would give a factor
		// of 0.
		if (view == null || view.getWidth() == 0)
			return 1;
		// The ceil matches PDFPageView.onMeasure, so a view measured at the scale gives exactly 1:
		// display width 100 at scale 1.5 gives 150, and a view 300 wide gives 2.
		return view.getWidth() / (float) Math.ceil(view.getPage().getDisplayWidth() * viewer.getCurrentScale());
	}

	/**
	 * The pixels of a length in dp.
	 */
	public static int dpToPx(int dp, Context context) {
		// Rounded, not truncated: 30 dp at density 1.33 gives 39.9, hence 40.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void showMessage(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	public static void showError(Activity activity, Exception e) {
		// Falls back to toString when there is no message, so the toast shows at least the
		// exception's class.
		showMessage(activity, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/**
	 * The icon image of the name and size from /images/ on the class path, or null.
	 */
	public static Bitmap getIconBitmap(String name, int dimension, Context context, Class<?> owner) {
		// The size is appended to the name, so "zoom" and 24 load /images/zoom24.png.
		return BitmapFactory.decodeStream(owner.getResourceAsStream("/images/" + name + dimension + ".png")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
