package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugLog;
import com.solvalio.android.i18n.Localizer;
import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.DocumentInfo;
import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PrintSettings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.form.impl.AcroForm2;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.ObjectRef;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.NullObject;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.util.FieldFlattener;
import com.solvalio.android.pdf.util.OptionalContentGroup;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.android.pdf.bookmarks.OutlineBookmark;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.store.ObjectStoreBase;
import com.solvalio.android.pdf.store.PDFContentWrapper;
import com.solvalio.android.pdf.text.TextExtractor;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.MBBPDFSource;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.source.URLPDFSource;
import com.solvalio.android.pdfProcess.xref.ColorRef;
import com.solvalio.android.pdfProcess.xref.ContentStreams;
import com.solvalio.android.pdfProcess.xref.ContentWriter;
import com.solvalio.android.pdfProcess.xref.DocumentInfoImpl;
import com.solvalio.android.pdfProcess.xref.ExemptPage;
import com.solvalio.android.pdfProcess.xref.FontNames;
import com.solvalio.android.pdfProcess.xref.ImageStream;
import com.solvalio.android.pdfProcess.signing.SignatureBuilder;
import com.solvalio.android.pdfProcess.store.ObjectStore;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;
import com.solvalio.android.pdfViewer.document.EmbeddedFileStore;
import com.solvalio.android.pdfViewer.document.PageGeometry;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.document.LayerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * PDFDocument represents a single PDF document. A PDFDocument is constructed
 * from an InputStream, a PDFSource, a local file name or a URL.
 * </p>
 * 
 * <p>
 * <b>Add DocumentChangeListeners to the PDFDocument so your application can
 * respond to document events such as page insertions. ( See
 * addDocumentListener )</b>
 * </p>
 * 
 * <p>
 * <b>Pages within a document can be altered. </b>PDFDocument provides the
 * ability for pages to be appended, inserted, moved and deleted. Form fields
 * and annotations can be flattened.
 * </p>
 * 
 * <p>
 * Multiple documents can be merged by appending the pages of one onto another.
 * </p>
 * 
 * <p>	
 * <b>This class is not thread-safe, meaning multiple threads should not access it at
 * the same time. </b>
 * </p>
 * 
 * @see DocumentChangeListener
 * @see DocumentEvent
 * @see PDFPage
 * @see SignatureField
 * @see SigningInformation
 */
public class PDFDocument {
	/**
	 * <p>
	 * A page mode specifying that the document should be open without
	 * navigation panes visible.
	 * </p>
	 */
	public static final String PAGEMODE_USENONE = "UseNone";

	/**
	 * <p>
	 * A page mode specifying that the document should be open with the bookmark
	 * navigation pane visible.
	 * </p>
	 */
	public static final String PAGEMODE_USEOUTLINES = "UseOutlines";
	/**
	 * <p>
	 * A page mode specifying that the document should be open with the page
	 * thumb navigation pane visible.
	 * </p>
	 */
	public static final String PAGEMODE_USETHUMBS = "UseThumbs";
	/**
	 * <p>
	 * A page mode specifying that the document should be open in full screen
	 * mode.
	 * </p>
	 */
	public static final String PAGEMODE_FULLSCREEN = "FullScreen";
	/**
	 * <p>
	 * A page mode specifying that the document should be open with the
	 * attachment panel visible.
	 * </p>
	 */
	public static final String PAGEMODE_USEATTACHMENTS = "UseAttachments";
	/**
	 * <p>
	 * A page mode specifying that the document should be open with the optional
	 * content panel visible.
	 * </p>
	 */
	public static final String PAGEMODE_USEOC = "UseOC";

	/**
	 * <p>
	 * A page layout specifying that pages should be displayed as a single page
	 * on screen.
	 * </p>
	 */
	public static final String PAGELAYOUT_SINGLEPAGE = "SinglePage";
	/**
	 * <p>
	 * A page layout specifying that pages should be displayed one column on
	 * screen.
	 * </p>
	 */
	public static final String PAGELAYOUT_ONECOLUMN = "OneColumn";
	/**
	 * <p>
	 * A page layout specifying that pages should be displayed on screen in a
	 * way that emulates the layout of a book. Pages are viewed two pages at a
	 * time, with the first page on the left.
	 * </p>
	 */
	public static final String PAGELAYOUT_TWOPAGELEFT = "TwoPageLeft";
	/**
	 * <p>
	 * A page layout specifying that pages should be displayed in two columns,
	 * with the first page on the left.
	 * </p>
	 */
	public static final String PAGELAYOUT_TWOCOLUMNLEFT = "TwoColumnLeft";

	/**
	 * <p>
	 * A magnification mode specifying that the document should be open at
	 * actual size
	 * </p>
	 */
	public static final String MAGNIFICATION_FIT_ACTUAL = "FitActual";
	/**
	 * <p>
	 * A magnification mode specifying that the document should be open with the
	 * entire page visible
	 * </p>
	 */
	public static final String MAGNIFICATION_FIT_PAGE = "Fit";
	/**
	 * <p>
	 * A magnification mode specifying that the document should be open with the
	 * entire visible width fit to the screen
	 * </p>
	 */
	public static final String MAGNIFICATION_FIT_VISIBLE = "FitBH";
	/**
	 * <p>
	 * A magnification mode specifying that the document should be open with the
	 * entire visible height fit to the screen
	 * </p>
	 */
	public static final String MAGNIFICATION_FIT_HEIGHT = "FitV";
	/**
	 * <p>
	 * A magnification mode specifying that the document should be open with the
	 * entire width fitted on screen
	 * </p>
	 */
	public static final String MAGNIFICATION_FIT_WIDTH = "FitH";

	private static final String VERSION_STRING = "QPDFToolkit for Android v2.4.2"; //$NON-NLS-1$
	private static final String DEMO_VERSION_STRING = VERSION_STRING + " - Demo Version"; //$NON-NLS-1$

	/**
	 * Must follow the page tree order. Every change to this list is paired with a PageGeometry
	 * change at the same index.
	 */
	protected Vector<PDFPage> pages = new Vector<PDFPage>();

	private Vector documentListeners = new Vector();

	private Hashtable fontRefs = new Hashtable();
	protected AcroForm2 acroForm;

	protected EmbeddedFileStore embeddedFileStore;

	private LayerManager layerManager = new LayerManager();

	protected String pageMode = null;
	protected String magnification = null;
	protected int initialPageIndex = 0;
	protected String pageLayout = null;

	/**
	 * isDocumentModified reads the object store's flag, not this field.
	 */
	private boolean dirty = false;

	protected Bookmark rootBookmark;

	private PrintSettings printSettings = new PrintSettings(true, true, false, true);

	private Vector cachedColorRefs;

	private ReferenceObject greyForm;
	private ReferenceObject blueForm;

	private ReferenceObject helveticaFont;

	private ObjectStore objectStore;

	private Destinations destinations;

	private DocumentInfoImpl documentInfo;

	/**
	 * Instantiates an empty PDFDocument capable of accepting all content and
	 * modifications via the PDFPage class. Use it when a document is not from
	 * a file, url, inputstream or pdfsource.
	 * 
	 * @throws PDFException
	 *             Thrown if the document can't be constructed
	 */
	public PDFDocument() throws PDFException {
		// A new document gets a fresh ID array. DocumentInfoImpl is then created with a page count
		// of 0.
		objectStore = new ObjectStore(newFileIdArray());

		Dictionary catalog = getCatalog();

		destinations = new Destinations(catalog, this);
		embeddedFileStore = new EmbeddedFileStore(catalog);
		
		documentInfo = new DocumentInfoImpl(0, objectStore);
		documentInfo.setCreationDate(new Date());
		documentInfo.setModifiedDate(documentInfo.getCreationDate());
		documentInfo.setProducer(getVersion() + " - http://www.pdfvendor.example"); //$NON-NLS-1$
		
		// The font is created here only under the same DebugLog.isEvaluationMode() condition under which the save
		// methods pass it to drawWatermarkStream.
		if (DebugLog.isEvaluationMode())
			helveticaFont = getHelveticaFont(objectStore);
	}

	/**
	 * <p>
	 * Instantiates a PDFDocument from any PDFSource. Types of PDFSource
	 * implementations include FilePDFSource, URLPDFSource, InputStreamPDFSource
	 * and MBBPDFSource.
	 * </p>
	 * 
	 * 
	 * @param source
	 *            PDFSource to construct PDFDocument from.
	 * @param password
	 *            This parameter is only used when loading encrypted documents.
	 *            If a document is not encrypted, simply pass in null.
	 * @throws PDFException
	 *             Thrown if an error occurs during loading the document
	 * 
	 * 
	 * @see PDFSource
	 * @see MBBPDFSource
	 * @see InputStreamPDFSource
	 * @see URLPDFSource
	 */
	public PDFDocument(PDFSource source, IPassword password) throws PDFException {
		// Only an IOException is wrapped. A PDFException from loading propagates unchanged.
		try {
			loadObjectStore(new ObjectStore(source, password));
		} catch (IOException ioe) {
			ioe.printStackTrace();

			throw new PDFException("Error reading input stream: " + ioe.getMessage());
		}
	}

	/**
	 * <p>
	 * Instantiates a PDFDocument from an InputStream.
	 * </p>
	 * 
	 * @param documentStream
	 *            InputStream to create PDFDocument from.
	 * @param password
	 *            This parameter is only used when loading encrypted documents.
	 *            If a document is not encrypted, simply pass in null.
	 * @throws PDFException
	 *             Thrown if the InputStream can't be loaded. Please see
	 *             exception for details.
	 */
	public PDFDocument(InputStream documentStream, IPassword password) throws PDFException {
		this(new InputStreamPDFSource(documentStream), password);
	}

