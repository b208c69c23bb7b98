/*
 * Lists and edits the files embedded in a document through the EmbeddedFiles name tree under the
 * catalog's Names dictionary. The constructor walks the tree once and keeps an EmbeddedFile for
 * each dictionary value. Each EmbeddedFile reads its data and size from the specification's EF
 * stream only when asked. addFile writes a new Filespec and its data stream into the object store
 * and enters it in the tree, creating Names and the tree when missing. removeFile drops the tree
 * entry whose value is the same specification object.
 */
package com.solvalio.android.pdfViewer.document;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.StreamUtil;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.store.ObjectStoreBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The files embedded in a document: the EmbeddedFiles name tree of the catalog's Names.
 */
public class EmbeddedFileStore {
	/**
	 * Filled only by the constructor, so files added or removed later do not show up here.
	 */
	private final Vector<IEmbeddedFile> files = new Vector<IEmbeddedFile>();

	/**
	 * A file: its name and its file specification.
	 */
	private static class EmbeddedFile implements IEmbeddedFile {
		private final String name;
		private final Dictionary spec;

		EmbeddedFile(String name, Dictionary spec) {
			this.name = name;
			this.spec = spec;
		}

		public String getName() {
			return name;
		}

		private StreamObject stream() throws PDFException {
			Dictionary ef = (Dictionary) spec.get("EF"); //$NON-NLS-1$
			PDFObject stream = ef == null ? null : ef.get("F"); //$NON-NLS-1$
			if (!(stream instanceof StreamObject))
				throw new PDFException("The embedded file " + name + " has no data."); //$NON-NLS-1$ //$NON-NLS-2$
			return (StreamObject) stream;
		}

		public int getSize() throws PDFException {
			Dictionary params = (Dictionary) stream().get("Params"); //$NON-NLS-1$
			// A Size in Params is used when present; otherwise the data is decoded in full just to
			// count its bytes.
			return params != null && params.containsKey("Size") ? Hashes.toInt(params.get("Size")) : getData().length; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public byte[] getData() throws PDFException {
			return stream().getData();
		}
	}

	public EmbeddedFileStore(Dictionary catalog) throws PDFException {
		Dictionary tree = tree(catalog, false);
		if (tree != null) {
			// The callback only visits entries: it collects every dictionary value, skips other
			// values and returns false for each one.
			NameTree.removeIf(tree, (name, spec) -> {
				if (spec instanceof Dictionary)
					files.add(new EmbeddedFile(name, (Dictionary) spec));
				return false;
			});
		}
	}

	/**
	 * The EmbeddedFiles tree of the catalog, made when create is set and it is missing.
	 */
	private static Dictionary tree(Dictionary catalog, boolean create) throws PDFException {
		Dictionary names = (Dictionary) catalog.get("Names"); //$NON-NLS-1$
		// With create false, a missing Names or EmbeddedFiles entry gives null and the catalog is
		// left untouched.
		if (names == null && create) {
			names = new Dictionary();
			catalog.set("Names", names); //$NON-NLS-1$
		}
		Dictionary tree = names == null ? null : (Dictionary) names.get("EmbeddedFiles"); //$NON-NLS-1$
		if (tree == null && create) {
			tree = new Dictionary();
			names.set("EmbeddedFiles", tree); //$NON-NLS-1$
		}
		return tree;
	}

	/**
	 * Embeds a file under its name. Returns null when there is no such file.
	 */
	public IEmbeddedFile addFile(ObjectStoreBase store, File file, Dictionary catalog) throws IOException, PDFException {
		if (!file.isFile())
			return null;
		StreamObject stream = new StreamObject(new Dictionary());
		stream.set("Type", new NameObject("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
		stream.set("Filter", new NameObject("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		Dictionary params = new Dictionary();
		// The size comes from the file on disk before its bytes are read, cast to int.
		params.set("Size", new IntegerNumber((int) file.length())); //$NON-NLS-1$
		stream.set("Params", params); //$NON-NLS-1$
		stream.setStreamData(StreamUtil.readFully(new FileInputStream(file)));
		Dictionary ef = new Dictionary();
		// The data stream becomes its own object in the store, and the EF dictionary refers to it.
		ef.set("F", store.addObject(stream)); //$NON-NLS-1$
		Dictionary spec = new Dictionary();
		spec.set("Type", new NameObject("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
		spec.set("F", new StringObject(file.getName())); //$NON-NLS-1$
		// F and UF both carry the plain file name.
		spec.set("UF", new StringObject(file.getName())); //$NON-NLS-1$
		spec.set("EF", ef); //$NON-NLS-1$
		// The tree is keyed by the file name, and the specification goes in as a store object.
		NameTree.put(tree(catalog, true), file.getName(), store.addObject(spec));
		return new EmbeddedFile(file.getName(), spec);
	}

	/**
	 * The embedded files.
	 */
	public Vector<IEmbeddedFile> getFiles() {
		return files;
	}

	/**
	 * Removes the file from the catalog's tree; returns whether it was there.
	 */
	public boolean removeFile(IEmbeddedFile file, Dictionary catalog) throws PDFException {
		Dictionary tree = tree(catalog, false);
		// Entries are matched by identity with the specification object of an EmbeddedFile made
		// here. Any other IEmbeddedFile, or a catalog with no tree, gives false.
		return tree != null && file instanceof EmbeddedFile && NameTree.removeIf(tree, (name, spec) -> spec == ((EmbeddedFile) file).spec);
	}
}
