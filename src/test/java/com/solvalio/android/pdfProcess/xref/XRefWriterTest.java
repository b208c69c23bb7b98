package com.solvalio.android.pdfProcess.xref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.io.CountingOutput;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class XRefWriterTest {
	private static String write(XRefWriter writer, long offset, boolean trailer) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writer.writeXrefTable(new CountingOutput(bytes), offset, trailer);
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static XRefWriter writerFor(int... numbersAndOffsets) {
		XRefWriter writer = new XRefWriter(false);
		for (int i = 0; i < numbersAndOffsets.length; i += 2)
			writer.addEntry(new ReferenceObject(null, numbersAndOffsets[i], 0), numbersAndOffsets[i + 1]);
		return writer;
	}

	@Test
	public void writesSubsectionsWithOffsetsFromTheBase() throws Exception {
		assertEquals("xref\n0 3\n"
				+ "0000000000 65535 f \n"
				+ "0000000115 00000 n \n"
				+ "0000000180 00000 n \n"
				+ "5 1\n"
				+ "0000000300 00000 n \n", write(writerFor(5, 200, 2, 80, 1, 15), 100, false));
	}

	@Test
	public void trailerTableChainsTheFreeRowsOfGaps() throws Exception {
		assertEquals("xref\n0 6\n"
				+ "0000000003 65535 f \n"
				+ "0000000015 00000 n \n"
				+ "0000000080 00000 n \n"
				+ "0000000004 00000 f \n"
				+ "0000000000 00000 f \n"
				+ "0000000200 00000 n \n", write(writerFor(1, 15, 2, 80, 5, 200), 0, true));
	}

	@Test
	public void xrefStreamRowsAddTheBaseAndFitTheStreamsOwnOffset() throws Exception {
		ObjectStoreBase store = new ObjectStoreBase() {
		};
		store.addObject(new Dictionary());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CountingOutput out = new CountingOutput(bytes);
		out.write(new byte[300]);

		// Object 1 lies at 15 + 100; the stream itself, object 2, at 300 + 100, which needs 2 bytes.
		assertEquals(400, writerFor(1, 15).writeXrefStream(store, out, 100, 0, true));
		String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("/W [1 2 1]"));
		int data = text.indexOf("stream\n") + 7;
		assertEquals("\0\0\0\0" + "\1\0\u0073\0" + "\1\u0001\u0090\0", text.substring(data, data + 12));
	}
}
