/*
 * Renders page content as fixed-size tiles held in a memory bitmap cache, so later draws at the
 * same scale copy cached tiles instead of rendering the page. shots maps a tile key to a cache
 * slot in least-recently-accessed order, free holds unused slots, and freeShot takes a free slot
 * or reclaims the one used longest ago. paint first checks whether any visible tile is missing,
 * renders the whole page once if so, fills slots from that bitmap, then draws the visible slots.
 */
package com.solvalio.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.cache.BitmapCache;
import com.solvalio.viewer.cache.MemoryBitmapCache;
import com.solvalio.viewer.cache.TileSize;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws pages in tiles of TileSize: the page is rendered through PDFPage.getBitmap at the scale,
 * cut into tiles kept in a BitmapCache, and the tiles used longest ago make room for new ones.
 */
public class TileFactory {
	private static final int TOTAL_SHOTS = 48;
	private final BitmapCache cache = new MemoryBitmapCache();
	/**
	 * Access order (the third argument) moves an entry to the end on get or put, so the iterator's
	 * first entry is the tile used longest ago.
	 */
	private final LinkedHashMap<String, Integer> shots = new LinkedHashMap<String, Integer>(16, 0.75f, true);
	private final ArrayDeque<Integer> free = new ArrayDeque<Integer>();
	private final int capacity;

	public TileFactory() {
		// capacity comes from init's result, not TOTAL_SHOTS, and clear then puts slots 0 to
		// capacity - 1 in free.
		capacity = cache.init(TileSize.width, TileSize.height, TOTAL_SHOTS);
		clear();
	}

	/**
	 * Forgets every tile, so pages are rendered again.
	 */
	public void clear() {
		shots.clear();
		free.clear();
		for (int i = 0; i < capacity; i++)
			free.add(i);
	}

	private int freeShot() {
		if (free.isEmpty()) {
			Iterator<Map.Entry<String, Integer>> eldest = shots.entrySet().iterator();
			// The evicted key is removed as its slot is handed back, so no key is left pointing at
			// a slot now reused.
			free.add(eldest.next().getValue());
			eldest.remove();
		}
		return free.poll();
	}

	/**
	 * Draws the tiles of the page at the scale that meet the canvas's clip, rendering those not
	 * cached.
	 */
	public void paint(Canvas canvas, PDFPage page, float scale) throws PDFException {
		int width = (int) Math.ceil(page.getDisplayWidth() * scale), height = (int) Math.ceil(page.getDisplayHeight() * scale);
		Rect clip = canvas.getClipBounds();
		boolean missing = false;
		// This pass only decides whether to render at all; tiles on the right and bottom edges may
		// reach past the page.
		for (int y = 0; y < height; y += TileSize.height)
			for (int x = 0; x < width; x += TileSize.width)
				missing |= Rect.intersects(clip, new Rect(x, y, x + TileSize.width, y + TileSize.height)) && !shots.containsKey(key(page, scale, x, y));
		Bitmap rendered = missing ? page.getBitmap(width, height, false) : null;
		// A page rendered is cut into all its tiles when they fit in the cache, so that scrolling
		// over it does not render it again.
		boolean all = rendered != null && ((width + TileSize.width - 1) / TileSize.width) * ((height + TileSize.height - 1) / TileSize.height) <= capacity;
		// With a width of 600 and a tile width of 256, for example, this loop visits x = 0, 256
		// and 512, the same three columns counted above.
		for (int y = 0; y < height; y += TileSize.height) {
			for (int x = 0; x < width; x += TileSize.width) {
				boolean visible = Rect.intersects(clip, new Rect(x, y, x + TileSize.width, y + TileSize.height));
				if (!visible && !all)
					continue;
				String key = key(page, scale, x, y);
				Integer shot = shots.get(key);
				// rendered is not null here: a visible missing tile set missing, and an invisible
				// one is reached only when all holds, which needs rendered.
				if (shot == null) {
					shot = freeShot();
					Bitmap tile = cache.getCachingBitmap(shot);
					// Drawing at (-x, -y) puts the page's point (x, y) at the tile's origin.
					new Canvas(tile).drawBitmap(rendered, -x, -y, null);
					cache.cacheBitmap(tile, shot);
					shots.put(key, shot);
				}
				if (visible)
					cache.render(canvas, shot, x, y);
			}
		}
		// Only the full-page bitmap is recycled; the tiles live on in the cache.
		if (rendered != null)
			rendered.recycle();
	}

	private static String key(PDFPage page, float scale, int x, int y) {
		// The scale is part of the key, so after a zoom new tiles are made and the old ones age
		// out of shots.
		return System.identityHashCode(page) + "/" + scale + "/" + x + "/" + y; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
