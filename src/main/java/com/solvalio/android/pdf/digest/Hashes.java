/*
 * Static helpers with no shared state beyond one SecureRandom for file identifiers. The rotation
 * helpers all end in the four-argument form, which builds the matrix and the rotated page size
 * together.
 */
package com.solvalio.android.pdf.digest;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PDFObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Small helpers for numbers, strings, identifiers and page rotation.
 */
public final class Hashes {
	private static final SecureRandom RANDOM = new SecureRandom();

	private Hashes() {
	}

	/**
	 * The number as an int; null or a value that is not a number gives 0.
	 */
	public static int toInt(PDFObject obj) {
		// The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
		return obj == null ? 0 : (int) obj.toDouble();
	}

	public static float toFloat(PDFObject obj) {
		return obj == null ? 0 : (float) obj.toDouble();
	}

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || "".equals(obj); //$NON-NLS-1$
	}

	/**
	 * New bytes for a file identifier.
	 */
	public static byte[] newFileId() {
		// Sixteen random bytes, different on each call.
		byte[] id = new byte[16];
		RANDOM.nextBytes(id);
		return id;
	}

	/**
	 * The SHA-1 digest of the string's UTF-8 bytes in hex, the same on every run.
	 */
	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			// Two lowercase hex digits per byte, 40 characters in all.
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xFF)); //$NON-NLS-1$
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Compares two URLs by their text; URL.equals would resolve the hosts.
	 */
	public static boolean areEqual(URL a, URL b) {
		// Two nulls are equal; a null and a URL are not.
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}

	public static boolean equalsValue(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static PageMatrix rotationMatrix(int rotation, float width, float height) {
		return rotationMatrix(rotation, 1f, width, height);
	}

	public static PageMatrix rotationMatrix(int rotation, RectF box) {
		return rotationMatrix(rotation, 1f, box.width(), box.height());
	}

	/**
	 * Scales a width by height page and turns it clockwise by the rotation, then moves it back
	 * to the origin.
	 */
	public static PageMatrix rotationMatrix(int rotation, float scale, float width, float height) {
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postRotate(rotation);
		RectF bounds = new RectF(0, 0, width, height);
		m.mapRect(bounds);
		// The bounds of the rotated page are moved to start at 0,0. With rotation 90, width 600
		// and height 800, the page maps to left -800 and top 0, so the translation is 800 across.
		m.postTranslate(-bounds.left, -bounds.top);
		float[] size = { width, height };
		// mapVectors skips the translation, so the size is the rotated vector: (600, 800) becomes
		// (-800, 600).
		m.mapVectors(size);
		return new PageMatrix(m, new PointF(size[0], size[1]));
	}
}
