package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.CharCodeMap;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.content.ObjectParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class CMapFont extends CMapBase {
	
	private CodeSpaceIndex	codeSpaces;

	private boolean			codeSpacesUnordered	= false;

	private int	writingMode;

	private PDFObject		lastToken	= null;
	
	public CMapFont(InputStream is) throws PDFException {
		super(is);
	}

	public CMapFont(String cmapName) throws PDFException {
		super(cmapName);
	}

	private LongRange readRange(ContentStream cs, StringObject first) throws PDFException {

		PDFObject obj = ObjectParser.read(cs);

		if (!(obj instanceof StringObject))
			throw new PDFException("Invalid CMap mapping.");

		StringObject second = (StringObject) obj;

		long start = toCode(first);
		long end = toCode(second);

		obj = ObjectParser.read(cs);

		if (!(obj instanceof IntegerNumber))
			throw new PDFException("Invalid CMap mapping.");

		IntegerNumber mapVal = (IntegerNumber) obj;

		return new LongRange(start, end, mapVal.intValue());
	}

	private void parseToken(ContentStream cs, PDFObject obj) throws PDFException {
		if (obj.isKeyword("endcmap")) {
			// End of the cmap, nothing to read
		} else if (obj.isKeyword("begincodespacerange")) {
			readCodespaceRange(cs);
		} else if (obj.isKeyword("beginnotdefrange")) {
			readNotdefRanges(cs);
		} else if (obj.isKeyword("beginnotdefchar")) {
			readNotdefChars(cs);
		} else if (obj.isKeyword("begincidchar")) {
			readCharMappings(cs, "endcidchar", cidCharMap, cidCharTable);
		} else if (obj.isKeyword("begincidrange")) {
			readRangesUntil(cs, "endcidrange");
		}
	}
	private void parseEmbedded(InputStream is) throws PDFException {
		ContentStream cs = new ContentStream(is);

		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject)) {
			parseToken(cs, obj);

			obj = ObjectParser.read(cs);
		}
	}
	private void readCodespaceRange(ContentStream cs) throws PDFException {
		codeSpaces = new CodeSpaceIndex();

		LongRangeMatcher lastRange = null;

		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject) && !obj.isKeyword("endcodespacerange")) {
			if (obj instanceof StringObject) {
				StringObject first = (StringObject) obj;

				obj = ObjectParser.read(cs);

				if (!(obj instanceof StringObject))
					throw new PDFException("Invalid CMap mapping.");
					
				StringObject second = (StringObject) obj;

				long start = toCode(first);
				long end = toCode(second);

				int dataLen = first.getBytes().length;

				LongRangeMatcher curRange = new LongRangeMatcher(start, end, dataLen);

				if (!codeSpacesUnordered) {
					if (lastRange != null && lastRange.compareTo(curRange) > 0) {
						codeSpacesUnordered = true;
					}
				}

				lastRange = curRange;

				codeSpaces.add(curRange);

			}

			obj = ObjectParser.read(cs);
		}
	}

	/**
	 * Appends the character mapped from the code at inFileIndex and returns the number of chars the code takes,
	 * as given by its code space.
	 */
	public int appendMapped(StringBuffer text, char[] mapped, int inFileIndex) {
		int length = 2;

		LongRangeMatcher matcher = codeSpaces == null ? null : (LongRangeMatcher) codeSpaces.lookup(mapped[inFileIndex]);

		if (matcher != null) {
			length = matcher.getCodeLength();
		}

		int pdfCode = 0;

		for (int index = 0; index < length; index++) {
			if (inFileIndex + index >= mapped.length)
				break;

			pdfCode <<= 8;
			pdfCode += mapped[inFileIndex + index];
		}

		// Look up the code in the mapping table.
		Object c = lookupValue(pdfCode);

		if (c == null) {
			text.append('\u0000');
		} else if (c instanceof Long) {
			text.append((char) ((Long) c).intValue());
		} else if (c instanceof Integer) {
			text.append((char) ((Integer) c).intValue());
		}

		return length;
	}

	@Override
	protected void finish() {
		super.finish();

		if (codeSpacesUnordered && codeSpaces != null) {
			codeSpaces.finish();
		}
	}

	protected void readRangesUntil(ContentStream cs, String terminalToken) throws PDFException {
		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject) && !obj.isKeyword(terminalToken)) {
			if (obj instanceof StringObject) {
				StringObject first = (StringObject) obj;

				LongRange range = readRange(cs, first);

				if (!cidRangesUnordered && cidLastRange != null && cidLastRange.compareTo(range) > 0)
					cidRangesUnordered = true;

				cidLastRange = range;
				cidIndex.add(range);

				LongRange reverse = new LongRange(range.base, range.base + range.high - range.low, range.low);

				if (!cidHighUnordered && cidHighLast != null && cidHighLast.compareTo(reverse) > 0)
					cidHighUnordered = true;

				cidHighLast = reverse;

				cidRanges.add(reverse);
			}

			obj = ObjectParser.read(cs);
		}
	}
	protected void readCharMappings(ContentStream cs, String terminator, CharCodeMap charMap, Hashtable table)
	throws PDFException {
		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject) && !obj.isKeyword(terminator)) {
			if (obj instanceof StringObject) {
				StringObject first = (StringObject) obj;

				obj = ObjectParser.read(cs);

				if (!(obj instanceof IntegerNumber))
					throw new PDFException("Invalid CMap mapping.");

				long start = toCode(first);
				int val = ((IntegerNumber) obj).intValue();

				charMap.put(start, new Integer(val));

				table.put(new Integer(val), new Long(start));
			}

			obj = ObjectParser.read(cs);
		}
	}

	protected void readNotdefChars(ContentStream cs) throws PDFException {
		readCharMappings(cs, "endnotdefchar", notdefCharMap, notdefCharTable);
	}

	protected void readNotdefRanges(ContentStream cs) throws PDFException {
		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject) && !obj.isKeyword("endnotdefrange")) {
			if (obj instanceof StringObject) {
				StringObject first = (StringObject) obj;

				LongRange range = readRange(cs, first);

				if (!notdefRangesUnordered && notdefLastRange != null && notdefLastRange.compareTo(range) > 0)
					notdefRangesUnordered = true;
				notdefLastRange = range;

				notdefIndex.add(range);

				notdefRanges.add(new LongRange(range.base, range.base + range.high - range.low, range.low));
			}

			obj = ObjectParser.read(cs);
		}
	}

	@Override
	protected void parse(InputStream is) throws PDFException {
		ContentStream cs = new ContentStream(is);

		PDFObject obj = ObjectParser.read(cs);

		while (!(obj instanceof EOFObject)) {
			
			if(obj.isName("WMode")) {
				obj = ObjectParser.read(cs);
				if (obj instanceof IntegerNumber)
					writingMode = ((IntegerNumber)obj).intValue();
			} else {
				if(obj.isKeyword("usecmap")) {
					if(lastToken != null) {
						try (InputStream resource = getClass().getResourceAsStream("/assets/cmaps/" + lastToken.getName())) {
							if(resource != null) {
								parseEmbedded(resource);
							}
						} catch (IOException e) {
							// Only closing can fail here; the parent is already read.
						}
					}
				}
				else {
					parseToken(cs, obj);
				}
			}

			lastToken = obj;
			
			obj = ObjectParser.read(cs);
		}
	}

	public int getWritingMode() {
		return writingMode;
	}
	
	/** 
	 * Looks up the character for the given code. When nothing is found, returns null if raw is set,
	 * otherwise a space.
	 */
	public Character getCharacter(char input, boolean raw) {
		
		Object result = lookupCode(input);
		char chk;

		if (result != null) {
			if (result instanceof Long)
				chk = (char) ((Long) result).intValue();
			else if (result instanceof Integer)
				chk = (char) ((Integer) result).intValue();
			else {
				chk = ((String) result).charAt(0);
			}
		} else {
			if (raw)
				return null;

			chk = ' ';
		}

		return new Character(chk);
	}
	public Object lookupCode(char inChar) {
		Object result = notdefCharTable.get(new Integer(inChar));

		// Look for a mapped character in the notdefrange, and if found replace it.
		if (result == null) {
			LongRange range = notdefRanges.lookup(inChar);

			if (range != null) {
				result = new Long(range.valueFor(inChar));
			}
		}

		if (result == null) {
			result = cidCharTable.get(new Integer(inChar));
		}

		if (result == null) {
			LongRange range = cidRanges.lookup(inChar);

			if (range != null) {
				result = new Long(range.valueFor(inChar));
			}
		}
		return result;
	}
}
