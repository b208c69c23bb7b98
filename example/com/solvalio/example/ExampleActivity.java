/*
 * Shows a PDF in a NotesViewer that fills this activity's screen, taking the file's path from the
 * "pdf" extra of the intent that started it.
 */
package com.solvalio.example;

import android.app.Activity;
import android.os.Bundle;

import com.solvalio.notes.viewer.NotesViewer;

/**
 * An app screen that shows the PDF whose path the starting intent gives under "pdf", in the
 * annotating viewer.
 */
public class ExampleActivity extends Activity {
	/**
	 * Package-visible so a test in the same package can read the loaded document from it.
	 */
	NotesViewer viewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewer = new NotesViewer(this);
		viewer.setActivity(this);
		setContentView(viewer);
		viewer.loadDocument(getIntent().getStringExtra("pdf"));
	}
}
