/*
 * Turns an Android Bitmap into an 8-bit DeviceRGB image XObject. With the JPEG setting, the
 * bitmap's own JPEG encoding at the given quality becomes DCTDecode data. Any other compression
 * value unpacks the pixels into RGB triples marked FlateDecode.
 */
package com.solvalio.android.pdfProcess.xref;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdfProcess.ImageParam;

import java.io.ByteArrayOutputStream;

/**
 * An image XObject made from a Bitmap: its RGB samples, Flate or JPEG compressed.
 */
public class ImageStream extends StreamObject {
	/**
	 * dpiX and dpiY are the bitmap's resolution; at 72 a pixel is a point.
	 */
	public ImageStream(Bitmap bitmap, int dpiX, int dpiY, int compression, int quality) {
		super(new Dictionary());
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		set("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		set("Subtype", new NameObject("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		set("Width", new IntegerNumber(w)); //$NON-NLS-1$
		set("Height", new IntegerNumber(h)); //$NON-NLS-1$
		set("ColorSpace", new NameObject("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
		set("BitsPerComponent", new IntegerNumber(8)); //$NON-NLS-1$
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		if (compression == ImageParam.JPEG) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
			set("Filter", new NameObject("DCTDecode")); //$NON-NLS-1$ //$NON-NLS-2$
			// The JPEG bytes are stored whole, since DCTDecode data is the compressed image file
			// itself.
			data = jpeg.toByteArray();
		} else {
			byte[] rgb = new byte[w * h * 3];
			// Each ARGB pixel becomes three bytes and alpha is dropped, so 0xFF336699 yields 0x33
			// 0x66 0x99. The array is width times height times 3 long.
			for (int i = 0; i < pixels.length; i++) {
				rgb[3 * i] = (byte) Color.red(pixels[i]);
				rgb[3 * i + 1] = (byte) Color.green(pixels[i]);
				rgb[3 * i + 2] = (byte) Color.blue(pixels[i]);
			}
			set("Filter", new NameObject("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
			setStreamData(rgb);
		}
	}
}
