/*
 * Runs ExampleActivity under Robolectric as a JUnit test and reports what happened: the page count
 * and first page's text of the document the viewer loaded, or the viewer's latest toast when
 * nothing was loaded, then a PNG of the whole window. The PDF path comes from the pdf system
 * property and the output file from png.
 */
package com.solvalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdfProcess.PDFDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts ExampleActivity under Robolectric on the PDF of -Dpdf, prints its page count and the
 * text of page 1 (or the viewer's message when it cannot open the file, or that the text may not
 * be extracted), and writes a PNG of the screen to -Dpng (target/example.png).
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		Intent intent = new Intent().putExtra("pdf", System.getProperty("pdf"));
		// setup() takes the activity through create, start and resume, so onCreate has already
		// handed the path to the viewer.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// Runs whatever is queued on the paused main looper, so any work the viewer posted while
		// loading has finished before its document is read.
		shadowOf(Looper.getMainLooper()).idle();
		PDFDocument doc = activity.viewer.getDocument();
		// A null document means loading failed, and the viewer's message is then read back from
		// the latest toast.
		if (doc == null)
			System.out.println("The viewer says: " + ShadowToast.getTextOfLatestToast());
		else {
			System.out.println("Pages: " + doc.getPageCount());
			try {
				// Page indexes start at 0, so index 0 is page 1; a document whose permissions
				// forbid text extraction throws PDFPermissionException instead.
				System.out.println("Text of page 1:\n" + doc.getText(0));
			} catch (PDFPermissionException e) {
				System.out.println("The text of page 1 may not be extracted: " + e.getMessage());
			}
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/example.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}
}