	/**
	 * Instantiates a PDFDocument from a local file name.
	 * 
	 * @param fileName
	 *            File Name as String
	 * @param password
	 *            This parameter is only used when loading encrypted documents.
	 *            If a document is not encrypted, simply pass in null.
	 * @throws PDFException
	 *             Thrown if the file does not exist or can not be opened.
	 */
	public PDFDocument(String fileName, IPassword password) throws PDFException {
		this(new FilePDFSource(fileName), password);
	}

	/**
	 * Instantiates a PDFDocument from a URL.
	 * 
	 * @param documentURL
	 *            URL to PDF to load.
	 * @param password
	 *            This parameter is only used when loading encrypted documents.
	 *            If a document is not encrypted, simply pass in null.
	 * @throws PDFException
	 *             Thrown if the document can not be opened.
	 */
	public PDFDocument(URL documentURL, IPassword password) throws PDFException {
		this(new URLPDFSource(documentURL), password);
	}

	/**
	 * Return the encryption algorithm of the document. Return null, if not
	 * encrypted.
	 * 
	 * @return name of the encryption algorithm
	 */
	public String getEncryptionAlgorithm() {
		SecurityHandler sh = objectStore.getSecurity();
		return sh != null ? sh.getCryptMethod().getAlgorithm() : null;
	}

	/**
	 * Return the bit length of the encryption key used by to encrypt the
	 * document. Returns 0 if not encrypted.
	 * 
	 * @return key length in bits
	 */
	public int getEncryptionLength() {
		// A PDFException is swallowed, and the result is 0.
		int len = 0;
		try {
			SecurityHandler sh = objectStore.getSecurity();
			if (sh != null)
				len = sh.getKeyLength();
		} catch (PDFException e) {
		}
		return len;
	}

