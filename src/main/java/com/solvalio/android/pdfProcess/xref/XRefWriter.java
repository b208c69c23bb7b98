/*
 * Collects object offsets and writes them as a PDF cross-reference section, either as a classic
 * xref table or as a cross-reference stream object. addEntry records each object's number,
 * generation and offset as given; both writers sort the entries with Collections.sort and add a
 * base offset when writing. With trailer set, a full section numbered from object 0 is produced,
 * with gaps filled by free entries; otherwise consecutive object numbers are grouped into runs
 * written as subsections or as an Index array. A non-incremental writer seeds the list with the
 * object 0 free entry of generation 65535.
 */
package com.solvalio.android.pdfProcess.xref;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdf.io.ByteArrayBuilder;
import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XRefWriter {
	/**
	 * Zero-padded to the fixed 10-digit offset and 5-digit generation fields of a classic table
	 * line.
	 */
	private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000"); 
	private static final DecimalFormat generationFormat = new DecimalFormat("00000"); 
	
	private boolean incremental;
	/**
	 * Raw Vector of XRefEntry; elements are cast on each read.
	 */
	private Vector entries;
	
	public XRefWriter(boolean incremental) {
		this.incremental = incremental;
		entries = new Vector();
		
		// Object 0 heads the free list at generation 65535; an incremental writer leaves it out.
		if (!this.incremental) {
			entries.addElement(new XRefFreeEntry(0, 65535));
		}
	}
	
	/**
	 * Smallest byte count from 1 to 8 that holds the value: 255 needs 1, 256 needs 2, and 70000
	 * needs 3 because 65536 ≤ 70000 < 16777216; values of 256^7 or more get 8.
	 */
	private int byteCount(long value) {
		int count = 1;
		
		while (count < 8) {
			if (value < Math.pow(256, count)) return count;
			
			++count;
		}
		
		return 8;
	}
	
	/**
	 * Writes the low `bytes` bytes of value, most significant first; 0x1234 in 3 bytes gives 00 12
	 * 34, and any higher bytes are dropped.
	 */
	private void writeBigEndian(ByteArrayBuilder stream, long value, int bytes) {
		int shift = (bytes - 1) * 8;
		
		for (int i = 0; i < bytes; ++i) {
			stream.append((byte)((value >> shift) & 255));
			
			shift -= 8;
		}
	}
	
	/**
	 * Helper method to write a contiguous subsection of the entries table out as a valid
	 * xref section. 
	 * @param out the stream to receive the subsection data
	 * @param from the entry index of the first element of the subsection
	 * @param to the entry index of the last element of the subsection
	 * @throws IOException of the command fails to write out
	 */
	private void writeSubsection(CountingOutput out, int from, int to, long baseOffset) throws IOException {
		// The header is the first object number and the entry count; objects 5, 6 and 7 give "5
		// 3".
		int firstId = ((XRefEntry)entries.get(from)).getObjectNumber();
		out.write(firstId + " " + (to - from + 1) + "\n");
		
		while (from <= to) {
			XRefEntry entry = (XRefEntry)entries.get(from);
			
			// Object 0 is written as the free-list head, whatever its stored offset.
			if (entry.getObjectNumber() == 0) {
				out.write(offsetFormat.format(0) + " 65535 f \n");
			} else {
				// Each line is 20 bytes: the 10-digit offset, a space, the 5-digit generation, a
				// space, n, a space and a newline.
				out.write(offsetFormat.format(baseOffset + entry.getOffset()) + " " + generationFormat.format(entry.getGeneration()) + " n \n");
			}
			
			++from;
		}
	}
	
	public int getMaxObjectNumber() {
		int max = 0;
		
		for (int i=0; i<entries.size(); i++) {
			XRefEntry entry = (XRefEntry)entries.get(i);
			
			if (entry.getObjectNumber() > max) {
				max = entry.getObjectNumber();
			}
		}
		
		return max;
	}
	
	/**
	 * Registers a new stream object in the store, sets Type, Size, Prev, Index and W on it,
	 * encodes one row per entry plus one for the stream itself, and writes the object to out.
	 * Returns the position of the object's header, which is also the offset that its own row
	 * records.
	 */
	public long writeXrefStream(ObjectStoreBase pdfReader, CountingOutput out, long streamOffset, long prevXRef, boolean trailer) throws IOException, PDFException {
		Dictionary trailerDictionary = pdfReader.getTrailer();
		
		StreamObject xrefObject = new StreamObject(trailerDictionary);
		ReferenceObject xrefStreamReference = pdfReader.addObject(xrefObject);
		
		xrefObject.set("Type", new NameObject("XRef"));
		// Size counts objects up to and including the xref stream itself.
		xrefObject.set("Size", new IntegerNumber(xrefStreamReference.getObjectNumber() + 1));
		
		if (!incremental) {
			xrefObject.remove("Prev");
		} else {
			xrefObject.set("Prev", new LongNumber(prevXRef));
		}
		
		Collections.sort(entries);

		long maxOffset;
		
		// write out the index array
		if (trailer) {
			xrefObject.remove("Index");
			
			// Trailer mode numbers rows from 0 without gaps, so Index is dropped and only the
			// largest absolute offset is found, to size the offset field.
			maxOffset = ((XRefEntry)entries.get(0)).getOffset() + streamOffset;
			
			for (int q=1; q<entries.size(); q++) {
				maxOffset = Math.max(maxOffset, ((XRefEntry)entries.get(q)).getOffset() + streamOffset);
			}
		} else {
			// Index is built as start/count pairs over runs of consecutive numbers: entries 0, 1,
			// 2, 7, 8 with the stream as object 9 give [0 3 7 3], and with the stream as 12 they
			// give [0 3 7 2 12 1]. At least one entry must exist, since entries.get(0) is read.
			XRefEntry lastEntry = (XRefEntry)entries.get(0);
			int last = lastEntry.getObjectNumber();
			
			maxOffset = lastEntry.getOffset() + streamOffset;

			ArrayObject indexArray = new ArrayObject();
			
			int start = last;
			
			for (int i=1; i<entries.size(); i++) {
				XRefEntry entry = (XRefEntry)entries.get(i);
				maxOffset = Math.max(maxOffset, entry.getOffset() + streamOffset);
				
				if (entry.getObjectNumber() != last + 1) {
					indexArray.add(new IntegerNumber(start));
					indexArray.add(new IntegerNumber(last - start + 1));
					
					start = entry.getObjectNumber();
				}
				
				last = entry.getObjectNumber();
			}
			
			// The stream's own row comes after the last entry, so it either extends the final run
			// or forms its own one-entry run.
			if (xrefStreamReference.getObjectNumber() == (last + 1)) {
				indexArray.add(new IntegerNumber(start));
				indexArray.add(new IntegerNumber(last + 1 - start + 1));
			} else {
				indexArray.add(new IntegerNumber(start));
				indexArray.add(new IntegerNumber(last - start + 1));
				indexArray.add(new IntegerNumber(xrefStreamReference.getObjectNumber()));
				indexArray.add(new IntegerNumber(1));
			}

			xrefObject.set("Index", indexArray);
		}
		
		// The offset field is sized to hold both the largest entry offset and the current end of
		// output, where the stream object will start; the type and last fields get 1 byte each.
		int byteCount = byteCount(Math.max(maxOffset, out.getPosition() + streamOffset));
		
		ArrayObject widthArray = new ArrayObject();
		widthArray.add(new IntegerNumber(1));
		widthArray.add(new IntegerNumber(byteCount));
		widthArray.add(new IntegerNumber(1));
		
		xrefObject.set("W", widthArray);
		
		ByteArrayBuilder xrefStream = new ByteArrayBuilder();
		
		if (trailer) {
			// Builds a gap-free list from 0 up to the stream's number, linking each new filler
			// from the previous free entry through nextFree. For example, entries 0, 1 and 4 yield
			// fillers 2 and 3, with 0 pointing to 2 and 2 pointing to 3. Fillers added after the
			// last entry keep a nextFree of 0.
			XRefFreeEntry xrefFreeEntry = new XRefFreeEntry(0, 65535);

			Vector xrefEntries = new Vector();
			xrefEntries.add(xrefFreeEntry);
			int prev = 0;
			
			for (int i=1; i<entries.size(); i++) {
				XRefEntry entry = (XRefEntry)entries.get(i);
				
				while (entry.getObjectNumber() > prev + 1) {
					XRefFreeEntry filler = new XRefFreeEntry(prev + 1, 0);
					xrefEntries.add(filler);
					++prev;
					
					xrefFreeEntry.setNextFree(prev);
					xrefFreeEntry = filler;
				}
				
				xrefEntries.add(entry);
				prev = entry.getObjectNumber();
			}
			
			while (xrefStreamReference.getObjectNumber() > prev + 1) {
				xrefEntries.add(new XRefFreeEntry(prev + 1, 0));
				++prev;
			}
			
			for (int i=0; i<xrefEntries.size(); i++) {
				XRefEntry entry = (XRefEntry)xrefEntries.get(i);
				
				// Type 0 rows carry the next free number and type 1 rows carry the absolute
				// offset; the trailing byte is written as 0.
				if (entry instanceof XRefFreeEntry) {
					xrefStream.append((byte)0);
					writeBigEndian(xrefStream, ((XRefFreeEntry)entry).getNextFree(), byteCount);
				} else {
					xrefStream.append((byte)1);
					writeBigEndian(xrefStream, entry.getOffset() + streamOffset, byteCount);
				}

				xrefStream.append((byte)0);
			}
		} else {
			// Rows follow the same sorted order as the Index runs; object 0 gets type 0 and every
			// other entry gets type 1.
			for (int i=0; i<entries.size(); i++) {
				XRefEntry entry = (XRefEntry)entries.get(i);
				
				if (entry.getObjectNumber() == 0) {
					xrefStream.append((byte)0);
				} else {
					xrefStream.append((byte)1);
				}

				writeBigEndian(xrefStream, entry.getOffset() + streamOffset, byteCount);
				xrefStream.append((byte)0);
			}
		}
		
		// The stream's own type 1 row, last as in Index or the trailer numbering, points at the
		// object header written just below.
		xrefStream.append((byte)1);
		
		// Taken before any byte of the object is written, so it is the offset of the "N G obj"
		// line.
		long xrefStreamStart = out.getPosition() + streamOffset;
		
		writeBigEndian(xrefStream, xrefStreamStart, byteCount);
		
		xrefStream.append((byte)0);
		xrefObject.setStreamData(xrefStream.toByteArray());
		xrefObject.remove("DecodeParms");
		
		out.write(xrefStreamReference.getObjectNumber() + " " + xrefStreamReference.getGeneration() + " obj\n");
		xrefObject.write(out, null, xrefStreamReference.getObjectNumber(), xrefStreamReference.getGeneration());
		out.write("\nendobj\n");
		
		return xrefStreamStart;
	}
	
	/**
	 * The offset is stored as given; the writers add their base offset later.
	 */
	public void addEntry(ReferenceObject ref, long offset) {
		entries.addElement(new XRefEntry(ref.getObjectNumber(), ref.getGeneration(), offset));
	}

	/**
	 * In trailer mode this writes one subsection from 0 to the largest number, filling gaps with
	 * chained free entries; otherwise each run of consecutive numbers becomes its own subsection.
	 * Each entry serializes itself using the base offset.
	 */
	public void writeXrefTable(CountingOutput fos, long offset, boolean trailer) throws IOException {
		Collections.sort(entries);
		
		fos.write("xref\n");
		
		if (trailer) {
			// The count is the largest number plus one because the subsection starts at 0; a
			// maximum of 7 gives "0 8".
			fos.write("0 " + (getMaxObjectNumber() + 1) + "\n");

			Vector xrefEntries = new Vector();
			XRefFreeEntry xrefFreeEntry = new XRefFreeEntry(0, 65535);
			xrefEntries.add(xrefFreeEntry);
			
			int prev = 0;
			
			for (int i=1; i<entries.size(); i++) {
				XRefEntry entry = (XRefEntry)entries.get(i);
				
				while (entry.getObjectNumber() > prev + 1) {
					XRefFreeEntry filler = new XRefFreeEntry(prev + 1, 0);
					xrefEntries.add(filler);
					++prev;
					
					xrefFreeEntry.setNextFree(prev);
					xrefFreeEntry = filler;
				}
				
				xrefEntries.add(entry);
				prev = entry.getObjectNumber();
			}
			
			for (int i=0; i<xrefEntries.size(); i++) {
				XRefEntry entry = (XRefEntry)xrefEntries.get(i);

				fos.write(entry.serialize(offset));
			}
		} else {
			// Splits at each break in the numbering: 0, 1, 2, 5, 6 write subsections "0 3" and "5
			// 2". At least one entry must exist.
			XRefEntry entry = (XRefEntry)entries.get(0);
			
			int from = 0;
			
			for (int i=1; i<entries.size(); i++) {
				XRefEntry nextEntry = (XRefEntry)entries.get(i);
				
				if (nextEntry.getObjectNumber() != entry.getObjectNumber() + 1) {
					writeSubsection(fos, from, i - 1, offset);
					from = i;
				}
				
				entry = nextEntry;
			}
			
			// The loop flushes a run only at a break, so the final run is written here.
			writeSubsection(fos, from, entries.size() - 1, offset);
		}
	}
}
