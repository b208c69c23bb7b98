/*
 * Implements BitmapCache with tiles stored by native qcache code, passing Bitmap objects straight
 * to native methods instead of int arrays. getCachingBitmap returns the same cachingBitmap for
 * every index, and cacheBitmap then stores it under the shot index. render has native code fill
 * renderBitmap and draws it through a matrix.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.solvalio.viewer.cache.BitmapCache;
import com.solvalio.viewer.cache.TileSize;

public class NativeBitmapCache22 implements BitmapCache {
	static boolean nativeLoaded = false;

	static {
		try {
			System.loadLibrary("qcache");
			nativeLoaded = true;
			Log.w("Cache", "Native 2.2 Found");
		} catch (Throwable t) {
			Log.w("Cache", "No 2.2 Utils: " + t.getMessage());
		}
	}
	
	public static boolean isNativeAvailable() {
		return nativeLoaded;
	}
	
	Bitmap renderBitmap;
	Bitmap cachingBitmap;
	private Matrix paintMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix ();
	
	public NativeBitmapCache22() {
		renderBitmap = Bitmap.createBitmap(TileSize.width, TileSize.height, Bitmap.Config.ARGB_8888);
		cachingBitmap = Bitmap.createBitmap(TileSize.width, TileSize.height, Bitmap.Config.ARGB_8888);
	}
	
	@Override
	public native int init(int width, int height, int totalShots);
	@Override
	public native void cacheBitmap(Bitmap bitmap, int shotIndex);
	public native void getBitmap(Bitmap bitmap, int shotIndex);

	@Override
	public void render(Canvas canvas, int shotIndex, int x, int y) {
		// Copying baseMatrix, which is never changed here, resets the matrix each call, so offsets
		// from earlier calls do not accumulate.
		paintMatrix.set (baseMatrix);
		paintMatrix.preTranslate (x, y);
		getBitmap(renderBitmap, shotIndex);
		canvas.drawBitmap (renderBitmap, paintMatrix, null);
	}

	@Override
	public void render(Canvas canvas, int shotIndex, float scale, int x, int y) {
		// preScale then preTranslate maps a point p to scale times (p plus x,y), so scale 2 and x
		// 10 put the tile's left edge at 20.
		paintMatrix.set (baseMatrix);
		paintMatrix.preScale (scale, scale);
		paintMatrix.preTranslate (x, y);
		getBitmap(renderBitmap, shotIndex);
		canvas.drawBitmap (renderBitmap, paintMatrix, null);
	}

	@Override
	public Bitmap getCachingBitmap(int shotIndex) {
		return cachingBitmap;
	}
}
