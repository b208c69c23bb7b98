/*
 * Keeps one Bitmap per tile in an array, with no limit beyond the count given to init. Tiles are
 * not kept until cacheBitmap is called. getCachingBitmap reuses a kept bitmap by clearing it, or
 * makes a new one.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The Java bitmap cache: each tile is a bitmap of its own in memory.
 */
public class MemoryBitmapCache implements BitmapCache {
	/**
	 * Starts empty, so any index fails until init is called.
	 */
	private Bitmap[] shots = new Bitmap[0];
	/**
	 * The size of newly made bitmaps; kept bitmaps keep their own size.
	 */
	private int width, height;

	@Override
	public int init(int width, int height, int totalShots) {
		this.width = width;
		this.height = height;
		// A new array drops every tile kept before, and the full count is always accepted.
		shots = new Bitmap[totalShots];
		return totalShots;
	}

	@Override
	public void cacheBitmap(Bitmap cachingBitmap, int shotIndex) {
		// The cache keeps this exact bitmap. Later drawing into it changes the kept tile.
		shots[shotIndex] = cachingBitmap;
	}

	@Override
	public Bitmap getCachingBitmap(int shotIndex) {
		// With no tile kept, a new bitmap is made but not stored. The caller must pass it to
		// cacheBitmap to keep it.
		if (shots[shotIndex] == null)
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A kept bitmap is cleared to transparent and handed back for redrawing in place.
		shots[shotIndex].eraseColor(0);
		return shots[shotIndex];
	}

	@Override
	public void render(Canvas canvas, int shotIndex, int x, int y) {
		// The tile at the index must have been stored with cacheBitmap first.
		canvas.drawBitmap(shots[shotIndex], x, y, null);
	}

	@Override
	public void render(Canvas canvas, int shotIndex, float scale, int x, int y) {
		canvas.save();
		// x and y are scaled too, since the canvas is scaled before drawing. With scale 2 and x
		// 10, the tile lands at 20 on screen.
		canvas.scale(scale, scale);
		render(canvas, shotIndex, x, y);
		// restore undoes the scale, so later drawing on the canvas is unaffected.
		canvas.restore();
	}
}
