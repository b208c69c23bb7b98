/*
 * Defines how page tiles are stored and drawn. A caller sizes the cache with init, asks
 * getCachingBitmap for a bitmap to draw a tile into, stores it with cacheBitmap, then draws it
 * with render. Indexes run from 0 to below the count init returns.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A store of page tiles (shots) of TileSize, each drawn into the caching bitmap and kept under
 * its index.
 */
public interface BitmapCache {
	/**
	 * Makes room for totalShots tiles of width by height; returns the number of tiles kept.
	 */
	int init(int width, int height, int totalShots);

	/**
	 * Stores the bitmap as the tile at the index, replacing any earlier one.
	 */
	void cacheBitmap(Bitmap cachingBitmap, int shotIndex);

	/**
	 * The bitmap to draw a tile into before it is cached under the index.
	 */
	Bitmap getCachingBitmap(int shotIndex);

	/**
	 * Draws the stored tile with its top left corner at x, y on the canvas.
	 */
	void render(Canvas canvas, int shotIndex, int x, int y);

	/**
	 * Like the plain render, with the scale applied as well.
	 */
	void render(Canvas canvas, int shotIndex, float scale, int x, int y);
}
