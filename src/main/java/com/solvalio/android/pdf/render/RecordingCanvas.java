/*
 * Wraps an Android Picture whose recording starts in the constructor. The exposed canvas takes
 * clips, transforms and drawing until endRecording, and after that getPicture holds the result.
 */
package com.solvalio.android.pdf.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;

import com.solvalio.android.pdfProcess.IPicture;

/**
 * A canvas that records what is drawn on it into a Picture.
 */
public class RecordingCanvas implements IPicture {
	private final Picture picture = new Picture();
	public final Canvas canvas;

	public RecordingCanvas(int width, int height) {
		// Drawing reaches the picture only between this call and endRecording.
		canvas = picture.beginRecording(width, height);
	}

	public void setClip(int left, int top, int right, int bottom) {
		canvas.clipRect(left, top, right, bottom);
	}

	public void transform(Matrix matrix) {
		canvas.concat(matrix);
	}

	public void translate(float dx, float dy) {
		canvas.translate(dx, dy);
	}

	public void endRecording() {
		picture.endRecording();
	}

	public Picture getPicture() {
		return picture;
	}
}
