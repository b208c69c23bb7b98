/*
 * Reads and writes the creation date, modification date and producer in the Info dictionary of a
 * store's trailer, next to a page count fixed at construction. Getters return null when the Info
 * dictionary, the key or a string value is missing. Setters create the Info dictionary on first
 * use. Dates pass through parseDate and formatDate, which convert between Date and the PDF date
 * string.
 */
package com.solvalio.android.pdfProcess.xref;

import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The document information read from and written to the /Info dictionary of a store's trailer.
 * Dates take the PDF form D:YYYYMMDDHHmmSSOHH'mm'.
 */
public class DocumentInfoImpl implements DocumentInfo {
	private final int pageCount;
	private final ObjectStoreBase store;

	public DocumentInfoImpl(int pageCount, ObjectStoreBase store) {
		this.pageCount = pageCount;
		this.store = store;
	}

	public int getPageCount() {
		return pageCount;
	}

	private String getString(String key) {
		try {
			PDFObject info = store.getTrailer().get("Info"); //$NON-NLS-1$
			// A missing or non-dictionary Info entry, or a key whose value is not a string, yields
			// null rather than an error.
			PDFObject value = info instanceof Dictionary ? ((Dictionary) info).get(key) : null;
			return value instanceof StringObject ? ((StringObject) value).getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	private void setString(String key, String value) throws PDFException {
		PDFObject info = store.getTrailer().get("Info"); //$NON-NLS-1$
		if (!(info instanceof Dictionary)) {
			info = new Dictionary();
			store.getTrailer().putDictionary("Info", info); //$NON-NLS-1$
		}
		((Dictionary) info).set(key, new StringObject(value));
	}

	private static Date parseDate(String text) {
		if (text == null)
			return null;
		// Removing apostrophes turns an offset such as +05'30' into +0530, the form the Z pattern
		// letter reads.
		text = text.replace("'", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (text.startsWith("D:")) //$NON-NLS-1$
			text = text.substring(2);
		int digits = 0;
		while (digits < Math.min(14, text.length()) && Character.isDigit(text.charAt(digits)))
			digits++;
		if (digits < 4)
			return null;
		String zone = text.substring(digits);
		// An offset that starts with a sign is padded with zeros to a sign plus four digits, so
		// +05 becomes +0500. Anything else, such as Z or nothing, is read as UTC.
		zone = zone.startsWith("+") || zone.startsWith("-") ? (zone + "0000").substring(0, 5) : "+0000"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Missing fields come from the tail of 00000101000000, so a four-digit year alone gets
		// month 01, day 01 and time 000000.
		String time = text.substring(0, digits) + "00000101000000".substring(digits); //$NON-NLS-1$
		try {
			return new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).parse(time + zone); //$NON-NLS-1$
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The date in the PDF form D:YYYYMMDDHHmmSSOHH'mm'.
	 */
	public static String formatDate(Date date) {
		String text = new SimpleDateFormat("'D:'yyyyMMddHHmmssZ", Locale.US).format(date); //$NON-NLS-1$
		// SimpleDateFormat yields D:, 14 digits and a five-character offset such as +0530;
		// splitting after character 19 turns that offset into +05'30'.
		return text.substring(0, 19) + "'" + text.substring(19) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Date getCreationDate() {
		return parseDate(getString("CreationDate")); //$NON-NLS-1$
	}

	public void setCreationDate(Date date) throws PDFException {
		setString("CreationDate", formatDate(date)); //$NON-NLS-1$
	}

	public Date getModifiedDate() {
		return parseDate(getString("ModDate")); //$NON-NLS-1$
	}

	public void setModifiedDate(Date date) throws PDFException {
		setString("ModDate", formatDate(date)); //$NON-NLS-1$
	}

	public String getProducer() {
		return getString("Producer"); //$NON-NLS-1$
	}

	public void setProducer(String producer) throws PDFException {
		setString("Producer", producer); //$NON-NLS-1$
	}
}
