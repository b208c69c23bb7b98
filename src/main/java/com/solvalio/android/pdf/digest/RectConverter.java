/*
 * Static conversions between PDF arrays and numbers and Java values; toRect reads four numbers
 * through Hashes.toFloat and orders each pair.
 */
package com.solvalio.android.pdf.digest;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StringObject;

/**
 * Conversions between PDF rectangles, numbers and strings and their Java forms.
 */
public final class RectConverter {
	private RectConverter() {
	}

	/**
	 * A PDF rectangle [x1 y1 x2 y2] as a RectF with left &lt;= right and top &lt;= bottom, or null
	 * for null or a short array.
	 */
	public static RectF toRect(ArrayObject array) throws PDFException {
		if (array == null || array.size() < 4)
			return null;
		float x1 = Hashes.toFloat(array.get(0));
		float y1 = Hashes.toFloat(array.get(1));
		float x2 = Hashes.toFloat(array.get(2));
		float y2 = Hashes.toFloat(array.get(3));
		// [10 20 5 2] becomes left 5, top 2, right 10, bottom 20; entries past the fourth are
		// ignored.
		return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}

	/**
	 * Writes the corners in the given order as RealNumber entries, without reordering.
	 */
	public static ArrayObject toArray(float x1, float y1, float x2, float y2) {
		ArrayObject array = new ArrayObject();
		array.add(new RealNumber(x1));
		array.add(new RealNumber(y1));
		array.add(new RealNumber(x2));
		array.add(new RealNumber(y2));
		return array;
	}

	public static int getIntOrDefault(PDFObject obj, int defaultValue) {
		// Only the three number types count; a RealNumber of 7.8 gives 7, and a name or null gives
		// the default.
		if (obj instanceof IntegerNumber || obj instanceof LongNumber || obj instanceof RealNumber)
			return (int) obj.toDouble();
		return defaultValue;
	}

	/**
	 * The text of the string, or null.
	 */
	public static String toText(StringObject s) {
		return s == null ? null : s.getStringValue();
	}
}
