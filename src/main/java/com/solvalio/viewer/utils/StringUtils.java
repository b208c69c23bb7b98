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

/**
 * Helpers for the viewer's texts and geometry.
 */
public class StringUtils {
	/**
	 * Whether the text is null or empty.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static void scaleRect(RectF rect, float scale) {
		rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
	}

	/**
	 * Maps a rectangle of the page to view pixels relative to its page view, as AnnotComponent
	 * does, grown by buffer on each side.
	 */
	public static void convPdfToScreen(RectF rect, PDFPage page, QPDFViewerView viewer, int buffer) {
		PageMatrix mat = Hashes.rotationMatrix(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height());
		mat.matrix.preTranslate(-page.getDisplayX(), -page.getDisplayY());
		mat.matrix.mapRect(rect);
		scaleRect(rect, viewer.getCurrentScale());
		rect.inset(-buffer, -buffer);
	}

	public static void showMessage(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	public static void showError(Activity activity, Exception e) {
		showMessage(activity, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/**
	 * The icon image of the name and size from /images/ on the class path, or null.
	 */
	public static Bitmap getIconBitmap(String name, int dimension, Context context, Class<?> owner) {
		return BitmapFactory.decodeStream(owner.getResourceAsStream("/images/" + name + dimension + ".png")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
