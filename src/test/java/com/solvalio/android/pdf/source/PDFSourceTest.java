/*
 * Tests that each PDF source kind hands back the same small document through getContent: files,
 * memory-mapped files, input streams, byte arrays, an empty source and a local HTTP server.
 * bytesOf is the shared check, and it closes the content every time, which the mapped-file test
 * relies on when it counts open descriptors.
 */
package com.solvalio.android.pdf.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.PDFException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PDFSourceTest {
	private static final byte[] PDF = "%PDF-1.4\n1 0 obj\n<</Type /Catalog>>\nendobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Checks the written bytes, the length and the first byte, and closes the content in finally
	 * even when an assertion fails.
	 */
	private static byte[] bytesOf(PDFSource source) throws IOException {
		PDFContent content = source.getContent();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			content.writeContents(out);
			assertEquals(PDF.length, content.length());
			assertEquals('%', content.read(0));
			return out.toByteArray();
		} finally {
			content.close();
		}
	}

	@Test
	public void fileSourcesReadTheDocumentAndSaveBack() throws Exception {
		File file = folder.newFile("doc.pdf");
		Files.write(file.toPath(), PDF);

		FilePDFSource fileSource = new FilePDFSource(file.getPath());
		assertArrayEquals(PDF, bytesOf(fileSource));
		// With false, the written stream replaces the file rather than adding to it, as the
		// exact-content check after it shows.
		try (OutputStream out = fileSource.getOutputStream(false)) {
			out.write("%PDF-1.7".getBytes(StandardCharsets.ISO_8859_1));
		}
		assertEquals("%PDF-1.7", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));

		Files.write(file.toPath(), PDF);
		MBBPDFSource mapped = new MBBPDFSource(file);
		assertArrayEquals(PDF, bytesOf(mapped));
		// Counts this process's open descriptors through /proc, which needs Linux; twenty reads
		// must not leave twenty descriptors behind.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			bytesOf(mapped);
		}
		assertTrue("the mapped file is closed", new File("/proc/self/fd").list().length < open + 20);
		try {
			// A fresh content object from the mapped source refuses append with an IOException.
			mapped.getContent().append(PDF);
			fail("mapped content is read-only");
		} catch (IOException expected) {
		}

		try {
			// A missing file fails in the constructor with a PDFException.
			new FilePDFSource(new File(folder.getRoot(), "missing.pdf"));
			fail("a missing file is refused");
		} catch (PDFException expected) {
		}
	}

	@Test
	public void memorySourcesReadTheDocument() throws Exception {
		assertArrayEquals(PDF, bytesOf(new InputStreamPDFSource(new ByteArrayInputStream(PDF))));
		assertArrayEquals(PDF, bytesOf(new ByteArrayPDFSource(PDF)));

		EmptyPDFSource empty = new EmptyPDFSource();
		// An empty source has no content at all, only the name Untitled.
		assertNull(empty.getContent());
		assertEquals("Untitled", empty.getName());
	}

	@Test
	public void urlSourceReadsTheDocumentFromAServer() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is read back from getAddress.
		// The handler answers every path under /docs/ with the same bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/docs/", exchange -> {
			exchange.sendResponseHeaders(200, PDF.length);
			exchange.getResponseBody().write(PDF);
			exchange.close();
		});
		server.start();
		try {
			URLPDFSource source = new URLPDFSource(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/docs/a.pdf"));
			// The name is the last segment of the URL path.
			assertEquals("a.pdf", source.getName());
			assertArrayEquals(PDF, bytesOf(source));
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
