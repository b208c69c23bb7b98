/*
 * Holds a PDF real number as a double and writes it in plain decimal form.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A PDF real number. It is written without an exponent, which PDF does not allow, with at most
 * six decimals and no trailing zeros: 612.0 gives "612" and 0.1f gives "0.1".
 */
public class RealNumber extends PDFObject {
	private final double value;

	public RealNumber(double value) {
		this.value = value;
	}

	@Override
	public double toDouble() {
		return value;
	}

	@Override
	public PDFObject copy() {
		return new RealNumber(value);
	}

	@Override
	public void write(CountingOutput out, ObjectStoreBase target, int num, int gen) throws IOException {
		// The BigDecimal keeps the double's exact binary value, so 0.1f (0.100000001490116...)
		// rounds to 0.100000 and strips to 0.1, while 612.0 strips to 6.12E+2, which toPlainString
		// writes as 612. A NaN or infinite value makes the BigDecimal constructor throw
		// NumberFormatException.
		out.write(new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
	}
}
