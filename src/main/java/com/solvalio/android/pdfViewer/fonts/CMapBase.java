/*
 * Holds the lookup tables that a CMap parser fills, and answers lookups from them. A subclass's
 * parse fills the single code mappings, the range indexes and the unordered flags. finish then
 * sorts whichever indexes were filled out of order. After that, lookupValue and lookupCode read
 * the tables, with single mappings taking precedence over ranges and the main CID mappings over
 * the notdef ones.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.CharCodeMap;
import com.solvalio.android.pdf.objects.StringObject;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A CMap: codes to CIDs (cidchar and cidrange, with notdef mappings), or codes to text
 * (charMap, for ToUnicode). Subclasses parse its body.
 */
public abstract class CMapBase {
	protected Hashtable<Integer, String> charMap = new Hashtable<Integer, String>();
	protected CharCodeMap cidCharMap = new CharCodeMap(), notdefCharMap = new CharCodeMap();
	/**
	 * CID to code, for the single mappings.
	 */
	protected Hashtable cidCharTable = new Hashtable(), notdefCharTable = new Hashtable();
	/**
	 * Code ranges (cidIndex, notdefIndex) and the reverse CID ranges (cidRanges, notdefRanges).
	 */
	protected CodeSpaceIndex cidIndex = new CodeSpaceIndex(), cidRanges = new CodeSpaceIndex();
	protected CodeSpaceIndex notdefIndex = new CodeSpaceIndex(), notdefRanges = new CodeSpaceIndex();
	protected LongRange cidLastRange, cidHighLast, notdefLastRange;
	protected boolean cidRangesUnordered, cidHighUnordered, notdefRangesUnordered;

	protected CMapBase(InputStream is) throws PDFException {
		// parse runs inside this constructor, before the subclass's own field initializers and
		// constructor body, so it can rely only on the fields declared here.
		parse(is);
		finish();
	}

	/**
	 * A predefined CMap, read from the classpath folder /assets/cmaps/.
	 */
	protected CMapBase(String cmapName) throws PDFException {
		this(open(cmapName));
	}

	private static InputStream open(String cmapName) throws PDFException {
		// An absent resource throws rather than giving an empty CMap.
		InputStream in = CMapBase.class.getResourceAsStream("/assets/cmaps/" + cmapName); //$NON-NLS-1$
		if (in == null)
			throw new PDFException("CMap " + cmapName + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
		return in;
	}

	protected abstract void parse(InputStream is) throws PDFException;

	/**
	 * Sorts the range lists that were read out of order.
	 */
	protected void finish() {
		// Sorting puts the ranges in start order, so lookup then returns the range with the lowest
		// start that holds the code.
		if (cidRangesUnordered)
			cidIndex.finish();
		if (cidHighUnordered)
			cidRanges.finish();
		if (notdefRangesUnordered) {
			notdefIndex.finish();
			notdefRanges.finish();
		}
	}

	/**
	 * The code of a CMap string: its bytes, most significant first.
	 */
	protected long toCode(StringObject string) {
		long code = 0;
		for (byte b : string.getBytes())
			code = (code << 8) | (b & 0xFF);
		return code;
	}

	/**
	 * The CID of a code (Integer for a single mapping, Long from a range), or null.
	 */
	public Object lookupValue(int code) {
		Object cid = cidCharMap.get(code);
		// Ranges are tried only when there is no single mapping, and the cast keeps only the low
		// 16 bits of the code for the range lookup.
		LongRange range = cid == null ? cidIndex.lookup((char) code) : null;
		if (range != null)
			return range.valueFor((char) code);
		if (cid == null)
			cid = notdefCharMap.get(code);
		range = cid == null ? notdefIndex.lookup((char) code) : null;
		return range != null ? (Object) range.valueFor((char) code) : cid;
	}

	/**
	 * The text of a code (String), else its CID as lookupValue gives it, or null.
	 */
	public Object lookupCode(int code) {
		String text = charMap.get(code);
		// ToUnicode text wins over any CID mapping for the same code.
		return text != null ? text : lookupValue(code);
	}
}
