package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.debug.DebugLog;
import com.solvalio.android.i18n.MatrixValues;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.SlimAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.ExcludedAnnotation;
import com.solvalio.android.pdf.annotations.impl.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.impl.PrintMarkAnnotation;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.digest.ContentSource;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.PageMatrix;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.impl.AcroForm2;
import com.solvalio.android.pdf.form.impl.FormField2;
import com.solvalio.android.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.ReferenceObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.render.CanvasRenderer;
import com.solvalio.android.pdf.render.PictureRenderer;
import com.solvalio.android.pdf.render.RecordingCanvas;
import com.solvalio.android.pdf.render.TextExtractor;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdf.text.TextSelectionImpl;
import com.solvalio.android.pdfProcess.fonts.MetricFonts;
import com.solvalio.android.pdfProcess.xref.ContentWriter;
import com.solvalio.android.pdfProcess.xref.ExemptPage;
import com.solvalio.android.pdfProcess.xref.ImageResult;
import com.solvalio.android.pdfProcess.xref.ImageStream;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.document.PageGeometry;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.StandardFonts;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.registry.FontRegistry;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A PDF page
 */
public class PDFPage {
	protected static final Font watermarkFont = StandardFonts.getFont("Helvetica", 72, FontEncoding.forName("StandardEncoding"), FontRegistry.getInstance()); //$NON-NLS-1$//$NON-NLS-2$
	private static String contentSetKey = "qsdw"; //$NON-NLS-1$
	
	/** Deflate (flate) compression. **/
	static public final int COMPRESSION_DEFLATE = 0;
	/** JPEG compression. */
	static public final int COMPRESSION_JPEG = 1;
	/** JBIG2 compression. **/
	static public final int COMPRESSION_JBIG2 = 2;

	public Dictionary m_PageDict;
	/**
	 * This is null until it is first loaded and is reset to null by clearAnnotationCache.
	 */
	private Vector annotations;
	private boolean eventsEnabled = true;
	protected ResourceContext resourceContext;
	private ContentWriter contentWriter;
	private PDFDocument document;
	protected RectF mediaBox;
	protected RectF cropBox;
	protected int rotation;

	/**
	 * Constructs a PDFPage object from an existing page dictionary
	 * 
	 * @param document
	 * @param pageDict
	 * @throws PDFException
	 */
	PDFPage(PDFDocument document, Dictionary pageDict) throws PDFException {
		this.document = document;
		m_PageDict = pageDict;

		//get resource dictionary
		Dictionary resourceDict = (Dictionary)m_PageDict.get("Resources"); //$NON-NLS-1$
		resourceContext = new ResourceContext(null, resourceDict);

		//get geometry information
		mediaBox = RectConverter.toRect((ArrayObject)m_PageDict.get("MediaBox")); //$NON-NLS-1$
		cropBox = RectConverter.toRect((ArrayObject)m_PageDict.get("CropBox"));  //$NON-NLS-1$
		if( cropBox == null ) {
			// The media box is copied so the intersect below cannot alter it.
			cropBox = new RectF(mediaBox);
		}

		// RectF.intersect leaves the crop box unchanged when it does not overlap the media box at
		// all.
		cropBox.intersect(mediaBox); //ensure crop box fully inside media box
		
		rotation = Hashes.toInt(m_PageDict.get("Rotate")); //$NON-NLS-1$
	}

	/**
	 * Constructs a PDFPage object from a page dictionary, using the given geometry
	 * for any missing media box, crop box or rotation
	 *
	 * @param document
	 * @param m_PageDict
	 * @param geometry
	 * @throws PDFException
	 */
	PDFPage(PDFDocument document, Dictionary m_PageDict, PageGeometry geometry) throws PDFException {
		this.document = document;
		this.m_PageDict = m_PageDict;

		//get resource dictionary
		Dictionary resourceDict = (Dictionary)m_PageDict.get("Resources"); //$NON-NLS-1$

		resourceContext = new ResourceContext(geometry.getResources(), resourceDict);

		ArrayObject array = (ArrayObject)m_PageDict.get("MediaBox"); //$NON-NLS-1$

		if( array == null ) {
			array = new ArrayObject();
			if( geometry.getMediaBox() != null ) {
				array.add(new RealNumber(geometry.getMediaBox().left));
				array.add(new RealNumber(geometry.getMediaBox().top));
				// RectF stores left, top, right and bottom, so this writes x1, y1, x1+width,
				// y1+height. A 612x792 box at (0,0) becomes [0 0 612 792].
				array.add(new RealNumber(geometry.getMediaBox().left + geometry.getMediaBox().width()));
				array.add(new RealNumber(geometry.getMediaBox().top + geometry.getMediaBox().height()));
			} else {
				// With no box in the dictionary or the geometry, the page defaults to 612x792
				// points, which is 8.5x11 inches.
				array = RectConverter.toArray(0, 0, 612, 792);
			}
			
			m_PageDict.set("MediaBox", array); //$NON-NLS-1$
		}
		mediaBox = RectConverter.toRect(array);

		array = (ArrayObject)m_PageDict.get("CropBox");  //$NON-NLS-1$
		if (array != null) {
			cropBox = RectConverter.toRect(array);
		} else {
			if (geometry.getCropBox() != null) {
				cropBox = new RectF(geometry.getCropBox());
			} else {
				cropBox = new RectF(mediaBox);
			}
		}

		cropBox.intersect(mediaBox); //ensure crop box is fully inside of media box
		
		rotation = Hashes.toInt(m_PageDict.get("Rotate")); //$NON-NLS-1$
		// An inherited rotation is used only when the page has no Rotate entry of its own.
		if (m_PageDict.get("Rotate") == null && geometry != null) { //$NON-NLS-1$
			rotation = geometry.getRotation();
		}
	}

