/*
 * Implements BitmapCache with tile pixels held by native qutils code. Callers draw a tile into the
 * one Bitmap from getCachingBitmap, then cacheBitmap copies it into an int array and stores it
 * natively under the shot index. render has native code fill renderBuffer and draws that array at
 * the given position.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.solvalio.viewer.cache.BitmapCache;
import com.solvalio.viewer.cache.TileSize;

public class NativeBitmapCache21 implements BitmapCache {
	static boolean nativeLoaded = false;

	static {
		try {
			System.loadLibrary("qutils");
			nativeLoaded = true;
			Log.w("Cache", "Native 2.1 Found");
		} catch (Throwable t) {
			Log.w("Cache", "No 2.1 Utils: " + t.getMessage());
		}
	}
	
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}
	
	/**
	 * Both buffers hold exactly one tile of TileSize.width by TileSize.height pixels and are
	 * reused on every call.
	 */
	int[] pixels = new int[TileSize.width * TileSize.height];
	int[] renderBuffer = new int[TileSize.width * TileSize.height];
	
	Bitmap bitmap;
	
	public NativeBitmapCache21() {
		bitmap = Bitmap.createBitmap(TileSize.width, TileSize.height, Bitmap.Config.ARGB_8888);
	}
	
	@Override
	public native int init(int width, int height, int totalShots);
	public native void cacheBitmap(int[] data, int shotIndex);
	public native void getBitmap(int[] data, int shotIndex);

	@Override
	public void render(Canvas canvas, int shotIndex, int x, int y) {
		getBitmap(renderBuffer, shotIndex);
		canvas.drawBitmap(renderBuffer, 0, TileSize.width, x, y, TileSize.width, TileSize.height, true, null);
	}

	@Override
	public void render(Canvas canvas, int shotIndex, float scale, int x, int y) {
		// Coordinates are scaled too, so with scale 2 and x 10 the tile lands at 20; restore
		// undoes the scale for later drawing.
		canvas.save ();
		canvas.scale(scale, scale);
		getBitmap(renderBuffer, shotIndex);
		canvas.drawBitmap(renderBuffer, 0, TileSize.width, x, y, TileSize.width, TileSize.height, true, null);
		canvas.restore();
	}

	@Override
	public Bitmap getCachingBitmap(int shotIndex) {
		return bitmap;
	}

	@Override
	public void cacheBitmap(Bitmap cachingBitmap, int shotIndex) {
        // The bitmap must be no larger than one tile, because pixels holds only TileSize.width by
        // TileSize.height values.
        cachingBitmap.getPixels(pixels, 0, cachingBitmap.getWidth(), 0, 0, cachingBitmap.getWidth(), cachingBitmap.getHeight());    
        cacheBitmap (pixels, shotIndex);
	}
}