	/**
	 * Searches the action and its Next chain depth first and returns the first GoTo action found.
	 * If S is missing or is not a name, Next is not followed and null is returned.
	 */
	private Dictionary findGoToAction(Dictionary actionDict) throws PDFException {
		PDFObject s = actionDict.get("S");
		if (s != null && s instanceof NameObject) {
			if (((NameObject) s).getName().equals("GoTo"))
				return actionDict;

			PDFObject next = actionDict.get("Next");
			if (next != null) {
				if (next instanceof Dictionary)
					return findGoToAction((Dictionary) next);

				if (next instanceof ArrayObject) {
					ArrayObject nextArray = (ArrayObject) next;
					for (int i = 0; i < nextArray.size(); i++) {
						Dictionary ret = findGoToAction((Dictionary) nextArray.get(i));
						if (ret != null)
							return ret;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Both ID entries are the same StringObject instance, so a change to one shows in the other.
	 */
	private ArrayObject newFileIdArray() {
		StringObject id = new StringObject(Hashes.newFileId(), 1);

		ArrayObject fileID = new ArrayObject();
		fileID.add(id);
		fileID.add(id);

		return fileID;
	}

	/**
	 * Returns null when AcroForm is missing or is not a dictionary, so a null acroForm means the
	 * document has no usable form.
	 */
	private AcroForm2 buildAcroForm(ObjectStoreBase objectStore, Dictionary catalog,
			LayerContext layerContext, Destinations destinations) throws PDFException {
		PDFObject acroFormObj = catalog.get("AcroForm");

		// Make sure the Acroform is not null and is a dictionary
		if (acroFormObj != null && acroFormObj instanceof Dictionary) {
			return new AcroForm2(this, objectStore, (Dictionary) acroFormObj,
					layerContext, destinations);
		} else
			return null;
	}

	/**
	 * Copies a page from another document into this one at index, or appends it when index is -1.
	 * rt maps source references to their copies and must already hold the mappings from
	 * mergePageRefs. The order of the steps below matters: the source page's reference is mapped
	 * first, then the references in the copy are rewritten, then the copy is added to the tree.
	 */
	private PDFPage insertImportedPage(PDFPage pd, int index, Hashtable rt) throws PDFException {

		// Deep clone the page dictionary.
		Dictionary pageDict = (Dictionary) pd.m_PageDict.copy();

		ResourceContext.copyInherited(pageDict);

		// The source reference is mapped to an ObjectRef of the copy before pageDict.remapReferences(rt) runs.
		// This makes references back to the page itself, found inside its own content, resolve to
		// the copy.
		ReferenceObject ref = pd.m_PageDict.getReference();
		if (ref != null)
			rt.put(ref, new ObjectRef(pageDict));

		// Strip the Parent entry; the page is attached to a new parent below.
		pageDict.remove("Parent");

		// Rewrites the copy's references through rt. Parent is already gone at this point, so the
		// source document's tree is not reached through it.
		pageDict.remapReferences(rt);

		// Extract Annotation Widgets
		HashSet restrictedDestinations = new HashSet();
		// Passing the copied page as the restricted destination makes its annotations drop
		// destinations that point at the page.
		restrictedDestinations.add(pageDict);
		extractWidgetAnnots(pageDict, restrictedDestinations);

		PDFPage p = new PDFPage(this, pageDict);
		if (index == -1) {
			pages.add(p);

			PageGeometry.appendPage(objectStore, getPagesDict(), pageDict, pd.getPageRotation());
		} else {
			pages.insertElementAt(p, index);

			PageGeometry.insertPage(objectStore, getPagesDict(), pageDict, index, pd.getPageRotation());
		}

		// The page now has its own reference in this document's tree. This replaces the ObjectRef
		// placeholder stored above, so later lookups in rt get the real reference.
		if (ref != null)
			rt.put(ref, pageDict.getReference());

		return p;
	}

	private Hashtable buildPageRefTable(PDFDocument sd) throws PDFException {
		Hashtable rt = new Hashtable();

		for (int i = 0; i < sd.pages.size(); i++) {
			sd.addPageRefs(sd.pages.get(i), rt);
		}

		return rt;
	}

	/**
	 * Rejects an out-of-range page with a PDFException rather than a Vector index error. Returns
	 * the page's extractTextItems for the TextExtractor.
	 */
	private Vector getPageTextItems(int nPageNumber) throws PDFException {
		if (nPageNumber < 0 || nPageNumber > this.getPageCount() - 1) {
			throw new PDFException("Invalid Page Number"); //$NON-NLS-1$
		}

		return this.getPage(nPageNumber).extractTextItems();
	}

	// Collects the widget annotations of a page and prunes page destinations from its annotations
	private Vector<Dictionary> extractWidgetAnnots(Dictionary pageDict, HashSet restrictedDestinations)
			throws PDFException {
		PDFObject annots = pageDict.get("Annots");
		if (annots != null && annots instanceof ArrayObject) {
			ArrayObject annotsArray = (ArrayObject) annots;
			Vector<Dictionary> widgets = null;

			for (int i = 0; i < annotsArray.size(); i++) {
				Dictionary annot = (Dictionary) annotsArray.get(i);
				NameObject subtype = (NameObject) annot.get("Subtype");

				// Strip the Parent entry.
				annot.remove("Parent");

				if (subtype != null && subtype.isName("Widget")) {
					if (widgets == null)
						widgets = new Vector<Dictionary>();

					widgets.add(annot);
				}

				// remove any page destinations as they would re-add the page
				if (subtype != null && subtype.isName("Link"))
					Destinations.prunePageDests(annot, "Dest", restrictedDestinations);

				// remove any page destinations as they would re-add the page
				Destinations.prunePageActions(annot.get("A"), restrictedDestinations);

				// Remove any page destinations in AA to avoid adding the page again
				Dictionary aa = (Dictionary) annot.get("AA");
				if (aa != null) {
					// These are the additional-action triggers of an annotation: enter, exit,
					// down, up, focus and blur.
					Destinations.prunePageActions(aa.get("E"), restrictedDestinations);
					Destinations.prunePageActions(aa.get("X"), restrictedDestinations);
					Destinations.prunePageActions(aa.get("D"), restrictedDestinations);
					Destinations.prunePageActions(aa.get("U"), restrictedDestinations);
					Destinations.prunePageActions(aa.get("Fo"), restrictedDestinations);
					Destinations.prunePageActions(aa.get("Bl"), restrictedDestinations);
				}
			}
			return widgets;
		} else {
			if (annots != null) {
				// Annots is an unexpected value, remove it from the page.
				pageDict.remove("Annots");
			}
		}

		return null;
	}

	/**
	 * Remove a page from the document.
	 * 
	 * @param nIndex
	 *            index of page to remove
	 * @param updateRefs
	 *            if true, iterate through destinations and remove or shift
	 *            references
	 * @param checkPermission
	 *            if true, check for permission to delete page
	 * @throws PDFException
	 *             thrown if document does not allow page removal.
	 */
	private void removePage(int nIndex, boolean updateRefs, boolean checkPermission) throws PDFException {

		// Check permission to see if we can delete pages
		if (checkPermission) {
			PDFPermissions p = getPermissions();
			// The same rule applies throughout this class: a change is allowed with no permissions
			// object, with the owner password entered, or when assembly is allowed.
			if (p == null || p.ownerPasswordEntered() || p.isAssembleDocumentAllowed()) {
				; // we are fine
			} else
				throw new PDFPermissionException("no perms to assemble");
		}

		Dictionary pageDict = pages.remove(nIndex).getPageDict();
		PageGeometry.removePage(getPagesDict(), nIndex);

		if (updateRefs) {
			// Get the root
			destinations.removePageReferences(getCatalog(), pageDict, getPagesDict(), nIndex);
			dirty = true;
		}

		fireDocumentEvent(new DocumentEvent(this, 4, nIndex));
	}

	/**
	 * A taken name is prefixed until it is free. For example, "Name" becomes "n1Name", then
	 * "n1n1Name". A null set or an unnamed field is left as is.
	 */
	private void makeUniqueFieldName(Dictionary fieldDict, String keyName, HashSet fieldNames) throws PDFException {
		if (fieldNames != null) {

			String fieldName = RectConverter.toText((StringObject) fieldDict.get(keyName));

			// Nothing to do if the field has no name or the name is not taken
			if (fieldName == null || !fieldNames.contains(fieldName))
				return;

			// Prefix the name until it no longer conflicts
			do {
				fieldName = "n1" + fieldName;
			} while (fieldNames.contains(fieldName));

			fieldDict.set(keyName, new StringObject(fieldName));
		}
	}
	
	
	/**
	 * Reads the destination array [page, type, params...]. initialPageIndex changes only when the
	 * first entry is one of this document's page dictionaries, and it stays as it was otherwise.
	 */
	private void applyOpenAction(ArrayObject odObj) throws PDFException {
		if (odObj != null) {
			PDFObject pageElem = odObj.get(0);
			if (pageElem instanceof Dictionary) {
				Dictionary openPage = (Dictionary) pageElem;

				for (int i = 0; i < pages.size(); i++) {
					PDFPage page = pages.get(i);
					if (openPage.equals(page.getPageDict())) {
						initialPageIndex = indexOfPage(page);
						break;
					}
				}
			}

			// With 2 or 3 entries, the type name is kept as the magnification, as in /Fit or /FitH
			// top.
			if (odObj.size() == 2 || odObj.size() == 3) {
				PDFObject scaling = odObj.get(1);
				if (scaling instanceof NameObject)
					magnification = ((NameObject) scaling).getName();
				else
					magnification = null;
			}
			else if (odObj.size() == 5) {
				if (odObj.get(4) instanceof RealNumber)
					magnification = String.valueOf(((RealNumber) odObj.get(4)).toDouble() * 100.0);
				else
					magnification = null;
			}
		}		
	}

	/**
	 * Permissions are checked on both the target and the source document. pageIndex is clamped
	 * before use. For example, with 10 pages, -5 becomes 0 and 100 becomes 10, which appends.
	 */
	private void insertPageInternal(PDFPage page, int pageIndex, boolean removingDest) throws PDFException {

		// Check to make sure that we can change this document
		PDFPermissions p = getPermissions();
		if (!(p == null || p.ownerPasswordEntered() || p.isAssembleDocumentAllowed())) {
			throw new PDFPermissionException("no perms");
		}

		// Check to make sure we can make a clone from the source
		PDFPermissions p2 = page.getDocument().getPermissions();
		if (!(p2 == null || p2.ownerPasswordEntered() || p2.isAssembleDocumentAllowed())) {
			throw new PDFPermissionException("no perms");
		}

		// Clamp to valid index
		int index = Math.max(0, Math.min(pages.size(), pageIndex));

		// Just rearranging the pages within this document... don't deep clone.
		if (page.getDocument() == this) {
			// Remove the page
			int idx = pages.indexOf(page);
			if (idx != -1) {
				pages.remove(idx);
				PageGeometry.removePage(getPagesDict(), idx);
				// The list is one shorter now, so an index at the old end appends.
				index = Math.min(pages.size(), index);
			}

			// Add it back
			pages.insertElementAt(page, index);
			PageGeometry.insertPage(objectStore, getPagesDict(), page.m_PageDict, index, page.getPageRotation());
		} else {
			// A page from another document is copied. The version is raised first, and then the
			// reference tables of this document's pages are merged into rt.
			syncPdfVersion(page.getDocument());

			// Map to the cloned objects at their new location
			Hashtable rt = new Hashtable();

			// Map the references of this document's pages
			Hashtable sourceDst = mapPageRefs(this);
			Hashtable sd = buildPageRefTable(this);
			mergePageRefs(sourceDst, sd, page, rt);

			// Clone onto new reference nodes
			insertImportedPage(page, index, rt);

		}
		fireDocumentEvent(new DocumentEvent(this, 3, index));
	}

	private void resolvePageRefs(PDFPage pd, Hashtable rt) throws PDFException {
		ResourceContext resourceCtx = pd.getResourceContext();
		if (resourceCtx != null)
			resourceCtx.collectFontsAndStates(rt);
	}

	private void loadObjectStore(ObjectStore objectStore) throws PDFException {
		this.objectStore = objectStore;
		
		Dictionary trailer = this.objectStore.getTrailer();
		if (trailer == null) {
			throw new PDFException("Unable to parse document");
		}
		// The modified flag is read before the page tree, forms and signatures are loaded, and it
		// is restored at the end. As a result, loading leaves the flag as it was and does not mark
		// the document as changed.
		boolean modified = isDocumentModified();

		Dictionary catalog = (Dictionary) trailer.get("Root");
		if (catalog == null) {
			throw new PDFException("Missing root catalog.");
		}

		embeddedFileStore = new EmbeddedFileStore(catalog);
		// The visitor adds pages in tree order, so pages matches the page tree from the start.
		// catalog is captured by the anonymous class, which is why it is never reassigned.
		PageGeometry.walk((Dictionary) catalog.get("Pages"), null, 0, new PageGeometry.PageTreeVisitor() {

			@Override
			public Dictionary getCatalog() {
				return catalog;
			}

			@Override
			public void visitPage(PageGeometry pg, Dictionary pageDict, int pageNum) throws PDFException {
				pages.add(new PDFPage(PDFDocument.this, pageDict, pg));
			}
		});
		readPageModeAndLayout(catalog);

		// Read Open Action
		ArrayObject odObj = getOpenActionDest(catalog);
		applyOpenAction(odObj);

		// DocumentInfoImpl needs the page count, so it is created only after the tree walk.
		int numPages = pages.size();
		documentInfo = new DocumentInfoImpl(numPages, this.objectStore);

		// The layers must be read before the LayerContext below is built from layerManager.
		layerManager.readLayers(catalog);

		// Destinations is built before the AcroForm because the form receives it.
		destinations = new Destinations(catalog, this);

		// Read AcroForm if one exists
		acroForm = buildAcroForm(this.objectStore, catalog, new LayerContext(layerManager), destinations);

		// This reads the acroForm field, so it must stay after the assignment above.
		verifySignedContent(this.objectStore);
		
		this.objectStore.setModified(modified);
		
		if (DebugLog.isEvaluationMode())
			helveticaFont = getHelveticaFont(this.objectStore);
	}

	private void mergePageRefs(Hashtable sourceDst, Hashtable sd, PDFPage pd, Hashtable rt) throws PDFException {
		ResourceContext resourceCtx = pd.getResourceContext();
		if (resourceCtx != null) {
			resourceCtx.mapFontsAndStates(sourceDst, rt);
			resourceCtx.mapXObjects(sd, rt);
		}
	}

	/**
	 * Signature content is read only when acroForm.h() holds. An IOException is reported as a
	 * PDFException.
	 */
	private void verifySignedContent(ObjectStoreBase objectStore) throws PDFException {
		try {
			if (acroForm != null) {

				boolean hiddenContent = acroForm.hasSignedFields();

				if (hiddenContent) {
					PDFContent content = objectStore.getContent();
					acroForm.setContent(new PDFContentWrapper(content));
					Iterator<PDFPage> pageit = pages.iterator();
					while (pageit.hasNext()) {
						PDFPage page = pageit.next();
						for (Annotation annot : page.getAnnotations()) {
							if (annot instanceof SignatureAnnotation) {
								((SignatureAnnotation) annot).verify();
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new PDFException("Error reading content during digital signature verification.");
		}
	}

	/**
	 * The version is only ever raised, to the higher of the two. For example, 1.4 with a 1.7
	 * source becomes 1.7, while 2.0 with a 1.7 source stays 2.0.
	 */
	private void syncPdfVersion(PDFDocument source) {

		// Document with a lower version should match the version of the highest document.
		if (objectStore.getMajorVersion() < source.objectStore.getMajorVersion()) {

			objectStore.setMajorVersion(source.objectStore.getMajorVersion());
			objectStore.setMinorVersion(source.objectStore.getMinorVersion());

		} else if (objectStore.getMajorVersion() == source.objectStore.getMajorVersion() && objectStore.getMinorVersion() < source.objectStore.getMinorVersion()) {

			objectStore.setMajorVersion(source.objectStore.getMajorVersion());
			objectStore.setMinorVersion(source.objectStore.getMinorVersion());
		}
	}

	private void addPageRefs(PDFPage pd, Hashtable hashtable) throws PDFException {
		ResourceContext resourceCtx = pd.getResourceContext();
		if (resourceCtx != null)
			resourceCtx.collectXObjects(hashtable);
	}

	private void readPageModeAndLayout(Dictionary catalog) throws PDFException {
		// Grab this so we can rebuild it.
		PDFObject pageMode = catalog.get("PageMode");
		if (pageMode != null && pageMode instanceof NameObject)
			this.pageMode = ((NameObject) pageMode).getName();

		PDFObject pageLayout = catalog.get("PageLayout");
		if (pageLayout != null && pageLayout instanceof NameObject)
			this.pageLayout = ((NameObject) pageLayout).getName();
	}

	/**
	 * Unlike insertPageInternal, this throws a plain PDFException with a localized message.
	 */
	private void checkPermissions(PDFDocument pd) throws PDFException {
		// Check to make sure we can make a clone from the source
		PDFPermissions p2 = pd.getPermissions();
		if (!(p2 == null || p2.ownerPasswordEntered() || p2.isAssembleDocumentAllowed())) {
			throw new PDFException(Localizer.getString("insufficientpermissions"));
		}
	}

	private Hashtable mapPageRefs(PDFDocument pdSource) throws PDFException {
		Hashtable rt = new Hashtable();

		for (int i = 0; i < pdSource.pages.size(); i++) {
			resolvePageRefs(pdSource.pages.get(i), rt);
		}

		return rt;
	}

	/**
	 * Retrieve a DocumentInfo object for the given InputStream
	 * 
	 * @param documentStream
	 *            InputStream to check for DocumentInfo
	 * @param password
	 *            This parameter is only used when loading encrypted documents.
	 *            If a document is not encrypted, simply pass in null.
	 * @return DocumentInfo populated object
	 * @throws PDFException if the document can not be loaded.
	 */
	public static DocumentInfo getDocumentInfo(InputStream documentStream, IPassword password) throws PDFException {
		// The page count comes from the root Count entry, without walking the page tree.
		try {
			ObjectStoreBase objStore = new ObjectStoreBase(new InputStreamPDFSource(documentStream), password);

			// take the count of pages
			Dictionary trailerDict = objStore.getTrailer();
			Dictionary catalog = (Dictionary) trailerDict.get("Root");
			Dictionary pages = (Dictionary) catalog.get("Pages");
			int pageCount = Hashes.toInt(pages.get("Count"));

			return new DocumentInfoImpl(pageCount, objStore);
		} catch (IOException ioe) {
			throw new PDFException("Error reading PDF document."); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the version string of this toolkit.
	 * 
	 * @return String Version
	 */
	public static String getVersion() {
		return DebugLog.isEvaluationMode() ? DEMO_VERSION_STRING
				: VERSION_STRING;
	}

	private Dictionary getCatalog() throws PDFException {
		return (Dictionary) objectStore.getTrailer().get("Root");
	}

	/**
	 * Always returns a Pages node. A missing one is created empty, with Count 0, and registered in
	 * the catalog.
	 */
	private Dictionary getPagesDict() throws PDFException {
		Dictionary catalog = getCatalog();
		Dictionary pages = (Dictionary) catalog.get("Pages");

		// Make sure the page root is always valid
		if (pages == null) {
			pages = new Dictionary();
			pages.set("Kids", new ArrayObject());
			pages.set("Count", new IntegerNumber(0));
			pages.set("Type", new NameObject("Pages"));

			catalog.set("Pages", objectStore.addObject(pages));
		}

		return pages;
	}

	/**
	 * Sets the product key.
	 * 
	 * @param key
	 *            the key to set
	 * @return true if the key was accepted
	 */
	static public boolean setKey(String key) {
		return DebugLog.c(key, (byte) 0x23);
	}

	/**
	 * Add a new document change listener.
	 * 
	 * @see DocumentChangeListener
	 * @see DocumentEvent
	 * @param listener
	 *            a listener for document events
	 */
	public void addDocumentListener(DocumentChangeListener listener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		// removeDocumentListener removes one occurrence per call.
		documentListeners.add(listener);
	}

	/**
	 * Adds a new embedded file to the PDF document.
	 * 
	 * @param file
	 *            the file to embed
	 * @return true if the file could be added successfully, false otherwise
	 * @throws IOException
	 * @throws PDFException
	 */
	public boolean addEmbeddedFile(File file) throws IOException, PDFException {
		// get trailer dict
		Dictionary root = (Dictionary) objectStore.getTrailer().get("Root");

		// A null result means the file was not added. No event is fired and false is returned.
		IEmbeddedFile newEmbeddedFile = embeddedFileStore.addFile(objectStore, file, root);

		if (newEmbeddedFile != null) {
			// add to embd file list
			embeddedFileStore.getFiles().add(newEmbeddedFile);

			// fire event
			fireDocumentEvent(new DocumentEvent(this, 14, -1, newEmbeddedFile));
		}

		return newEmbeddedFile != null;
	}

	/**
	 * Add a new layer to this document.
	 * 
	 * @param sName
	 *            String representation of the name used to identify the layer.
	 * @param nVisible
	 *            int representing the visibility of the layer; 0 adds it to
	 *            the OFF list, any other value to the ON list.
	 * @return Layer that is created
	 * @throws PDFException
	 *             Thrown if problem while creating layer.
	 */
	public Layer addLayer(String sName, int nVisible) throws PDFException {
		// OCProperties, its OCGs array and a default configuration are created on first use. Each
		// new group is added to OCGs, to D's Order, and to either ON or OFF, where 0 selects OFF.
		Dictionary root = getCatalog();
		Dictionary oc = (Dictionary) root.get("OCProperties");
		if (oc == null) {
			oc = new Dictionary();

			root.set("OCProperties", objectStore.addObject(oc));
			oc.set("OCGs", new ArrayObject());

			// Create default layout for all layers
			Dictionary defaultLayout = new Dictionary();
			defaultLayout.set("Name", new StringObject("Default Config"));
			defaultLayout.set("Creator", new StringObject("Example Vendor - jPDFProcess"));
			oc.set("D", defaultLayout);
		}

		Dictionary newOcg = new Dictionary();
		newOcg.set("Name", new StringObject(sName));
		newOcg.set("Type", new NameObject("OCG"));

		ReferenceObject ocgRef = objectStore.addObject(newOcg);
		OptionalContentGroup ocg = new OptionalContentGroup(ocgRef, sName, nVisible);
		layerManager.addLayer(newOcg, ocg);

		ArrayObject ocgs = (ArrayObject) oc.get("OCGs");
		ocgs.add(ocg.getReference());

		Dictionary d = (Dictionary) oc.get("D");
		ArrayObject order = (ArrayObject) d.get("Order");
		if (order == null) {
			order = new ArrayObject();
			d.set("Order", order);
		}
		order.add(ocg.getReference());

		String sType = nVisible == 0 ? "OFF" : "ON";
		ArrayObject onoff = (ArrayObject) d.get(sType);
		if (onoff == null) {
			onoff = new ArrayObject();
			d.set(sType, onoff);
		}
		onoff.add(ocg.getReference());

		fireDocumentEvent(new DocumentEvent(this, 2, -1));

		return ocg;
	}

	/**
	 * Append pages of provided PDFDocument to this instance.
	 * 
	 * @param pdSrc to append onto the current document
	 * @throws PDFException thrown if there is a problem appending the document
	 */
	public void appendDocument(PDFDocument pdSrc) throws PDFException {

		if (pdSrc == this) {
			throw new PDFException("Cannot append the same document.");
		}

		// Prevent copying as an unauthorized user.
		checkPermissions(this);
		checkPermissions(pdSrc);

		int nPages = pdSrc.getPageCount();

		// Sync up the version.
		syncPdfVersion(pdSrc);

		// Step 1: Map the references of this document's pages
		Hashtable sourceDst = mapPageRefs(this);

		// Step 2: Build the page reference table of this document
		Hashtable sd = buildPageRefTable(this);

		// Step 3: Deep clone all page dictionaries into their new home, remapping everything.
		Hashtable rt = new Hashtable();

		// Create a new Kids node
		Dictionary kn = new Dictionary();
		kn.set("Type", new NameObject("Pages"));

		ArrayObject kids = new ArrayObject();
		kn.set("Kids", kids);
		kn.set("Count", new IntegerNumber(nPages));

		// Reference to the new Pages node
		ReferenceObject godDad = objectStore.addObject(kn);

		for (int i = 0; i < nPages; i++) {
			// Clone
			PDFPage pd = pdSrc.getPage(i);
			Dictionary pageDict = (Dictionary) pd.m_PageDict.copy();

			ReferenceObject ref = pd.m_PageDict.getReference();
			if (ref != null) {

				ResourceContext.copyInherited(pageDict);

				pageDict.set("Parent", godDad);

				// rt grows with each page, so references shared between source pages map to the
				// same copy.
				mergePageRefs(sourceDst, sd, pd, rt);

				// Put a copy in a reference and bind it to the parent.
				kids.add(objectStore.importPage(ref, pageDict, rt));
			}
		}

		// Graft the new node onto the page tree
		Dictionary root = getPagesDict();

		// If there is no root node, make the new kids node the root node
		ArrayObject rootKids = (ArrayObject) root.get("Kids");
		if (rootKids == null)
			getCatalog().set("Pages", godDad);
		else {
			// Graft onto the tree
			rootKids.add(godDad);
			kn.set("Parent", root.getReference());

			// The root's Count grows by the appended pages. For example, a root Count of 10 plus 3
			// appended pages gives 13.
			int pc = Hashes.toInt(root.get("Count"));
			pc += nPages;

			// Update the counter
			root.set("Count", new IntegerNumber(pc));
		}

		// Step 4: Merge Destinations from the source document
		Destinations.mergeDestinations(getCatalog(), pdSrc.getCatalog(), rt);

		// Rebuild Destinations
		destinations = new Destinations(getCatalog(), this);

		// Step 5: Capture all the pages out as dictionaries.
		for (int i = 0; i < nPages; i++) {
			Dictionary pageDict = (Dictionary) kids.get(i);
			PDFPage pd = new PDFPage(this, pageDict);
			pages.add(pd);
			fireDocumentEvent(new DocumentEvent(this, 3, pages.size() - 1));
		}

	}

	/**
	 * Appends a blank page to the end of the document using the passed in
	 * dimensions.
	 * 
	 * @param nPageWidth
	 *            width in pdf points.
	 * @param nPageHeight
	 *            height in pdf points.
	 * @return PDFPage newly created
	 * @throws PDFException
	 *             if problem while creating PDFPage.
	 */
	public PDFPage appendNewPage(float nPageWidth, float nPageHeight) throws PDFException {
		PDFPage pd = new PDFPage(this, nPageWidth, nPageHeight);
		appendPage(pd);
		return pd;
	}

	/**
	 * Append an existing page to this document instance. A page of this
	 * document is moved to the end; a page of another document is cloned.
	 * 
	 * @param pd
	 *            PDFPage to append
	 * @throws PDFException
	 *             thrown if problem during append.
	 */
	public void appendPage(PDFPage pd) throws PDFException {

		// Check to make sure that we can change this document
		checkPermissions(this);

		// Check to make sure we can make a clone from the source
		checkPermissions(pd.getDocument());

		if (pd.getDocument() == this) {
			// Remove the page
			int idx = pages.indexOf(pd);
			if (idx != -1) {
				pages.remove(idx);
				PageGeometry.removePage(getPagesDict(), idx);
			}

			pages.add(pd);
			PageGeometry.appendPage(objectStore, getPagesDict(), pd.m_PageDict, pd.getPageRotation());

		} else {
			syncPdfVersion(pd.getDocument());

			// Map to the cloned objects at their new location
			Hashtable rt = new Hashtable();

			// Step 1: Map the references of this document's pages
			Hashtable sourceDst = mapPageRefs(this);

			// Step 2: Build the page reference table of this document
			Hashtable sd = buildPageRefTable(this);

			mergePageRefs(sourceDst, sd, pd, rt);

			// Append Logic
			insertImportedPage(pd, -1, rt);
		}

		// Done
		fireDocumentEvent(new DocumentEvent(this, 3, pages.size() - 1));
	}

	int indexOfPage(PDFPage pd) {
		return pages.indexOf(pd);
	}

	/**
	 * Return the root bookmark for the given document.
	 * 
	 * @param catalog
	 *            PDF Root dictionary
	 * @return Bookmark root for this document, or null if there are no outlines
	 * @throws PDFException
	 */
	protected Bookmark createBookmarks(Dictionary catalog, LayerManager layerManager, boolean forceOnLabels)
			throws PDFException {
		Bookmark ret = null;
		Dictionary bookmarksDict = (Dictionary) catalog.get("Outlines");
		if (bookmarksDict != null)
			ret = new OutlineBookmark(null, bookmarksDict, catalog, this, destinations, layerManager, forceOnLabels);

		return ret;
	}

	/**
	 * Return a reference to a color object in the current document. Equal
	 * color objects are reused.
	 * 
	 * @param fillAlpha
	 *            Fill alpha
	 * @param strokeAlpha
	 *            Stroke alpha
	 * @param blendMode
	 *            Blend mode name
	 * @return reference to that allocated object
	 * @throws PDFException
	 */
	ReferenceObject getOrCreateColorRef(double fillAlpha, double strokeAlpha, String blendMode) throws PDFException {
		// Equal colors share one cached ColorRef instance, so the object store always receives the
		// same object for them. The cache is a linear list that grows by one per new color.
		ColorRef newRef = new ColorRef(strokeAlpha, fillAlpha, blendMode);
		ColorRef colorRef = null;

		// Look for an equal cached color
		if (cachedColorRefs != null) {
			for (int i = 0; i < cachedColorRefs.size(); i++) {
				ColorRef ref = (ColorRef) cachedColorRefs.get(i);
				if (ref.equals(newRef)) {
					colorRef = ref;
					break;
				}
			}
		} else {
			cachedColorRefs = new Vector();
		}

		if (colorRef == null) {
			cachedColorRefs.add(newRef);
			colorRef = newRef;
		}

		return objectStore.addObject(colorRef);
	}

	/**
	 * Generate an ImageStream from the Bitmap and add it to this
	 * document.
	 * 
	 * @param bitmap
	 *            Bitmap to add to the document
	 * @param imageParam
	 *            Image compression parameters to use
	 * @throws IOException
	 * @throws PDFException
	 */
	ReferenceObject addBitmapImage(Bitmap bitmap, ImageParam imageParam) throws PDFException, IOException {
		ImageStream is = new ImageStream(bitmap, 72, 72, imageParam.getCompression(), imageParam.getQuality());
		return objectStore.addObject(is);
	}

	/**
	 * Create a reference to a Helvetica font.
	 * 
	 * @param objectStore
	 *            store to add the font dictionary to
	 * @return reference to the font dictionary
	 */
	final ReferenceObject getHelveticaFont(ObjectStoreBase objectStore) {
		// Built once and cached. The objectStore argument is used only on the first call, and
		// later calls return the cached reference.
		if (helveticaFont == null) {
			Dictionary helveticadict = new Dictionary();
			helveticadict.set("Type", new NameObject("Font"));
			helveticadict.set("Subtype", new NameObject("Type1"));
			helveticadict.set("Name", new NameObject("Helvetica"));
			helveticadict.set("BaseFont", new NameObject("Helvetica"));
			helveticadict.set("Encoding", new NameObject("WinAnsiEncoding"));

			helveticaFont = objectStore.addObject(helveticadict);
		}

		return helveticaFont;
	}

	ReferenceObject getFontRef(PDFFont fontSpec) {
		// Font dictionaries are cached by the name from FontNames.baseFontName. When there is no name,
		// nothing is created and null is returned.
		ReferenceObject font = (ReferenceObject) fontRefs.get(FontNames.baseFontName(fontSpec));
		if (font == null) {
			String psName = FontNames.baseFontName(fontSpec);
			if (psName == null)
				return null;

			font = (ReferenceObject) fontRefs.get(psName);
			if (font == null) {
				Dictionary fontdict = new Dictionary();
				fontdict.set("Type", new NameObject("Font"));
				fontdict.set("Subtype", new NameObject("Type1"));
				fontdict.set("Name", new NameObject(psName));
				fontdict.set("BaseFont", new NameObject(psName));

				// Symbolic fonts keep their built-in encoding
				if (!"ZapfDingbats".equalsIgnoreCase(fontSpec.getFontName()) //$NON-NLS-1$
						&& !"Symbol".equalsIgnoreCase(fontSpec.getFontName())) //$NON-NLS-1$
					fontdict.set("Encoding", new NameObject("WinAnsiEncoding"));

				font = objectStore.addObject(fontdict);
				fontRefs.put(FontNames.baseFontName(fontSpec), font);
			}
		}

		return font;
	}

	/**
	 * Listeners are called synchronously, in the order they were added. An exception from one
	 * listener stops the rest and propagates to the caller. This class fires 2 for a layer, 3 for
	 * a page insert, 4 for a page removal, 7 for security, and 14 and 15 for embedded files.
	 */
	void fireDocumentEvent(DocumentEvent evt) {
		for (int i = 0; i < documentListeners.size(); i++) {
				
			((DocumentChangeListener) documentListeners.get(i)).documentChanged(evt);
		}
	}

	/**
	 * A dictionary OpenAction yields the D of its first GoTo action. An array is itself the
	 * destination. Anything else gives null.
	 */
	ArrayObject getOpenActionDest(Dictionary root) throws PDFException {
		// Grab this so we can rebuild it.
		PDFObject openAction = root.get("OpenAction");

		if (openAction != null) {
			if (openAction instanceof Dictionary) {
				Dictionary oad = findGoToAction((Dictionary) openAction);
				if (oad != null)
					return (ArrayObject) oad.get("D");
			} else if (openAction instanceof ArrayObject) {
				return (ArrayObject) openAction;
			}
		}
		return null;
	}

	/**
	 * Returns a reference to a grey form XObject, created on first use.
	 * 
	 * @return ReferenceObject to the grey form
	 * @throws PDFException
	 */
	protected ReferenceObject getGreyForm() throws PDFException {
		// Created once on a 612 by 792 box and reused on later calls.
		if (greyForm == null) {
			ContentWriter content = new ExemptPage(this, null, new RectF(0, 0, 612, 792)).newContentWriter();
			// Fill the background with a grey color
			content.writeBytes("0.85 0.85 0.85 rg\n".getBytes()); //$NON-NLS-1$
			content.writeBytes(ContentStreams.greyBox());
			content.set("Subtype", new NameObject("Form"));

			greyForm = getObjectStore().addObject(content);
		}
		return greyForm;
	}

	/**
	 * <p>
	 * Clears document security using the supplied password.
	 * </p>
	 * 
	 * @param password
	 *            owner or user password of document.
	 * @throws PDFException
	 *             if security can't be cleared!
	 */
	public void clearSecurity(String password) throws PDFException {
		// Without a security handler this does nothing and fires no event.
		SecurityHandler securityHandler = objectStore.getSecurity();
		if (securityHandler != null) {
			securityHandler.checkPassword(password);
			objectStore.clearSecurity();
			fireDocumentEvent(new DocumentEvent(this, 7, 0));
		}
	}

	/**
	 * <p>
	 * Create a blank topmost bookmark.
	 * </p>
	 * 
	 * @return a root bookmark
	 * @throws PDFException
	 *             if a problem creating the bookmark.
	 */
	public Bookmark createRootBookmark() throws PDFException {

		// Target
		Dictionary bookmarkroot = new Dictionary();
		// Replaces any existing Outlines entry and the cached rootBookmark.
		bookmarkroot.set("Type", new NameObject("Outlines"));
		bookmarkroot.set("Count", new IntegerNumber(0));

		Dictionary catalog = (Dictionary) objectStore.getTrailer().get("Root");
		rootBookmark = new OutlineBookmark(null, bookmarkroot, catalog, this, destinations, layerManager, true);
		
		catalog.set("Outlines", objectStore.addObject(bookmarkroot));

		return rootBookmark;

	}

	/**
	 * Retrieve reference to AcroForm Dictionary (if exists)
	 * 
	 * @return ReferenceObject AcroForm root
	 * @throws PDFException
	 *             Thrown if problem loading form
	 */
	ReferenceObject getAcroFormDict() throws PDFException {
		PDFObject acroFormDict = getCatalog().get("AcroForm");
		ReferenceObject targetDict;
		// A direct AcroForm dictionary is passed to the catalog's putDictionary, and the reference that call
		// returns is used.
		if (acroFormDict == null)
			targetDict = null;
		else if (!(acroFormDict instanceof ReferenceObject)) {
			targetDict = getCatalog().putDictionary("AcroForm", acroFormDict);
		} else {
			targetDict = (ReferenceObject) acroFormDict;
		}
		return targetDict;
	}

	/**
	 * <p>
	 * Deletes the specified page from this document and removes or shifts the
	 * document's destination references to it.
	 * </p>
	 * 
	 * @param nIndex
	 *            index of page to delete.
	 * @throws PDFException
	 *             Thrown if the page can not be deleted
	 */
	public void deletePage(int nIndex) throws PDFException {
		removePage(nIndex, true, true);
	}

	/**
	 * Returns whether a watermark should be drawn.
	 * 
	 * @return always false
	 */
	protected boolean hasWatermark() {
		return false;
	}

	/**
	 * Create an unpopulated AcroForm for the document.
	 * 
	 * @return the created AcroForm
	 * @throws PDFException
	 *             if Acroform can not be created.
	 */
	AcroForm2 createAcroForm() throws PDFException {
		// Replaces any existing acroForm field and registers the new form in the catalog.
		acroForm = new AcroForm2(this);

		getCatalog().putDictionary("AcroForm", acroForm.getDictionary());

		return acroForm;
	}

	/**
	 * <p>
	 * Use this method to flatten form fields and annotation layers into a page
	 * level content stream. The AcroForm is removed from the document.
	 * </p>
	 * 
	 * @param flattenAnnotations
	 *            pass true to flatten annotations
	 * @param flattenFields
	 *            pass true to flatten form fields.
	 * 
	 * @throws PDFException
	 *             if either annotations or fields can not be flattened.
	 */
	public void flattenFields(boolean flattenAnnotations, boolean flattenFields) throws PDFException {
		// Flattening requires change permission, not assembly permission. Pages are flattened
		// before the AcroForm is removed, and acroForm is cleared even when the catalog had none.
		PDFPermissions p = getPermissions();
		if (!(p == null || p.ownerPasswordEntered() || p.isChangeDocumentAllowed()))
			throw new PDFPermissionException("No permission to change document"); //$NON-NLS-1$

		// Merge all annotations down into contents
		for (int i = 0; i < getPageCount(); i++) {
			PDFPage pd = getPage(i);
			pd.renderAnnotationsToContent(flattenAnnotations, flattenFields);
		}

		Dictionary root = (Dictionary) objectStore.getTrailer().get("Root");
		if (root != null && root.get("AcroForm") != null) {
			// The form should be removed all together.
			root.remove("AcroForm");

			dirty = true;
			FieldFlattener.removeFormEntries(root);
		}
		acroForm = null;
	}

	/**
	 * Get the AcroForm for this document.
	 * 
	 * @return AcroForm or null if none
	 */
	AcroForm2 getAcroFormObj() {
		return acroForm;
	}

	/**
	 * <p>
	 * Retrieve the AcroForm for this document, or null if the document has
	 * none.
	 * </p>
	 * 
	 * @return AcroForm objects representing the active form fields and signature
	 *         fields.
	 */
	public AcroForm getAcroForm() {
		return acroForm;
	}

	/**
	 * <p>
	 * Returns a reference to the object that manages top level destination
	 * references for this document.
	 * </p>
	 * 
	 * @return Destinations object of this document.
	 */
	public Destinations getDestinations() {
		return destinations;
	}

	/**
	 * <p>
	 * Returns the DocumentInfo object for this document.
	 * </p>
	 * 
	 * @return return a valid DocumentInfo object for this document.
	 */
	public DocumentInfo getDocumentInfo() {
		return documentInfo;
	}

	/**
	 * Returns the list of embedded files in this PDF file.
	 * 
	 * @return the list of embedded files.
	 */
	public Vector<IEmbeddedFile> getEmbeddedFiles() {

		if (embeddedFileStore != null)
			return embeddedFileStore.getFiles();
		else
			return null;
	}

	/**
	 * Return the underlying File used to create this PDF.
	 * 
	 * @return File of the Document.
	 */
	public File getFile() {
		PDFSource src = getPDFSource();

		if (src instanceof FilePDFSource)
			return ((FilePDFSource) src).getFile();

		if (src instanceof MBBPDFSource)
			return ((MBBPDFSource) src).getFile();

		return null;
	}

	/**
	 * <p>
	 * Returns the second element of the document's ID array, the ID of the
	 * modified document. <b>Do not use this as an indicator for uniqueness.</b>
	 * </p>
	 * 
	 * <p>
	 * The first element in the ID array can be acquired via getFileOriginalID().
	 * </p>
	 * 
	 * @see PDFDocument#getFileOriginalID()
	 * @return String of the document's modified id, or "&lt;Unknown&gt;".
	 */
	public String getFileModifiedID() {
		// Any PDFException, or a missing or non-string entry, gives "<Unknown>".
		try {
			PDFObject id = objectStore.getTrailer().get("ID");
			if (id != null && id instanceof ArrayObject) {
				ArrayObject idArray = (ArrayObject) id;
				if (idArray.size() > 1 && idArray.get(1) != null && idArray.get(1) instanceof StringObject) {
					return ((StringObject) idArray.get(1)).getStringValue();
				}
			}
		} catch (PDFException e) {
		}

		return "<Unknown>";
	}

	/**
	 * <p>
	 * Returns the first element of the document's ID array, the original ID of
	 * the document. <b>Do not use this as an indicator for uniqueness.</b>
	 * </p>
	 * 
	 * @see PDFDocument#getFileModifiedID()
	 * @return String of the document's original id, or "&lt;Unknown&gt;".
	 */
	public String getFileOriginalID() {
		try {
			PDFObject id = objectStore.getTrailer().get("ID");
			if (id != null && id instanceof ArrayObject) {
				ArrayObject idArray = (ArrayObject) id;
				if (idArray.size() > 0 && idArray.get(0) != null && idArray.get(0) instanceof StringObject) {
					return ((StringObject) idArray.get(0)).getStringValue();
				}
			}
		} catch (PDFException e) {
		}

		return "<Unknown>";
	}

	/**
	 * <p>
	 * Get a layer from the document
	 * </p>
	 * 
	 * @param nLayer
	 *            int index to requested layer
	 * @return Requested layer.
	 */
	public Layer getLayer(int nLayer) {
		return layerManager.getLayer(nLayer);
	}

	/**
	 * Get the number of layers in the document
	 * 
	 * @return int number of layers
	 */
	public int getLayerCount() {
		return layerManager.getLayerCount();
	}

	/**
	 * @return the layerManager
	 */
	public LayerManager getLayerManager() {
		return layerManager;
	}

	/**
	 * <p>
	 * Returns the objectStore used to load this document.
	 * </p>
	 * 
	 * @return the object store of this document.
	 */
	public ObjectStoreBase getObjectStore() {
		return objectStore;
	}

	/**
	 * <p>
	 * The PDF file version of this document, as "major.minor". This may be
	 * different from PDFDocument.getVersion(), which is the version of this
	 * toolkit.
	 * </p>
	 * 
	 * @return the PDF file version
	 */
	public String getPDFFileVersion() {
		return objectStore.getMajorVersion() + "." + objectStore.getMinorVersion();
	}

	/**
	 * Return the underlying PDFSource
	 * 
	 * @return PDFSource being used
	 */
	public PDFSource getPDFSource() {
		return objectStore.getSource();
	}

	/**
	 * Return a specified page within the document
	 * 
	 * @param pageNum
	 *            index of the page in the document
	 * @return PDFPage representation of the index'ed page
	 */
	public PDFPage getPage(int pageNum) {
		return pages.get(pageNum);
	}

	/**
	 * Returns the number of pages in the document
	 * 
	 * @return int number of pages
	 */
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Get the permissions of the PDF
	 * 
	 * @return PDFPermissions object
	 */
	public final PDFPermissions getPermissions() {
		// Never returns null. A missing handler or a PDFException yields a default PDFPermissions.
		try {
			SecurityHandler sh = objectStore.getSecurity();
			if (sh != null)
				return sh.getPermissions();
		} catch (PDFException e) {
		}
		return new PDFPermissions();
	}

	/**
	 * <p>
	 * Return the print settings used for printing this document.
	 * </p>
	 * 
	 * @return PrintSettings preferences
	 */
	public PrintSettings getPrintSettings() {
		return printSettings;
	}

	/**
	 * <p>
	 * Get the root bookmark for this document, or null if it has no outlines.
	 * </p>
	 * 
	 * @return Root bookmark for this document
	 * @throws PDFException
	 *             if error parsing bookmarks
	 * @see Bookmark
	 */
	public Bookmark getRootBookmark() throws PDFException {
		// Built lazily. While the catalog has no Outlines the result stays null, so the next call
		// tries again.
		if (rootBookmark == null)
			rootBookmark = createBookmarks(getCatalog(), layerManager, true);

		return rootBookmark;
	}

	/**
	 * Returns the text of the document
	 * 
	 * @return String text in document
	 */
	public String getText() throws PDFException {
		// Page texts are joined with "\n" and there is no trailing newline. For example, three
		// pages give t0\nt1\nt2.
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < getPageCount(); i++) {
			ret.append(getText(i));

			if (i != getPageCount() - 1)
				ret.append("\n"); //$NON-NLS-1$
		}

		return ret.toString();
	}

	/**
	 * Return the text of the specified page.
	 * 
	 * @param pageNumber
	 *            zero based index of the page
	 */
	public String getText(int pageNumber) throws PDFException {

		PDFPermissions pdfPermissions = getPermissions();
		if (pdfPermissions != null && !pdfPermissions.ownerPasswordEntered()
				&& !pdfPermissions.isExtractTextGraphicsAllowed()) {			
			throw new PDFPermissionException("No Permission To Extract Text");
		}

		Vector textItems = getPageTextItems(pageNumber);

		String text = new TextExtractor(textItems).getText();

		// The demo version replaces every 25th token that is not a delimiter
		if (DebugLog.isEvaluationMode() && text != null) {
			// Delimiters are returned as tokens, and every token advances the counter. Only a
			// non-delimiter token at counts 25, 50, 75 and so on is replaced, so a delimiter at
			// one of those counts is kept.
			StringTokenizer st = new StringTokenizer(text, " ,/\";\n><():?&'", true); //$NON-NLS-1$
			StringBuffer buffer = new StringBuffer();
			int rotateCount = 1;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				if (" ,/\";\n><():?&'".indexOf(token) == -1 && rotateCount % 25 == 0) {
					buffer.append("DEMO"); //$NON-NLS-1$
				} else
					buffer.append(token);

				rotateCount++;
			}

			return buffer.toString();
		}

		return text;
	}

	/**
	 * Return a list of words on the entire document.
	 * 
	 * @return Vector of words
	 */
	public Vector getWords() throws PDFException {
		Vector ret = new Vector();

		for (int i = 0; i < getPageCount(); i++) {
			ret.addAll(getWords(i));
		}

		return ret;
	}

	/**
	 * Return a list of words on the specified page.
	 * 
	 * @param pageNumber
	 *            zero based index of the page
	 * @return vector of word strings for requested page
	 */
	public Vector getWords(int pageNumber) throws PDFException {

		Vector textItems = getPageTextItems(pageNumber);

		Vector ret = new TextExtractor(textItems).getWords();

		if (DebugLog.isEvaluationMode() && ret != null) {
			// Replaces the words at indices 20, 40 and so on. Index 0 is never replaced.
			for (int i = 20; i < ret.size(); i += 20) {
				ret.set(i, "Demo"); //$NON-NLS-1$
			}
		}

		return ret;
	}
	

	/**
	 * Returns a reference to a blue form XObject, created on first use.
	 * 
	 * @return ReferenceObject to the blue form
	 * @throws PDFException 
	 */
	protected ReferenceObject getBlueForm() throws PDFException {
		if (blueForm == null) {
			ContentWriter content = new ExemptPage(this, null, new RectF(0, 0, 612, 792)).newContentWriter();
			// Fill with a blue color
			content.writeBytes("0 0.17 0.65 rg\n".getBytes()); 
			content.writeBytes(ContentStreams.blueBand());
			content.set("Subtype", new NameObject("Form"));

			blueForm = getObjectStore().addObject(content);
		}
		
		return blueForm;
	}

	/**
	 * Returns true if the document defines bookmarks.
	 * 
	 * @return true if bookmarks defined
	 */

	public boolean hasBookmarks() throws PDFException {
		Dictionary catalog = getCatalog();
		return catalog.containsKey("Outlines");
	}

	/**
	 * 
	 * Returns whether the document has empty required fields.
	 * 
	 * @return true if the document has empty required fields
	 */
	public boolean hasEmptyMandatoryField() {
		// Returns false when there is no form or no field list.
		if (acroForm != null) {
			Vector fields = acroForm.getFields();
			if (fields != null) {
				for (int i = 0; i < fields.size(); i++) {
					FormField formField = (FormField) fields.get(i);
					if (formField.isRequired() && formField.isEmpty())
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Return whether this PDF is open password protected
	 * 
	 * @return true if open password protected
	 */

	public boolean hasOpenPassword() {
		try {
			SecurityHandler sh = objectStore.getSecurity();
			if (sh != null)
				return sh.hasUserPassword();
		} catch (PDFException e) {
		}

		return false;
	}

	/**
	 * Return whether this PDF is permissions password protected
	 * 
	 * @return true if permissions password protected
	 */
	public boolean hasPermissionsPassword() {
		try {
			SecurityHandler sh = objectStore.getSecurity();
			if (sh != null)
				return sh.hasOwnerPassword();
		} catch (PDFException e) {
		}

		return false;
	}

	/**
	 * Inserts a blank page into the document using the passed in dimensions.
	 * 
	 * @param nPageWidth
	 *            width in pdf points.
	 * @param nPageHeight
	 *            height in pdf points.
	 * @param pageIndex
	 *            to insert new page.
	 * @return PDFPage newly created
	 * @throws PDFException
	 *             if problem while creating PDFPage.
	 */
	public PDFPage insertNewPage(float nPageWidth, float nPageHeight, int pageIndex) throws PDFException {
		PDFPage pd = new PDFPage(this, nPageWidth, nPageHeight);
		insertPage(pd, pageIndex);

		return pd;
	}

	/**
	 * Inserts a page object into the given index of the document.
	 * 
	 * @param pd
	 *            page to insert into document
	 * @param nPageIndex
	 *            index to insert new page.
	 * @throws PDFException
	 *             if page can not be inserted
	 */
	public void insertPage(PDFPage pd, int nPageIndex) throws PDFException {
		insertPageInternal(pd, nPageIndex, true);
	}

	/**
	 * Returns whether the document has been modified, so the document needs to be saved.
	 * 
	 * @return true if the document has been modified
	 */
	public boolean isDocumentModified() {
		return objectStore.isModified();
	}

	/**
	 * <p>
	 * Forcibly set the document dirty flag.
	 * </p>
	 * 
	 * @param dirty
	 *            dirty flag value
	 */
	public void setIsDocumentModified(boolean dirty) {
		objectStore.setModified(dirty);		
	}

	/**
	 * Returns whether the document is encrypted
	 * 
	 * @return true if the document is encrypted
	 */
	public boolean isEncrypted() {
		return objectStore.getSecurity() != null;
	}

	/**
	 * Returns true if the underlying document is a PDF Portfolio.
	 * 
	 * @return true if the document is a PDF Portfolio
	 * @throws PDFException
	 */
	public boolean isPortfolio() throws PDFException {
		return getCatalog().getReference("Collection") != null;
	}

	/**
	 * Move a page within the document. Nothing happens if the indices are
	 * equal or out of range.
	 * 
	 * @param from
	 *            page index to move from
	 * @param to
	 *            page index to move to
	 * @throws PDFException
	 *             if a problem moving the page
	 */
	public void movePage(int from, int to) throws PDFException {
		// Moving a page removes it with updateRefs false, so the destinations that point at it
		// survive the reinsertion. The to index is applied to the list after the removal. For
		// example, moving from 0 to 2 in A B C D gives B C A D. Listeners get a removed event (4)
		// followed by an inserted event (3).
		if (from == to)
			return;

		if (from < 0 || to < 0 || from > getPageCount() - 1 || to > getPageCount() - 1)
			return;

		PDFPage pd = getPage(from);
		removePage(from, false, true);
		insertPageInternal(pd, to, false);
	}

	/**
	 * Remove a documentChangeListener from the document change listener list.
	 * 
	 * @see DocumentChangeListener
	 * @see DocumentEvent
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeDocumentListener(DocumentChangeListener listener) {
		documentListeners.remove(listener);
	}

	/**
	 * Remove an embedded file from the document.
	 * 
	 * @param embeddedFile
	 *            the file to remove
	 * @return true if the file was removed successfully
	 * @throws IOException
	 * @throws PDFException
	 */
	public boolean removeEmbeddedFile(IEmbeddedFile embeddedFile) throws IOException, PDFException {
		// get trailer dict
		Dictionary root = (Dictionary) objectStore.getTrailer().get("Root");

		boolean success = embeddedFileStore.removeFile(embeddedFile, root);

		if (success) {
			// remove from list of files
			embeddedFileStore.getFiles().remove(embeddedFile);

			// fire event
			fireDocumentEvent(new DocumentEvent(this, 15, -1, embeddedFile));
		}

		return success;
	}

	/**
	 * Saves the document to the given OutputStream, leaving the original file
	 * unchanged.
	 * 
	 * @param outputStream
	 *            OutputStream to write to.
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveCopy(OutputStream outputStream) throws IOException, PDFException {

		// Annotation appearances and the form are refreshed before writing. The object store's
		// modified flag is left as it is, unlike in saveDocument.
		Dictionary pages = getPagesDict();

		// Make sure the AP for the page is properly reflected.
		for (int i = 0; i < this.pages.size(); ++i) {
			PDFPage pd = this.pages.elementAt(i);
			pd.refreshAnnotations(pages);

			if (DebugLog.isEvaluationMode()) {
				pd.drawWatermarkStream(helveticaFont);
			}
		}

		if (acroForm != null) {
			acroForm.listFields();
		}

		// dirty stays true if the write throws.
		dirty = true;
		objectStore.write(outputStream, dirty);
		dirty = false;
	}

	/**
	 * Saves the document to the provided file name leaving the document intact.
	 * 
	 * @param fileName
	 *            name of the file to write to
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveCopy(String fileName) throws IOException, PDFException {
		OutputStream os = null;

		// The file is created or truncated before saving starts, and the stream is closed even
		// when the save fails.
		try {
			os = new FileOutputStream(fileName);

			saveCopy(os);
		} finally {
			if (os != null)
				os.close();
		}
	}

	/**
	 * Rewrite and Save the document back to the source. If the source can not
	 * be saved to, a PDFException is thrown.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument() throws IOException, PDFException {
		// canSave is checked before any page or form is refreshed, so a failed check changes
		// nothing.
		if (objectStore.getSource().canSave() == false)
			throw new PDFException("Unable to save document back to its source.");

		for (int i = 0; i < pages.size(); i++) {
			PDFPage pd = pages.elementAt(i);
			pd.refreshAnnotations(getPagesDict());

			if (DebugLog.isEvaluationMode())
				pd.drawWatermarkStream(helveticaFont);
		}

		if (acroForm != null) {
			acroForm.listFields();
		}

		objectStore.save();

		// Only a successful write back to the source clears both the local and the store's
		// modified flags.
		dirty = false;
		objectStore.setModified(false);
	}

	/**
	 * Save a copy of the document to the provided pathname.
	 * 
	 * @param sFilename
	 *            String represents the filename to write out to.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void saveDocument(String sFilename) throws IOException, PDFException {
		// This writes a copy, so the modified flag is not cleared.
		saveCopy(sFilename);
	}

	/**
	 * Sets the page that is brought into view when the document is opened.
	 * 
	 * @param pageIndex
	 *            the index of the page to become the view port
	 * @throws PDFException
	 *             if problem during save of this state.
	 */
	public void setInitialPage(int pageIndex) throws PDFException {

		if (pageIndex < 0)
			pageIndex = 0;

		// The index is clamped to the page range. For example, with 10 pages, 15 becomes 9 and -3
		// becomes 0. The OpenAction is then rewritten with the current magnification.
		this.initialPageIndex = pageIndex + 1 > pages.size() ? pages.size() - 1 : pageIndex;

		setMagnification(magnification);
	}

	/**
	 * Set the magnification for when this document is opened. Use one of the
	 * MAGNIFICATION constants, a percentage, or null/empty to keep the current
	 * magnification.
	 * 
	 * @param m
	 *            the magnification value
	 * @throws PDFException
	 * @throws IllegalArgumentException
	 *             if the value is not recognized
	 */
	public void setMagnification(String m) throws PDFException {

		// OpenAction is dropped only when Hashes.isEmpty(m) holds and the initial page is the first
		// page. Otherwise a new GoTo action is built for the initial page.
		if (Hashes.isEmpty(m) && initialPageIndex == 0) {
			getCatalog().remove("OpenAction");
			magnification = null;
		} else {
			PDFPage pd = getPage(initialPageIndex);

			// This is the page dest array
			ArrayObject ao = new ArrayObject();
			ao.add(pd.getPageDict().getReference());

			boolean isNumeric = false;
			// A numeric m is read as a percentage. For example, "150" gives /XYZ 0 top 1.5, where
			// top is the crop box height. A null or non-numeric m throws inside this try, and the
			// exception is swallowed here.
			try {
				double magnification = Double.parseDouble(m) / 100;

				isNumeric = true;
				try {
					ao.add(new NameObject("XYZ")); // top left - use the vp top
																				// and left as the the reference
																				// point
					ao.add(new IntegerNumber(0)); // the x coord in points
					ao.add(new RealNumber(pd.getCropBox().height()));
					ao.add(new RealNumber(magnification)); // the specified
																								// magnification
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}

			if (m == null || m.equals("")) {
				ao.add(new NameObject("XYZ")); // top left - use the vp top and
																		// left as the the reference point
				ao.add(new NullObject());
				ao.add(new NullObject());
				ao.add(new NullObject()); // preserve existing magnfication
			} else if (m.equals(MAGNIFICATION_FIT_ACTUAL)) {
				ao.add(new NameObject("XYZ")); // top left - use the vp top and
												// left as the the reference point
				ao.add(new IntegerNumber(0)); // the x coord in points
				ao.add(new RealNumber(pd.getCropBox().height()));
				ao.add(new RealNumber(1.0)); // the specified magnification
			} else if (m.equals(MAGNIFICATION_FIT_HEIGHT)) {
				ao.add(new NameObject("FitV")); // vertical
				ao.add(new IntegerNumber(0)); // the x coord in points
			} else if (m.equals(MAGNIFICATION_FIT_PAGE)) {
				ao.add(new NameObject("Fit"));
			} else if (m.equals(MAGNIFICATION_FIT_VISIBLE)) {
				ao.add(new NameObject("FitBH"));
				ao.add(new RealNumber(pd.getCropBox().height())); // the top edge
																												// of the page in
																												// points
			} else if (m.equals(MAGNIFICATION_FIT_WIDTH)) {
				ao.add(new NameObject("FitH"));
				ao.add(new RealNumber(pd.getCropBox().height())); // the top edge
																												// of the page in
																												// points
			} else if (isNumeric == false)
				throw new IllegalArgumentException("Invalid value: " + m); //$NON-NLS-1$

			// The destination is built before this assignment, so an IllegalArgumentException
			// leaves both magnification and the catalog unchanged.
			this.magnification = m;

			// Create the action ref
			Dictionary openDict = new Dictionary();
			openDict.set("S", new NameObject("GoTo"));
			openDict.set("D", ao);

			// Each call stores a new indirect action and points the catalog at it.
			ReferenceObject openActionRef = objectStore.addObject(openDict);

			getCatalog().set("OpenAction", openActionRef);
		}
	}

	/**
	 * Sets a layout for how pages are displayed on the screen when this
	 * document is opened. Use one of the PAGELAYOUT constants, or null to
	 * remove the setting.
	 * 
	 * @param pageLayout
	 *            a possibly null String
	 * @throws PDFException
	 *             if problem during save of page layout property.
	 */

	public void setPageLayout(String pageLayout) throws PDFException {
		if (pageLayout != null) {
			getCatalog().set("PageLayout", new NameObject(pageLayout));
			this.pageLayout = pageLayout;
		} else {
			getCatalog().remove("PageLayout");
			this.pageLayout = null;
		}

	}

	/**
	 * Sets the pageMode for this document (which panel is open when the
	 * document is opened). Use one of the PAGEMODE constants, or null to
	 * remove the setting.
	 * 
	 * @param pageMode
	 *            a possibly null String
	 * @throws PDFException
	 *             if problem during save of page mode property.
	 */

	public void setPageMode(String pageMode) throws PDFException {
		if (pageMode != null) {
			getCatalog().set("PageMode", new NameObject(pageMode));
			this.pageMode = pageMode;
		} else {
			getCatalog().remove("PageMode");
			this.pageMode = null;
		}
	}

	/**
	 * <p>
	 * Set the print settings for this document.
	 * </p>
	 * 
	 * @param settings
	 *            PrintSettings preferences
	 */
	public void setPrintSettings(PrintSettings settings) {
		printSettings = settings;
	}

	/**
	 * <p>
	 * Sets the security of the document.
	 * </p>
	 * 
	 * @param userPassword
	 *            the user / open password
	 * @param ownerPassword
	 *            the owner password
	 * @param permissions
	 *            permissions to set, must not be null
	 * @param currentPassword
	 *            passed to the current security handler, if any, before the new
	 *            security is set
	 * @param keyLength
	 *            key length
	 * @throws PDFException
	 *             if permissions is null or security can't be set
	 */
	public void setSecurity(String userPassword, String ownerPassword, PDFPermissions permissions, String currentPassword,
			int keyLength) throws PDFException {
		SecurityHandler securityHandler = objectStore.getSecurity();
		// The current handler, if any, receives currentPassword before the new security is set.
		if (securityHandler != null)
			securityHandler.checkPassword(currentPassword);

		Dictionary trailer = objectStore.getTrailer();

		// A missing ID is created from newFileIdArray before the first entry is read as docID.
		ArrayObject fileID = (ArrayObject) trailer.get("ID");
		if (fileID == null) {
			fileID = newFileIdArray();

			trailer.set("ID", fileID);
		}

		StringObject docID = (StringObject) fileID.get(0);

		// Replace an indirect ID with a direct array.
		if (trailer.getReference("ID") instanceof ReferenceObject) {
			ArrayObject newID = new ArrayObject();
			newID.add(docID);

			StringObject modifiedID = new StringObject(docID.getBytes(), 1);
			if (fileID.size() > 1) {
				PDFObject o = fileID.get(1);
				if (o instanceof StringObject) {
					modifiedID = (StringObject) o;
					modifiedID.setType(1);
				}
			}

			newID.add(modifiedID);
			trailer.set("ID", newID);
		}

		if (permissions == null)
			throw new PDFException("Null permissions object is invalid");

		objectStore.setSecurity(userPassword, ownerPassword, permissions, docID.getBytes(), keyLength);

		fireDocumentEvent(new DocumentEvent(this, 7, 0));
	}

	/**
	 * Digitally sign this document.
	 * 
	 * @param sigField
	 *            the signature field to sign; it is updated to reference the
	 *            signature dictionary produced.
	 * @param signingInfo
	 *            signing information
	 * @param sigDocId
	 *            passed to the object store together with the signature
	 * @throws PDFException
	 *             thrown if signing fails.
	 * @throws IOException
	 *             thrown if problem reading or writing during signing.
	 */
	public void signDocument(SignatureField sigField, SigningInformation signingInfo, String sigDocId) throws IOException, PDFException {
		// These asserts are checked only when assertions are enabled.
		assert sigField != null : "Signature field is null";
		assert signingInfo != null : "Signature Info is null";
		assert acroForm != null : "Document does not have an Acroform";

		acroForm.listFields();
		
		// Sets the two low bits of the value returned by e() and keeps the rest. For example, 0
		// becomes 3 and 4 becomes 7.
		acroForm.setSigFlags(acroForm.getSigFlags() | 3);

		Dictionary pages = getPagesDict();

		// Make sure the AP for the page is properly reflected.
		for (int i = 0; i < this.pages.size(); ++i) {
			PDFPage pd = this.pages.elementAt(i);
			pd.refreshAnnotations(pages);
			if (DebugLog.isEvaluationMode()) {
				pd.drawWatermarkStream(helveticaFont);
			}
		}

		SignatureBuilder builder = new SignatureBuilder(signingInfo);
		
		
		// Save the builder into the object store so it can be referenced.
		ReferenceObject builderRef = objectStore.addObject(builder);

		Dictionary sigRef = builder.buildAppearance(this, (SignatureFieldImpl) sigField, signingInfo.getSignatureAppearance(), null);
		// When the builder returns no dictionary, the field receives a null reference for it.
		ReferenceObject sigDic = sigRef != null ? objectStore.addObject(sigRef) : null;

		((SignatureFieldImpl) sigField).setSignature(builderRef, sigDic);

		objectStore.sign(sigDocId, builder);

	}

	/**
	 * <p>
	 * Attempts to authenticate this document using the supplied permissions
	 * password. If the document is not encrypted, this method returns true.
	 * </p>
	 * 
	 * @param permissionsPassword
	 *            the password to try
	 * @return true if the permissions password is valid, otherwise false.
	 * @throws PDFException 
	 */
	public boolean usePermissionsPassword(String permissionsPassword) throws PDFException {
		SecurityHandler securityHandler = objectStore.getSecurity();
		if (securityHandler != null)
			return securityHandler.usePermissionsPassword(permissionsPassword);

		return true;
	}

}