	/**
	 * Constructs a new, empty page with the given size
	 * 
	 * @param document
	 * @param width
	 * @param height
	 * @throws PDFException
	 */
	protected PDFPage(PDFDocument document, float width, float height) throws PDFException {
		this.document = document;

		mediaBox = new RectF(0, 0, width, height);
		cropBox = new RectF(0, 0, width, height);
		
		m_PageDict = new Dictionary();

		rotation = 0;
		
		//create resource dictionary
		resourceContext = new ResourceContext(null, null);

		//create geometry dictionaries
		ArrayObject boxArray = new ArrayObject();
		// Since the box starts at (0,0), width and height equal the upper-right corner. The int
		// casts truncate, so a width of 612.5 is stored as 612.
		boxArray.add(new IntegerNumber((int)mediaBox.left));
		boxArray.add(new IntegerNumber((int)mediaBox.top));
		boxArray.add(new IntegerNumber((int)mediaBox.width()));
		boxArray.add(new IntegerNumber((int)mediaBox.height()));
		m_PageDict.set("MediaBox", boxArray); //$NON-NLS-1$

		boxArray = new ArrayObject();
		boxArray.add(new IntegerNumber((int)cropBox.left));
		boxArray.add(new IntegerNumber((int)cropBox.top));
		boxArray.add(new IntegerNumber((int)cropBox.width()));
		boxArray.add(new IntegerNumber((int)cropBox.height()));
		m_PageDict.set("CropBox", boxArray); //$NON-NLS-1$

		m_PageDict.set("Type", new NameObject("Page")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Draws the evaluation watermark on the page unless the page is exempt
	 * 
	 * @param g - canvas to draw on
	 */
	private final void drawWatermark(Canvas g) {
		//if page is not exempt then apply watermark
		if (!(this instanceof ExemptPage)) {
			// This undoes the caller's most recent save so the watermark is not drawn in state
			// left by the content renderer. The exception thrown when there is nothing to restore
			// is ignored.
			try {
				g.restore();
			} catch( Throwable t ) {
				//error with trying to restore state below clipping region
				//ok to swallow
			}

			//calc xscale and yscale of page in regards to standard 8.5 x 11
			double xscale = cropBox.width() / 612f;
			double yscale = cropBox.height() / 792f;

			//font should be 72 at normal 8.5 x 11 size
			float watermarkFontSize = (float)(72 * Math.max(xscale, yscale));
			
			RectF watermarkBounds = MetricFonts.BASE_FONT.deriveFont(watermarkFontSize).getStringBounds("Sample Vendor"); //$NON-NLS-1$
			
			// This is the width of the text box rotated by 45 degrees: w/√2 + h/√2. For example,
			// w=400 and h=60 gives about 282.8 + 42.4 = 325.3.
			double rectHypot = Math.sqrt(watermarkBounds.width() * watermarkBounds.width() / 2)
							+ Math.sqrt(watermarkBounds.height() * watermarkBounds.height() / 2);
			
			// The rotated box is centred on the crop box. h/√2 is added because the rotation
			// pivots on the baseline origin, and 10 scaled points are taken off as a margin. The
			// result is used as the x offset.
			double minYPos = ((cropBox.width() - rectHypot) / 2) + Math.sqrt(watermarkBounds.height() * watermarkBounds.height() / 2) - 10 * xscale + cropBox.left; //adjust for margin
			
			float xOffset = (float)minYPos;
			float yOffset = (float)((cropBox.height() - rectHypot) / 2 + 10 * yscale + cropBox.top);

			g.save();
			Matrix translateMtx = new Matrix();
			// The order matters: the text is rotated about the origin first, then moved, so the
			// offset itself is not rotated.
			translateMtx.preRotate(45);
			translateMtx.postTranslate(xOffset, yOffset);
			g.concat(translateMtx);
			
			//set color to a light grey to create ghost image and draw string
			TextPaintState tps = new TextPaintState(false);
			// Alpha 127 makes the grey text roughly half transparent.
			tps.getFillPaint().setColor(Color.argb(127, 216, 216, 216));
			watermarkFont.deriveFont(watermarkFontSize).drawText("Sample Vendor".toCharArray(), g, tps); //$NON-NLS-1$

			g.restore();

			//draw evaluation watermark
			float evalFontSize = (float)(12 * Math.max(xscale, yscale));
			tps.getFillPaint().setColor(Color.rgb(0, 43, 165));
			watermarkBounds = MetricFonts.BASE_FONT.deriveFont(evalFontSize).getStringBounds("Sample Vendor - For Evaluation Only - http://www.vendor.example"); //$NON-NLS-1$
			
			xOffset = cropBox.left + (cropBox.width() - watermarkBounds.width()) / 2;
			yOffset = (float)(cropBox.bottom - 20 * yscale);

			// This translate is not wrapped in save/restore, so it stays in effect on the canvas
			// after this method returns.
			g.translate(xOffset, yOffset);
			watermarkFont.deriveFont(evalFontSize).drawText("Sample Vendor - For Evaluation Only - http://www.vendor.example".toCharArray(), g, tps); //$NON-NLS-1$
		}
	}

	private void paintAnnotations(Canvas g, boolean excludePrintable, boolean processPrintout, boolean renderHiddenAnnots) throws PDFException {
		Vector<Annotation> annotations= getAnnotations();
		if (annotations != null) {

			//clip and transform graphics
			g.clipRect(0, 0, (int)Math.ceil(getDisplayWidth()), (int)Math.ceil(getDisplayHeight()));
			if (getPageRotation() != 0) {
				PageMatrix m = Hashes.rotationMatrix(getPageRotation(), cropBox.width(), cropBox.height());
				g.concat(m.matrix);
			}
			// After the rotation, the crop box's display origin is moved to (0,0).
			g.translate(-getDisplayX(), -getDisplayY());

			for (int i = 0; i < annotations.size(); i++) {
				Annotation2 a = (Annotation2) annotations.get(i);
				// Each annotation is translated to its own rectangle, and the state is restored
				// afterwards so the translations do not add up.
				int state = g.save();
				RectF rect = a.getRectangle();
				g.translate(rect.left, rect.top);
				a.paint(g, false);
				g.restoreToCount(state);
			}
		}
	}

	/**
	 * Fires a document event through the document if events are enabled
	 * @param ev
	 */
	private void fireDocumentEvent(DocumentEvent ev) {
		if( eventsEnabled ) {
			document.fireDocumentEvent(ev);
		}
	}

	/**
	 * Removes an annotation from the page.
	 *
	 * @param annot
	 */
	private void detachAnnotation(Annotation annot) throws PDFException {
		Annotation2 annot2 = (Annotation2) annot;

		// Called only to make sure the cache is loaded. The returned copy is ignored, and the
		// annotations field is edited directly so the removal reaches the cache.
		getAnnotations();

		// An annotation that is not in this page's cache is rejected before anything is changed.
		if (annotations.indexOf(annot) < 0){
			throw new PDFException("Invalid annotation reference"); //$NON-NLS-1$
		}	

		// The dictionary is removed before the cached entry. If removeAnnotDict throws, both the
		// cache and Annots are left as they were.
		removeAnnotDict(annot2);
		annotations.remove(annot);

		//remove annot's state models
		if( annot2.getStateModelMap() != null ) {
			Set<String> keys = annot2.getStateModelMap().keySet();
			Iterator<String> iter = keys.iterator();
			while( iter.hasNext() ) {
				Vector smVect = annot2.getStateModelAnnotations(iter.next());
				for( int i = 0; i < smVect.size(); ++i ) {
					Annotation2 element = (Annotation2)smVect.get(i);
					if (element instanceof StatefulAnnotation && ((StatefulAnnotation)element).getStateModel() != null) {
						removeAnnotation(element);
					}
				}
			}
		}

		fireDocumentEvent(new DocumentEvent(document, 10, getPageIndex(), annot));
	}

	private void removeAnnotDict(Annotation2 annot) throws PDFException {
		//remove annot dictionary from page dictionary
		ArrayObject annots = (ArrayObject)m_PageDict.get("Annots"); //$NON-NLS-1$
		if (annots == null) {
			throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$
		}
		
		for (int i = 0; i < annots.size(); i++) {
			Dictionary annotDict = (Dictionary) annots.get(i);
			// Matching uses reference equality, so only the exact dictionary instance held by the
			// annotation is removed. An equal copy elsewhere in Annots stays.
			if (annotDict == annot.getDictionary()) {
				annots.removeAt(i);
				return;
			}
		}
		// This is reached when the dictionary is not in Annots. The page dictionary is then left
		// unchanged.
		throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$
	}

	/**
	 * If true then document events are enabled.
	 * @param eventsEnabled
	 */
	private void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	/**
	 * Given the subtype object, determines if this subtype is editable.
	 * @param subtypeObj
	 * @return
	 */
	private boolean isEditableSubtype(PDFObject subtypeObj) {
		// A missing or non-name Subtype counts as not editable. Only Widget, FileAttachment, Popup
		// and Link are excluded.
		boolean editableAnnot = false;
		if (subtypeObj instanceof NameObject) {
			String subType = subtypeObj.toString();
			//determine if it is an edittable annotation type
			if (!subType.equals("Widget") && !subType.equals("FileAttachment") && !subType.equals("Popup") && !subType.equals("Link")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				editableAnnot = true;
			}
		}
		return editableAnnot;
	}

	private void removeEmptyAnnots() throws PDFException {
		PDFObject annotsObj = m_PageDict.get("Annots"); //$NON-NLS-1$

		if (annotsObj != null && annotsObj instanceof ArrayObject) {
			ArrayObject annotsObjArray = (ArrayObject)annotsObj;
			if (annotsObjArray.size() == 0) {
				m_PageDict.remove("Annots"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Gets the content writer for the page
	 *
	 * @return	Returns the content writer for this page
	 */
	private ContentWriter ensureContentWriter() throws PDFException {
		if (contentWriter == null) {

			//get content array
			ArrayObject contentArray = getContentsArray();

			//bracket the existing content streams
			if (contentArray.size() > 0) {
				// The first and last existing streams are bracketed so that graphics state left
				// behind by the original content does not carry into the stream appended below.
				StreamObject tsobj = (StreamObject)contentArray.get(0);
				tsobj.saveGraphicsState();
				tsobj = (StreamObject)contentArray.get(contentArray.size() - 1);
				tsobj.restoreGraphicsState();
			}

			Matrix m = new Matrix();
			// This flips the y axis and moves the origin to the crop box's left and bottom edges.
			// Appended drawing can then use top-down coordinates relative to the crop box.
			m.setValues(MatrixValues.create(1, 0, 0, -1, cropBox.left, cropBox.bottom));

			if( rotation != 0 ) {
				// On rotated pages the displayed page is first turned back by the rotation, so
				// the flip above then maps its top-down coordinates.
				m.preRotate(-rotation);

				Matrix invMatrix = new Matrix(); 
				invMatrix.setRotate(rotation);

				// The far corner of the crop box is mapped through the opposite rotation. Any
				// negative coordinate is then shifted back. Example: rotation 90 with a 612x792
				// crop box maps (612, 792) to (-792, 612), so x is translated by -792.
				PointF p = new PointF(cropBox.width(), cropBox.height());
				float[] pArr = new float[] {p.x, p.y};

				invMatrix.mapPoints(pArr);

				p = new PointF(pArr[0], pArr[1]);

				//if negative x or y we must counter translate
				if (p.x < 0) {
					m.preTranslate(p.x, 0);
				}

				if (p.y < 0) {
					m.preTranslate(0, p.y);
				}
			}

			//create stream
			contentWriter = new ContentWriter(m, this);
			// The writer is appended after all existing streams, so anything it writes draws on
			// top of the original content. It is created only once per PDFPage, and later calls
			// reuse it.
			contentArray.addIndirect(contentWriter);
		}

		return contentWriter;
	}

	private ArrayObject getContentsArray() throws PDFException {
		ArrayObject contentArray;
		PDFObject contentObj = m_PageDict.get("Contents"); //$NON-NLS-1$
		// Contents is normalized to an array. A single stream is wrapped by reference, and a
		// missing or other value becomes a new empty array stored in the page.
		if (contentObj instanceof ArrayObject ) {
			contentArray = (ArrayObject)contentObj;
		} else if (contentObj instanceof StreamObject)  {
			ReferenceObject refObj = (ReferenceObject)m_PageDict.getReference("Contents"); //$NON-NLS-1$
			contentArray = new ArrayObject();
			contentArray.add(refObj);
			m_PageDict.set("Contents", contentArray); //$NON-NLS-1$
		} else {
			contentArray = new ArrayObject();
			m_PageDict.set("Contents", contentArray); //$NON-NLS-1$
		}
		return contentArray;
	}

	private Vector<Annotation> loadAnnotations() throws PDFException {
		//assume that load operations should not alter the modified state of the document.
		boolean docModified = document.isDocumentModified();

		Vector<Annotation> v = new Vector<Annotation>();

		AcroForm2 acroForm = document.getAcroFormObj();

		PDFObject annotsObj = m_PageDict.get("Annots"); //$NON-NLS-1$

		if (annotsObj == null || !(annotsObj instanceof ArrayObject)) {
			return v;
		}

		ArrayObject annotsObjArray = (ArrayObject)annotsObj;

		//create layer context
		LayerContext layerContext = new LayerContext(document.getLayerManager());

		// These maps link each loaded annotation and its dictionary in both directions so the IRT
		// pass below can walk from a reply to its parent's annotation object. Only annotations
		// built by Annotation2.create are entered.
		HashMap<Dictionary, Annotation> dict2AnnotMap = new HashMap<Dictionary, Annotation>();
		HashMap<Annotation, Dictionary> annot2DictMap = new HashMap<Annotation, Dictionary>();

		//iterate through all annotations
		for (int i = 0; i < annotsObjArray.size(); i++) {
			// A PDFException from a single entry only skips that entry, so one bad annotation does
			// not stop the rest of the page from loading.
			try {
				Dictionary annotDict = (Dictionary)annotsObjArray.get(i);
				if( annotDict == null ) {
					continue;
				}

				NameObject subtypeObj = (NameObject)annotDict.get("Subtype"); //$NON-NLS-1$

				Annotation2 annot2 = Annotation2.create(annotDict, true, layerContext, document.getDestinations(), getTopOffset());
				if (annot2 != null) {
					//add it to the vector
					v.addElement(annot2);
					annot2DictMap.put(annot2, annotDict);
					dict2AnnotMap.put(annotDict, annot2);
				} else if (subtypeObj != null && subtypeObj.isName("Widget")) { //$NON-NLS-1$ 
					//Create acro form if missing.
					if (acroForm == null) {
						acroForm = document.createAcroForm();
					}

					//search for acro form field that has the widget
					Vector fieldRefs = acroForm.getFields();
					// The raw reference is used because widgets are matched to form fields by
					// object and generation number, not by the resolved dictionary.
					ReferenceObject widgetRef = (ReferenceObject)annotsObjArray.getRaw(i);
					int j = 0;
					WidgetAnnotation widget = null;
					while (widget == null && j < fieldRefs.size()) {
						FormField2 field = (FormField2)fieldRefs.get(j);
						widget = FormField2.findWidget(field, widgetRef.getObjectNumber(), widgetRef.getGeneration());
						j++;
					}

					//if the field was not found create one
					if (widget == null) {
						if (DebugLog.isDebugEnabled()) {
							System.out.println("Widget " + i+ " not found in acroform field, Will create a Field and Widget from Annotation"); //$NON-NLS-1$//$NON-NLS-2$
						}
						FormField2 field = acroForm.createField(acroForm.getFieldArray(),(ReferenceObject)annotsObjArray.getRaw(i), layerContext, document.getDestinations());
						if (field != null && field.getWidgets().size() > 0) {
							widget = field.getWidgets().get(0);
						} else {
							if (DebugLog.isDebugEnabled()) {
								System.out.println("Couldn't create Widget " + i); //$NON-NLS-1$
							} 
						}
					} 

					if (widget != null)  {
						widget.setTopOffset(getTopOffset());
						v.addElement(widget);
					}
				} 
				else{
					DebugLog.log("Couldn't add annotation index " + i + " in PDFPage.getAnnotations ");	 //$NON-NLS-1$//$NON-NLS-2$
				}
			} catch (PDFException e) {
				if( DebugLog.isDebugEnabled() ) {
					e.printStackTrace();
				}
			}
		}

		Annotation2 annot, annotToAddTo;
		for (int i = 0; i < v.size(); i++) {
			annot = (Annotation2)v.get(i);
			// Each state reply is attached to the annotation at the root of its IRT chain, not to
			// its direct parent. For example, if reply C has IRT B, and B has both IRT A and a
			// StateModel, then C is attached to A.
			if (annot.isStateReply() && annot instanceof StatefulAnnotation) {
				//get the annot to add to. These are linked by using the IRT entry of the parent chain.
				annotToAddTo = null;
				
				Dictionary irtDict = annot2DictMap.get(annot);
				irtDict = (Dictionary)irtDict.get("IRT");
				
				//climb the IRT entry while there is one.
				while (irtDict.get("IRT") != null && irtDict.get("StateModel") != null && irtDict != irtDict.get("IRT")) {
					irtDict = (Dictionary)irtDict.get("IRT");
				}
				
				// If the root was never loaded, or was loaded through the widget path (which does
				// not fill the maps), nothing is found. The reply then stays only in the flat
				// list.
				annotToAddTo = (Annotation2)dict2AnnotMap.get(irtDict);

				if (annotToAddTo != null) {
					//add the annotation to the annot it is in response to.
					annotToAddTo.addStateAnnotation(((StatefulAnnotation)annot).getStateModel(), annot);
				}
			}
		}

		document.getObjectStore().setModified(docModified);
		
		return v;
	}
	
	public void addAnnotation(Annotation annot) throws PDFException {
		addAnnotationInternal(annot, true);
	}

	public SignatureField addSignatureField(String name, RectF rect) throws PDFException {
		
		AcroForm2 form2 = (AcroForm2) document.getAcroForm();
		if (form2 == null) {
			form2 = document.createAcroForm();
		}
		
		//create a new signature field
		SignatureFieldImpl field = SignatureFieldImpl.create(form2, null, name, rect, getTopOffset(), getPageRotation());
		
		form2.addField(document.getObjectStore(), document.getAcroFormDict(), field);
		
		if (field.getWidgets() != null && field.getWidgets().size() > 0) {
			WidgetAnnotation w = field.getWidgets().get(0);
			w.setRectangle(rect);
			//add the annotation to the page
			addAnnotationInternal(w, true);
		}
		
		return field;
	}
	
	/**
	 * This equals mediaBox.bottom in RectF terms and is used as the y flip for annotation and text
	 * coordinates. A media box of (0,0,612,792) gives 792, and a media box with top 10 and height
	 * 792 gives 802.
	 */
	float getTopOffset() {
		return mediaBox.height() + mediaBox.top;
	}
	
	/**
	 * Adds an annotation to the page.
	 *
	 * @param annot
	 * @param fireEvent
	 * @throws PDFException
	 */
	void addAnnotationInternal(Annotation annot, boolean fireEvent) throws PDFException {
		Annotation2 annot2 = (Annotation2)annot;
		PDFPermissions perms = document.getPermissions();
        // The check is skipped when the document has no permissions, or when the owner password
        // was entered.
        if (perms != null && !perms.ownerPasswordEntered() && !perms.isModifyAnnotsAllowed()) {
            throw new PDFPermissionException("This document does not allow modification of annotations."); //$NON-NLS-1$
        }
		
		Dictionary annotDict = annot2.getDictionary();
		if (annotDict == null) {
		   throw new PDFException("Error adding annotations - null dictionary"); //$NON-NLS-1$
		}
		
		//before adding the annotation we have to load the existing annotations...
		getAnnotations();
		
		//insures that Annots array exists
		PDFObject annotsObj = m_PageDict.get("Annots"); //$NON-NLS-1$
		ArrayObject annotsArray;
		if (annotsObj == null || !(annotsObj instanceof ArrayObject)) {
			
			annotsArray = new ArrayObject();
			m_PageDict.set("Annots", annotsArray); //$NON-NLS-1$
		} else {
			annotsArray = (ArrayObject)annotsObj;
		}
		
		
		//add the popup, if any, to the Annots array as well
		Dictionary popupDict = (Dictionary)annotDict.get("Popup"); //$NON-NLS-1$
		
		// Parent is cleared before the popup is added and is set again below, once the
		// annotation's own reference exists. The popup is added to Annots ahead of its annotation,
		// but it is not added to the annotation cache.
		if (popupDict != null) {
			popupDict.remove("Parent"); //$NON-NLS-1$
			annotsArray.addIndirect(popupDict);
		}
		
		//add annot dict to page dictionary
		ReferenceObject annotRef = annotsArray.addIndirect(annotDict);
		
		// P is the back-reference from the annotation to this page's dictionary.
		annotDict.putDictionary("P", m_PageDict); //$NON-NLS-1$  	   			
		
		//update existing popup with reference
		if (popupDict != null) {
			popupDict.set("Parent", annotRef); //$NON-NLS-1$
		}

		
		// This adds to the live cache, not to a copy, so later getAnnotations calls include the
		// new annotation.
		annotations.add(annot);
		
		annot2.setTopOffset(getTopOffset());

		//fire add
		if( fireEvent ) {
			fireDocumentEvent(new DocumentEvent(document, 8, getPageIndex(), annot));
		}
	}
	
	void refreshAnnotations(Dictionary ftDict) throws PDFException {
		if( annotations == null ) {
			annotations = loadAnnotations();
		}
		
		if( annotations != null ) {
			//pass the dictionary to each annotation and refresh it
			for( int i = 0; i < annotations.size(); ++i ) {
				Annotation2 annot = (Annotation2)annotations.get(i);
				// Each annotation gets the dictionary before it is refreshed.
				annot.updateResources(ftDict);
				annot.refresh(getDocument(), false);
			}
		}
	}
	
	final void drawWatermarkStream(ReferenceObject fontRef) throws PDFException {
		// get new font name from content set
		String fontName = getResourceContext().addFont(m_PageDict, fontRef);

		// calc xscale and yscale of page in regards to standard 8.5 x 11
		double xscale = cropBox.width() / 612f;
		double yscale = cropBox.height() / 792f;

		// font should be 72 at normal 8.5 x 11 size
		double watermarkFontSize = 72 * Math.max(xscale, yscale);

		RectF watermarkBounds = MetricFonts.BASE_FONT.deriveFont((float) watermarkFontSize).getStringBounds("Sample Vendor"); //$NON-NLS-1$

		double rectHypot = Math.sqrt(watermarkBounds.width() * watermarkBounds.width() / 2) + Math.sqrt(watermarkBounds.height() * watermarkBounds.height() / 2);

		// adjust for margin
		double minYPos = ((cropBox.width() - rectHypot) / 2) + Math.sqrt(watermarkBounds.height() * watermarkBounds.height() / 2) - 10 * xscale + cropBox.left;

		float xOffset = (float) minYPos;
		float yOffset = (float) ((cropBox.height() - rectHypot) / 2 + 10 * yscale + cropBox.top);

		StringBuffer watermarkWriter = new StringBuffer();
		// This registers a half-transparent Multiply graphics state. useExtGState also gives the
		// page a transparency group.
		String gsKey = useExtGState(.5, .5, "Multiply"); //$NON-NLS-1$
		
		watermarkWriter.append("/");
		watermarkWriter.append(gsKey);
		watermarkWriter.append(" gs\n");
		
		// generate translation string
		watermarkWriter.append("BT\n" + "0.707 0.707 -0.707 0.707 " + xOffset + " " + yOffset + " Tm\n"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// reset our text offset
		watermarkWriter.append("0 0 Td\n" + "0.85 0.85 0.85 rg\n"); //$NON-NLS-1$ //$NON-NLS-2$

		// set font and points and write text
		watermarkWriter.append("/" + fontName + " " + watermarkFontSize + " Tf\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		watermarkWriter.append("(Sample Vendor) Tj\n"); //$NON-NLS-1$

		// close watermark content
		watermarkWriter.append("ET\n"); //$NON-NLS-1$

		// draw evaluation watermark
		double evalFontSize = 12 * Math.max(xscale, yscale);
		watermarkBounds = MetricFonts.BASE_FONT.deriveFont((float) evalFontSize).getStringBounds("Sample Vendor - For Evaluation Only - http://www.vendor.example"); //$NON-NLS-1$

		float xOffset2 = (float) (cropBox.left + (cropBox.width() - watermarkBounds.width()) / 2);
		// The baseline sits 20 points, scaled, below the crop box's top edge. For a 792-high
		// crop box with top 0, that is 772.
		float yOffset2 = (float) (cropBox.height() - 20 * yscale + cropBox.top);

		// generate translation string
		watermarkWriter.append("BT\n" + "1 0 0 1 " + xOffset2 + " " + yOffset2 + " Tm\n"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// reset our text offset
		watermarkWriter.append("0 0 Td\n" + "0 0.17 0.65 rg\n"); //$NON-NLS-1$ //$NON-NLS-2$

		// set font and points and write text
		watermarkWriter.append("/" + fontName + " " + evalFontSize + " Tf\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		watermarkWriter.append("(" + "Sample Vendor - For Evaluation Only - http://www.vendor.example" + ") Tj\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// close watermark content
		watermarkWriter.append("ET\n"); //$NON-NLS-1$

		// draw the watermark
		ContentWriter contentWriter = ensureContentWriter();
		
		//Mark content stream so it may be removed later.
		NameObject.write(contentWriter, contentSetKey);
		contentWriter.writeString(" ");
		contentWriter.writeString("BMC\n"); //$NON-NLS-1$

		// draw the watermark in page space, undoing the writer's matrix
		contentWriter.saveGraphicsState();
		Matrix pageSpace = new Matrix();
		contentWriter.getMatrix().invert(pageSpace);
		contentWriter.writeMatrix(pageSpace);

		contentWriter.writeBytes(watermarkWriter.toString().getBytes());

		contentWriter.restoreGraphicsState();

		//end mark
		contentWriter.writeString("EMC\n"); //$NON-NLS-1$
	}

	/**
	 * Renders widget annotations into the page content and removes them from the page.
	 * 
	 * @param toPrinter if true then excluded widgets are rendered as well
	 * @param printing if true then non printable widgets are rendered as well
	 */
	void renderAnnotationsToContent(boolean toPrinter, boolean printing) throws PDFException {
		//get all annotations
		Vector<Annotation> annots = getAnnotations();

		Annotation2 annot;

		//process each annotation
		for (int i = 0; i < annots.size(); i++) {
			annot = (Annotation2)annots.get(i);
			
			//if it is a widget render its graphics, then detach it
			if (annot instanceof WidgetAnnotation) {
				if ((!(annot instanceof ExcludedAnnotation) || toPrinter) &&
						(annot.isPrintable() || printing) && 
						!annot.isHidden()) {
					
					annot.flatten(getDocument(), getPageDict(), resourceContext, ensureContentWriter());
				}

				//detach annotation after we are finished with it.
				detachAnnotation(annot);
			} 
		}

		removeEmptyAnnots();
	}

	/**
	 * Converts a point in the PDF coordinate system to the page pixel coords (based on how the page is
	 * currently being displayed).
	 * 
	 * @param x X location in PDF coordinates
	 * @param y Y location in PDF coordinates
	 * @return A {@link PointF} containing the x,y pair in page pixel coords.
	 */
	public PointF convPoint(float x, float y){
		// This uses the opposite rotation about the crop box, then shifts by the display offsets.
		PageMatrix matrix = Hashes.rotationMatrix(0 - getPageRotation(), cropBox);
		matrix.matrix.postTranslate( getDisplayX(), getDisplayY() );

		float pts[] = new float[2];
		pts[0]= x;
		pts[1]= y;
		matrix.matrix.mapPoints(pts);
		return new PointF(pts[0],pts[1]);
	}
	
	/**
	 * Converts a rectangle in the PDF coordinate system to the page pixel coords (based on how the page is
	 * currently being displayed).
	 * 
	 * @param rectangle 	PDF coordinate rectangle dimensions
	 * @return A {@link RectF} in page pixel coords.
	 */
	public RectF convRect(RectF rectangle){
		PageMatrix matrix = Hashes.rotationMatrix(0 - getPageRotation(), cropBox);
		matrix.matrix.postTranslate( getDisplayX(), getDisplayY() );

		RectF rect = new RectF();
		// mapRect returns the axis-aligned bounds of the mapped rectangle.
		matrix.matrix.mapRect(rect,rectangle);
		return rect;
	}	
	

	public PDFCanvas createCanvas() throws PDFException {
		// The canvas writes into the page's shared content writer, so whatever it draws is
		// appended to the page content.
		return new PDFCanvas(this, ensureContentWriter());
	}
	

	/**
	 * Clears any cached annotations.
	 */
	void clearAnnotationCache() {
		// The next getAnnotations call reloads the annotations from the page dictionary.
		annotations = null;
	}
	
	public void deleteAnnotations() throws PDFException {
		getAnnotations();
		int n = 0;
		// This removes entries from the live cache one at a time. A single event is fired, and
		// only if anything was removed.
		while (annotations.size() > 0) {
			removeAnnotDict((Annotation2)annotations.get(0));
			annotations.remove(0);
			n++;
		}
		
		if (n > 0) {
			fireDocumentEvent(new DocumentEvent(document, 9, document.indexOfPage(this)));
		}
	}

	ResourceContext getResourceContext() {
		return resourceContext;
	}


	/**
	 * Searches the page for the text specified
	 *
	 * @param text the text to search for.
	 * @return a list containing {@link TextPosition} objects indicating the
	 * position of the text if it was located.
	 */
	public List<TextPosition> findTextOccurrences(String text) {

		//extract all text on the page
		Vector<TextRun> textItems = extractTextItems();
		Vector<TextPosition> occurrences = new Vector<TextPosition>();
		if (textItems == null) {
			return occurrences;
		}
		//search the text for each occurrence and return
		text = text.toLowerCase();
		Iterator<TextRun> iter = textItems.iterator();
		while (iter.hasNext()) {
			occurrences.addAll(iter.next().findText(text, getPageIndex()));
		}

		return occurrences;
	}

	/**
	 * Searches the page for the text specified
	 *
	 * @param text the text to search for.
	 * @return a list containing {@link TextPositionWithContext} objects indicating the
	 * position of the text if it was located.
	 */
	public List<TextPositionWithContext> findTextOccurrencesWithContext(String text) {

		//extract all text on the page
		Vector<TextRun> textItems = extractTextItems();
		Vector<TextPositionWithContext> occurrences = new Vector<TextPositionWithContext>();
		if (textItems == null) {
			return occurrences;
		}
		//search the text for each occurrence and return
		text = text.toLowerCase();
		Iterator<TextRun> iter = textItems.iterator();
		while (iter.hasNext()) {
			occurrences.addAll(iter.next().findTextWithContext(text, getPageIndex()));
		}

		return occurrences;

	}
	

	/**
	 *	Flatten content by rendering the page content of the selected type to the page
	 *	content stream.
	 * 
	 * @param nonprintable  	If true then non print annotations will be flattened
	 * @throws PDFException		Invalid annotation
	 */
	public void flattenAnnotations(boolean nonprintable) throws PDFException {
		Vector<Annotation> annots = getAnnotations();

		Annotation2 annot;

		//process each annotation
		for (int i = 0; i < annots.size(); i++) {
			annot = (Annotation2) annots.get(i);
			if (!(annot instanceof WidgetAnnotation) &&
					!(annot instanceof MarkupAnnotation) &&	
					!(annot instanceof PrintMarkAnnotation) &&
					(annot.isPrintable() || nonprintable)) {
				
				//flatten the annotation
				annot.flatten(getDocument(), getPageDict(), resourceContext, ensureContentWriter());
				
				//detach annotation after we are finished with it.
				detachAnnotation(annot);
			} 
		}
		removeEmptyAnnots();

	}

	public Vector<Annotation> getAnnotations() throws PDFException {

		// The lock covers only the lazy load. A shallow copy is returned, so callers can reorder
		// the list but share the Annotation objects.
		synchronized (this) {
			if (annotations == null) {
				annotations = loadAnnotations();
			}
		}
		return (Vector<Annotation>)annotations.clone();
	}

	/**
	 * Returns a bitmap image for this  page.
	 * @return
	 * @throws PDFException 
	 */
	public Bitmap getBitmap() throws PDFException {

		//get page pixel dimensions.
		PageMatrix matrix = Hashes.rotationMatrix(getPageRotation(), 1.0f, cropBox.width(), cropBox.height());
		// The size from the rotation matrix can be negative, so its absolute value is used.
		return getBitmap((int)Math.abs(matrix.size.x), (int)Math.abs(matrix.size.y), false);
	}
	
	/**
	 * Returns a scaled bitmap image for this  page. By default the scaled image will match
	 * the page dimension exactly. However if the height and/or with are different than the orignal then
	 * the resulting image will be scaled based on the smallest delta between the original height and width
	 * and the new ones positioned from the top left hand corner
	 *
	 * @param width new width
	 * @param height new height
	 * @param renderAnnots if true then also render annotations
	 * @return
	 * @throws PDFException
	 */
	public Bitmap getBitmap(int width, int height, boolean renderAnnots) throws PDFException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		// Scale the canvas to match the requested width/height
		float scale = Math.min(width / getDisplayWidth(), height / getDisplayHeight());
		canvas.scale(scale, scale);
		
		// Clear the background to white (bitmaps default to transparent)
		Paint bg = new Paint();
		bg.setColor(Color.WHITE);
		bg.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, getDisplayWidth(), getDisplayHeight(), bg);

		// Paint the page
		int saveCount = canvas.save();
		paintPage(canvas);
		canvas.restoreToCount(saveCount);
		
		// Paint the annotations
		if( renderAnnots ) {
			paintAnnotations(canvas, false, true, true);
		}
		
		return bitmap;
	}
	
	public ContentStream getContentStream () throws PDFException {
		PDFObject obj = m_PageDict.get("Contents");  //$NON-NLS-1$
		if (obj instanceof ArrayObject) {
			ArrayObject arrObj = (ArrayObject)obj;
			
			// An empty Contents array is treated the same as no content.
			if (arrObj.size() <= 0) {
				//empty content
				return null;
				
			}
			
			Vector contObjects = new Vector();
			for (int i = 0; i < arrObj.size(); i++) {
				contObjects.addElement(arrObj.get(i));
			}
			return new ContentStream(new ContentSource(contObjects)); 
		} 
		if (obj instanceof StreamObject){
			return new ContentStream(((StreamObject)obj).getStream());  
		}
		
		return null;
	}
	
	
	/**
	 * Returns the cropbox for this page
	 * @return
	 */
	public RectF getCropBox() {
		// The live RectF is returned, so changes to it change this page's geometry.
		return cropBox;
	}
	

	/**
	 * Returns the height of the page according to its orientation
	 * @return
	 */
	public float getDisplayHeight() {
		// Rotations where rotation % 180 is not 0, such as 90, 270 and -90, swap width and height.
		return getPageRotation() % 180 != 0 ? cropBox.width() : cropBox.height(); 
		
	}
	
	public float getDisplayWidth() {
		return getPageRotation() % 180 != 0 ? cropBox.height() : cropBox.width();
	}

	public float getDisplayX() {
		return cropBox.left;
	}
	
	public float getDisplayY() {
		// This is the gap between the bottom edges of the media box and the crop box. With media
		// (0,0,612,792) and crop (36,36,576,756), the display offset is (36,36).
		return mediaBox.bottom - cropBox.bottom;
	}

	/**
	 * Returns the parent document
	 * @return
	 */
	public PDFDocument getDocument() {
		return document;
	}
	
	/**
	 * Returns this pages picture
	 * @return
	 * @throws PDFException
	 */
	public IPicture getIPicture() throws PDFException {
		//get content stream
		Vector contObjects = new Vector();
		PDFObject obj = m_PageDict.get("Contents");  //$NON-NLS-1$
		if (obj instanceof ArrayObject && ((ArrayObject)obj).size() > 0) {
			ArrayObject arrObj = (ArrayObject)obj;
			
			for (int i = 0; i < arrObj.size(); i++) {
				contObjects.addElement(arrObj.get(i));
			}
			
		} else if (obj instanceof StreamObject) {
			contObjects.addElement(obj);
		}
		
		//create layer context
		LayerContext layerContext = new LayerContext(document.getLayerManager());
		
		int width =  (int)Math.ceil(this.getDisplayWidth()); 
		int height = (int)Math.ceil(this.getDisplayHeight());
		
		
		RecordingCanvas canvas = new RecordingCanvas(width , height);
		canvas.setClip(0, 0, width, height);
		
		// Clear the background to white (bitmaps default to transparent)
		Paint bg = new Paint();
		bg.setColor(Color.WHITE);
		bg.setStyle(Paint.Style.FILL);
		canvas.canvas.drawRect(new RectF(0, 0, width, height), bg);
		
		if (getPageRotation() != 0) {
			PageMatrix m = Hashes.rotationMatrix(getPageRotation(), cropBox.width(), cropBox.height());
			canvas.transform(m.matrix);
			
		}
		
		canvas.translate(-getDisplayX(), -getDisplayY());

		Matrix matrix = new Matrix();
		matrix.setValues(MatrixValues.create(1, 0, 0, -1, 0, getTopOffset()));
		
		canvas.transform(matrix);

		//use picture renderer to get contents
		PictureRenderer renderer = new PictureRenderer(resourceContext, layerContext, canvas);
		renderer.process(new ContentStream(new ContentSource(contObjects)));
		
		//draw the evaluation watermark when required
		if (DebugLog.isEvaluationMode()) {
			drawWatermark(canvas.canvas);
		}
		// Recording ends after the watermark so the watermark is part of the picture.
		canvas.endRecording();
		
		return canvas;
	}
	
	/**
	 * Returns the mediabox
	 * @return
	 */
	public RectF getMediaBox() {
		return mediaBox;
	}
	
	public Dictionary getPageDict() {
		return m_PageDict;
	}
	
	/**
	 * Returns the index of this page in its document
	 *
	 * @return the page's sequence number in the document
	 */
	public int getPageIndex() {
		return document.indexOfPage(this);
	}
	
	public int getPageRotation() {
		return rotation;
	}
	
	/**
	 * Returns the paper height
	 * @return
	 */
	public float getPaperHeight() {
		return mediaBox.height();
	}

	/**
	 * Returns the paper width
	 * @return
	 */
	public float getPaperWidth() {
		return mediaBox.width();
	}

	public Vector<SlimAnnotation> getSlimAnnots() throws PDFException {

		Vector<SlimAnnotation> annots = new Vector<SlimAnnotation>();

		PDFObject annotsObj = m_PageDict.get("Annots"); //$NON-NLS-1$

		if (annotsObj == null || !(annotsObj instanceof ArrayObject)) {
			return annots;
		}

		ArrayObject annotsObjArray = (ArrayObject)annotsObj;

		//create layer context
		LayerContext layerContext = new LayerContext(document.getLayerManager());

		
		//iterate through all annotations
		for (int i = 0; i < annotsObjArray.size(); i++) {
			Dictionary annotDict = (Dictionary)annotsObjArray.get(i);
			if( annotDict == null ) {
				continue;
			}
			
			NameObject subtypeObj = (NameObject)annotDict.get("Subtype"); //$NON-NLS-1$
			
			boolean editableAnnot = isEditableSubtype(subtypeObj);
			
			try {
				if (editableAnnot) {
					RectF rect = null;
					Picture strm = null; 
					//get rect and drawing stream from a cached annotation if available
					if (annotations != null) {
						for (int j = 0; j < annotations.size(); j++) {
							// This uses equals rather than the identity test used in
							// removeAnnotDict. There is no break, so the last match in the cache
							// wins.
							if (((Annotation2)annotations.get(j)).getDictionary().equals(annotDict)) {			
								rect = ((Annotation2)annotations.get(j)).getRectangle();
								strm = ((Annotation2)annotations.get(j)).getDrawingPicture();
							}
						}
					}
					// Without a cached drawing, the slim annotation is built from the dictionary
					// itself.
					if (strm == null) {
						annots.addElement(new SlimAnnotation(annotDict, layerContext, getTopOffset(), resourceContext, getPageIndex()));
					} else {
						annots.addElement(new SlimAnnotation(annotDict, rect, strm, getPageIndex()));
					}
				}
			}
			catch (PDFException e) {
			}
		}

		return annots;
	}

	/**
	 * Returns the NameObject value for Tabbing order ... "/Tabs [ /Row /Column ]"
	 * @return
	 */
	public String getTabbingOrder() {
		try {
			PDFObject obj = m_PageDict.get("Tabs"); //$NON-NLS-1$
			
			if (obj != null && obj instanceof NameObject) {
				return ((NameObject)obj).getName();
			}
		}
		catch (PDFException e) {
			DebugLog.log(e);
		}
		
		return null;
	}

	/**
	 * Only the presence of the key is checked, so an empty Annots array still counts.
	 */
	public boolean hasAnnotations() {
		return m_PageDict.containsKey("Annots"); //$NON-NLS-1$
	}

	/**
	 * Checks for the existence of any editable annotations on this page
	 * 
	 * @return	True if editable annotations exist on the page - false if no editable annotations exist
	 * or the annotation array cannot be read.
	 */
	public boolean hasEditableAnnots() {
		try {
			boolean editableAnnots = false;
			
			PDFObject annotsObj = m_PageDict.get("Annots"); //$NON-NLS-1$
	
			if (annotsObj == null || !(annotsObj instanceof ArrayObject)) {
				return editableAnnots;
			}
	
			ArrayObject annotsObjArray = (ArrayObject)annotsObj;
	
			//iterate through all annotations
			for (int i = 0; i < annotsObjArray.size(); i++) {
				Dictionary annotDict = null;
				
				try {
					annotDict = (Dictionary)annotsObjArray.get(i);
				}
				catch (PDFException e) {
					continue;
				}
	
				if (annotDict != null) {
					PDFObject subtypeObj = null;
					
					try {
						subtypeObj = annotDict.get("Subtype"); //$NON-NLS-1$
					}
					catch (PDFException e) {
						continue;
					}
					
					//determine if it is an edittable annotation type
					editableAnnots = isEditableSubtype(subtypeObj);
					
					//found one, return true
					if (editableAnnots) {
						return true;
					}
				}
			}

			return editableAnnots;
		}
		catch (PDFException e) {
			//invalid annotation array, return false
			return false;
		}
	}

	Vector<TextRun> extractTextItems() {
		Vector<TextRun> textItems = new Vector<TextRun>();
		try {

			ContentStream stream = getContentStream();
			if (stream == null) {
				return textItems;
			}

			// These are the same transforms paintPage applies to the canvas: rotation, then the
			// crop box offset, then the y flip. Extracted text positions therefore match what is
			// drawn on screen.
			Matrix matrix = new Matrix();
			if (getPageRotation() != 0) {
				matrix = Hashes.rotationMatrix(getPageRotation(), cropBox.width(), cropBox.height()).matrix;
			}
						
			matrix.preTranslate(-getDisplayX(), -getDisplayY());

			Matrix flipMatrix = new Matrix();
			flipMatrix.setValues(MatrixValues.create(1, 0, 0, -1, 0, getTopOffset()));

			matrix.preConcat(flipMatrix);
			
			LayerContext layerContext = new LayerContext(document.getLayerManager());

			TextExtractor extractor = new TextExtractor(resourceContext, layerContext, matrix);
			extractor.process(stream);
			textItems = extractor.getTextItems();
			// If merging fails, the unmerged runs are kept.
			try {
				textItems = TextRun.merge(textItems,false);
			} catch( Exception e ) {
				//keep the unmerged items
			}
		}
		catch (Exception ex) {
			//swallow
		}
		return textItems;
	}

	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		Vector<Annotation> annots = getAnnotations();
		Annotation2 annot;
		// The search runs from last to first, so the annotation painted on top wins. Stateful
		// annotations are never hit.
		for (int i = annots.size() - 1; i >= 0; i--) {
			annot = (Annotation2)annots.get(i);
			if (annot instanceof StatefulAnnotation) {
				continue;
			}
			
			if (annot.contains(x,y)) {
				return annot;
			}
		}
		return null;
	}

	/**
	 * Paints the page
	 * @param g
	 * @throws PDFException 
	 */
	public void paintPage(Canvas g) throws PDFException {
			// With no content nothing is drawn, not even the clip or the watermark.
			ContentStream stream = getContentStream();
			if (stream == null) {
				return;
			}

			//clip and transform graphics
			g.clipRect(0, 0, (int)Math.ceil(getDisplayWidth()), (int)Math.ceil(getDisplayHeight()));
			if (getPageRotation() != 0) {
				PageMatrix m = Hashes.rotationMatrix(getPageRotation(), cropBox.width(), cropBox.height());
				g.concat(m.matrix);
			}

			g.translate(-getDisplayX(), -getDisplayY());

			Matrix flipMatrix = new Matrix();
			flipMatrix.setValues(MatrixValues.create(1, 0, 0, -1, 0, getTopOffset()));

			g.concat(flipMatrix);

			// The save happens after all page transforms, so restoring at the end leaves the
			// canvas in the transformed page space.
			int clipState = g.save();

			//create layer context
			LayerContext layerContext = new LayerContext(document.getLayerManager());
			
			//use canvas renderer to draw contents
			CanvasRenderer renderer = new CanvasRenderer(resourceContext, layerContext, g);
			renderer.process(stream);
			
			//draw the evaluation watermark when required
			if (DebugLog.isEvaluationMode()) {
				drawWatermark(g);
			}
	
			g.restoreToCount(clipState);
	}
	
	public void paintPage(Canvas canvas, int bgColor) throws PDFException {
		int pdfWidth = (int) Math.ceil(getDisplayWidth());
		int pdfHeight = (int) Math.ceil(getDisplayHeight());
		
		Paint bg = new Paint();
		bg.setColor(bgColor);
		bg.setStyle(Paint.Style.FILL);
		canvas.drawRect(new RectF(0, 0, pdfWidth, pdfHeight), bg);
		paintPage(canvas);
	}
	

	/**
	 * Removes an annotation object from the page
	 *
	 * @param annotToRemove
	 * @throws PDFException
	 */
	public void removeAnnotation(Annotation annotToRemove) throws PDFException {
		detachAnnotation(annotToRemove);
	}

	/**
	 * Saves the current page as a JPEG image specified within the resolution and output stream parameters
	 * 
	 * @param stream The output stream to write to 
	 * @param resolution  Resolution of the image to save - DPI
	 * @param quality the requested output image quality specified as a integer percentage from 0 to 100 
	 * @throws PDFException 
	 * @throws IOException 
	 */
	public void savePageAsJPEG(OutputStream stream,	int resolution, int quality) throws IOException, PDFException {
		// Points are 1/72 inch, so 150 DPI on a 612-point page gives ceil(1275) = 1275 pixels.
		int width  = (int)Math.ceil(resolution / 72f * getDisplayWidth());
		int height = (int)Math.ceil(resolution / 72f * getDisplayHeight());
		
		//scale the image with getBitmap
		Bitmap bitmap = getBitmap(width, height, false);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		
		stream.flush();
	}

	/**
	 * Saves the current page as a PNG image specified within the resolution and output stream parameters
	 * 
	 * @param stream The output stream to write to 
	 * @param resolution Resolution of the image to save - DPI
	 * @param renderAnnots if true then also render annotations
	 * @throws PDFException 
	 * @throws IOException 
	*/
	public void savePageAsPNG(OutputStream stream, int resolution, boolean renderAnnots) throws PDFException, IOException {

		int width  = (int)Math.ceil(resolution / 72f * getDisplayWidth());
		int height = (int)Math.ceil(resolution / 72f * getDisplayHeight());
		
		//scale the image with getBitmap
		Bitmap bitmap = getBitmap(width, height, renderAnnots);
		// PNG is lossless, and the quality value has no effect for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		
		stream.flush();
	}
	
	
	/**
	 * Selects all text on the page that intersects the specified rectangle.
	 * 
	 * @param pageRect
	 * @return
	 */
	public TextSelection selectText(RectF pageRect) {
		Vector<TextRun> textItems = extractTextItems();
		Vector<TextPosition> allPositions = new Vector<TextPosition>();
		if (textItems != null) {

			Vector<TextPosition> positions = allPositions;
			Iterator<TextRun> iter = textItems.iterator();
			while (iter.hasNext()) {
				TextPosition pos = iter.next().select(pageRect);
				if (pos != null) {
					positions.add(pos);
				}
			}			
		}

		return new TextSelectionImpl(allPositions);
	}

  	/**
  	 * The value is stored as given and not normalized. Display sizes only test it with % 180.
  	 */
  	public void setPageRotation(int rotation) {
		this.rotation = rotation;
		m_PageDict.set("Rotate", new IntegerNumber(rotation));
		fireDocumentEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}


	public String useExtGState(double fillAlpha, double strokeAlpha, String mode) throws PDFException {
		ReferenceObject stateRef = document.getOrCreateColorRef(fillAlpha, strokeAlpha, mode);
		String key = getResourceContext().addExtGState(m_PageDict, stateRef);
		
		// An existing Group keeps its other entries, but its S and CS are overwritten.
		Dictionary groupDict =(Dictionary)m_PageDict.get("Group");
		if (groupDict != null) {
			groupDict.set("S", new NameObject("Transparency"));
			groupDict.set("CS", new NameObject("DeviceRGB"));
		} else {
			Dictionary dict = new Dictionary();
			dict.set("Type", new NameObject("Group"));
			dict.set("S", new NameObject("Transparency"));
			dict.set("CS", new NameObject("DeviceRGB"));
			m_PageDict.set("Group", dict);
		}
		
		return key;
	}

	public String useFont(PDFFont font) throws PDFException {
		ReferenceObject fontRef = document.getFontRef(font);
		// Null is returned when the document has no reference for this font.
		if( fontRef != null ) {
	    	return getResourceContext().addFont(m_PageDict, fontRef);
		}
    	return null;
	}
	
	public ImageResult useImage(Bitmap bi, ImageParam imageParam) throws PDFException {
		ReferenceObject imageRef;
		try {
			imageRef = document.addBitmapImage(bi, imageParam);
		} catch (IOException e) {
			// Only the message of the IOException is kept.
			throw new PDFException(e.getMessage());
		}
		String imageName = resourceContext.addXObject(m_PageDict, imageRef);
		ImageStream pdfImageStrm = (ImageStream)imageRef.getObject();
		
		ImageResult result = new ImageResult();
		result.name = imageName;
		// Width and height are read back from the stored image stream.
		result.width = Hashes.toInt(pdfImageStrm.get("Width"));
		result.height = Hashes.toInt(pdfImageStrm.get("Height"));
		result.reference = imageRef;

		return result;  
	}

}
