/*
 * Base class for page annotations. Every property lives in the PDF dictionary; setters write into
 * it and call changed(), after which getAppearance rebuilds the normal appearance from the
 * subclass's appearance() operators instead of reusing the stored AP. create picks the subclass
 * from Subtype and supplies layers, destinations and topOffset; refresh stores a rebuilt
 * appearance, paint and getDrawingPicture render it through CanvasRenderer, and flatten writes it
 * into page content. Display y is topOffset minus PDF y.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.i18n.MatrixValues;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.AnnotationActions;
import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.b.TypeWriterAnnotation;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.render.CanvasRenderer;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.xref.ContentWriter;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.color.PdfFunction;
import com.solvalio.android.pdfViewer.navigation.ResolvedDest;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An annotation: its dictionary, kept in step with its setters, and its appearance (AP /N),
 * which it draws, prints and flattens. Rectangles and points are in page display coordinates,
 * with y running down from the page's top (topOffset above the PDF origin).
 */
public class Annotation2 implements Annotation {
	/**
	 * Bits of the F entry: 2 hides the annotation, 4 lets it print.
	 */
	private static final int HIDDEN = 2, PRINT = 4;

	/**
	 * All persistent state; subclasses write their entries straight into it and call changed()
	 * afterwards so the appearance is rebuilt.
	 */
	protected final Dictionary dict;
	/**
	 * create sets it and setTopOffset changes it; getRectangle and setRectangle convert against
	 * it.
	 */
	protected float topOffset;
	/**
	 * create sets both; the constructors leave them null.
	 */
	protected LayerContext layers;
	protected Destinations destinations;
	/**
	 * Replies grouped by state model name; null until the first addStateAnnotation.
	 */
	private HashMap<String, Vector<Annotation2>> stateModels;
	/**
	 * changed means any stored appearance is out of date; invisible only suppresses paint and is
	 * never saved.
	 */
	private boolean changed, invisible;

	/**
	 * A new annotation of the subtype, printable, with the contents.
	 */
	protected Annotation2(String subtype, String contents) {
		dict = new Dictionary();
		dict.set("Type", new NameObject("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.set("Subtype", new NameObject(subtype)); //$NON-NLS-1$
		// Only the print bit is set, so the new annotation shows and prints.
		dict.set("F", new IntegerNumber(PRINT)); //$NON-NLS-1$
		// A zero rectangle until setRectangle or setBounds places it.
		dict.set("Rect", RectConverter.toArray(0, 0, 0, 0)); //$NON-NLS-1$
		if (contents != null && !contents.isEmpty())
			dict.set("Contents", new StringObject(contents)); //$NON-NLS-1$
		// Black by default; changed stays true so the first getAppearance builds from appearance()
		// rather than looking for an AP.
		setColor(Color.BLACK);
		changed = true;
	}

	/**
	 * An annotation read from its dictionary.
	 */
	protected Annotation2(Dictionary dict) {
		// Takes the dictionary as it is; changed stays false, so a stored appearance is used until
		// a setter runs.
		this.dict = dict;
	}

	/**
	 * The annotation of a dictionary, or null for the kinds other code handles (widgets, popups).
	 */
	public static Annotation2 create(Dictionary dict, boolean existing, LayerContext layers, Destinations destinations, float topOffset)
			throws PDFException {
		PDFObject subtype = dict.get("Subtype"); //$NON-NLS-1$
		// A missing Subtype becomes an empty name and falls to the default branch.
		String name = subtype == null ? "" : String.valueOf(subtype.getName()); //$NON-NLS-1$
		PDFObject intent = dict.get("IT"); //$NON-NLS-1$
		Annotation2 annot;
		switch (name) {
		case "Text": annot = new StatefulAnnotation(dict); break; //$NON-NLS-1$
		// The intent FreeTextTypeWriter selects TypeWriterAnnotation.
		case "FreeText": annot = intent != null && intent.isName("FreeTextTypeWriter") ? new TypeWriterAnnotation(dict) : new FreeTextAnnotation(dict); break; //$NON-NLS-1$ //$NON-NLS-2$
		case "Line": annot = new LineAnnotation(dict); break; //$NON-NLS-1$
		case "Square": annot = new SquareAnnotation(dict); break; //$NON-NLS-1$
		case "Circle": annot = new CircleAnnotation(dict); break; //$NON-NLS-1$
		case "Ink": annot = new InkAnnotation(dict); break; //$NON-NLS-1$
		case "Highlight": case "Underline": case "StrikeOut": case "Squiggly": annot = new MarkupAnnotation(dict); break; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "PrinterMark": annot = new PrintMarkAnnotation(dict); break; //$NON-NLS-1$
		case "Link": annot = new Annotation2(dict); break; //$NON-NLS-1$
		// Returned before any field is set, so callers must check for null.
		case "Widget": case "Popup": return null; //$NON-NLS-1$ //$NON-NLS-2$
		default: annot = new ExcludedAnnotation(dict);
		}
		annot.layers = layers;
		annot.destinations = destinations;
		annot.topOffset = topOffset;
		// Annotations read from a file keep their AP; new ones get one built on first use.
		annot.changed = !existing;
		return annot;
	}

	public Dictionary getDictionary() {
		return dict;
	}

	/**
	 * Marks the appearance as out of date.
	 */
	protected void changed() {
		changed = true;
	}

	/**
	 * Writes floats as a PDF array of real numbers.
	 */
	protected static ArrayObject numbers(float... values) {
		ArrayObject array = new ArrayObject();
		for (float value : values)
			array.add(new RealNumber(value));
		return array;
	}

	protected static float[] floats(PDFObject array) throws PDFException {
		return PdfFunction.floats(array);
	}

	/**
	 * The rectangle in display coordinates.
	 */
	public RectF getRectangle() {
		try {
			RectF pdf = RectConverter.toRect((ArrayObject) dict.get("Rect")); //$NON-NLS-1$
			// Inverse of setRectangle's mapping; a missing or unreadable Rect gives an empty
			// rectangle.
			return pdf == null ? new RectF() : new RectF(pdf.left, topOffset - pdf.bottom, pdf.right, topOffset - pdf.top);
		} catch (PDFException e) {
			return new RectF();
		}
	}

	public void setRectangle(RectF rect) {
		// Flips each edge against topOffset: with topOffset 800, display (100, 50, 200, 100) is
		// stored as Rect [100 700 200 750].
		dict.set("Rect", RectConverter.toArray(rect.left, topOffset - rect.bottom, rect.right, topOffset - rect.top)); //$NON-NLS-1$
		changed();
	}

	public void setBounds(float x, float y, float w, float h) {
		// Width and height are added to the top left corner.
		setRectangle(new RectF(x, y, x + w, y + h));
	}

	/**
	 * Places the annotation on a page whose top lies at topOffset; an annotation made before it
	 * was placed keeps where it shows.
	 */
	public void setTopOffset(float topOffset) {
		float shift = topOffset - this.topOffset;
		this.topOffset = topOffset;
		// Only an annotation whose changed flag is set, such as one just created, is moved:
		// display top 50 and bottom 100 at topOffset 0 are stored as PDF y -100 to -50, and
		// setTopOffset(800) moves them to 700 to 750, still 50 to 100 on screen. Annotations read
		// unchanged from a file keep their PDF coordinates.
		if (shift != 0 && changed) {
			try {
				shiftY(shift);
			} catch (PDFException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Moves the PDF coordinates of the annotation up by dy.
	 */
	protected void shiftY(float dy) throws PDFException {
		// Only Rect is shifted here; subclasses that store further points can override this.
		shift((ArrayObject) dict.get("Rect"), dy); //$NON-NLS-1$
	}

	protected static void shift(ArrayObject points, float dy) throws PDFException {
		// Odd indices hold the y of each x, y pair; each is replaced by removing it and inserting
		// the sum at the same index, so order is kept.
		for (int i = 1; points != null && i < points.size(); i += 2) {
			float y = (float) points.get(i).toDouble() + dy;
			points.removeAt(i);
			points.add(i, new RealNumber(y));
		}
	}

	protected static float[] rgb(int color) {
		// Components in 0..1 as PDF expects; alpha is dropped.
		return new float[] { Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f };
	}

	protected static int color(float[] rgb) {
		// Fewer than three components, such as the empty C written by setHasBorderColor(false),
		// give transparent; 1.0 0.5 0.0 gives 255 127 0.
		return rgb == null || rgb.length < 3 ? Color.TRANSPARENT : Color.rgb((int) (rgb[0] * 255), (int) (rgb[1] * 255), (int) (rgb[2] * 255));
	}

	public void setColor(int color) {
		dict.set("C", numbers(rgb(color))); //$NON-NLS-1$
		changed();
	}

	/**
	 * The colour (C), or transparent when there is none.
	 */
	public int getColor() throws PDFException {
		return color(floats(dict.get("C"))); //$NON-NLS-1$
	}

	/**
	 * Whether the colour set with setColor is drawn; without it the border is not.
	 */
	public void setHasBorderColor(boolean has) {
		// An empty C makes colors() write no stroke colour and paintOperator skip stroking.
		if (!has)
			dict.set("C", new ArrayObject()); //$NON-NLS-1$
		changed();
	}

	public void setInternalColor(int color) {
		dict.set("IC", numbers(rgb(color))); //$NON-NLS-1$
		changed();
	}

	public void setHasInternalColor(boolean has) {
		// Without IC nothing is filled.
		if (!has)
			dict.remove("IC"); //$NON-NLS-1$
		changed();
	}

	public void setBorderWidth(float width) {
		// Replaces the whole BS with a solid style of that width.
		Dictionary border = new Dictionary();
		border.set("W", new RealNumber(width)); //$NON-NLS-1$
		border.set("S", new NameObject("S")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.set("BS", border); //$NON-NLS-1$
		changed();
	}

	public float getBorderWidth() throws PDFException {
		Dictionary border = (Dictionary) dict.get("BS"); //$NON-NLS-1$
		// No BS, or one without W, reads as width 1.
		return border != null && border.containsKey("W") ? Hashes.toFloat(border.get("W")) : 1; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The opacity, from 0 to 255.
	 */
	public void setAlpha(int alpha) {
		// Stored as 0..1, so 128 becomes about 0.502; getAppearance applies it through graphics
		// state GS0.
		dict.set("CA", new RealNumber(alpha / 255.0)); //$NON-NLS-1$
		changed();
	}

	/**
	 * Hides the annotation from painting for a while, as a view does while it is dragged.
	 */
	public void setInvisible(boolean invisible) {
		// Not stored in the dictionary and does not mark the appearance changed.
		this.invisible = invisible;
	}

	/**
	 * Sets the text (Contents); an empty text removes it.
	 */
	public void setContents(String contents) {
		// As in the constructor, null and empty text both drop Contents.
		dict.set("Contents", contents == null || contents.isEmpty() ? null : new StringObject(contents)); //$NON-NLS-1$
		changed();
	}

	public String getContents() {
		try {
			PDFObject contents = dict.get("Contents"); //$NON-NLS-1$
			return contents instanceof StringObject ? ((StringObject) contents).getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	private int flags() {
		try {
			// A read failure counts as no flags, so the annotation is neither hidden nor
			// printable.
			return Hashes.toInt(dict.get("F")); //$NON-NLS-1$
		} catch (PDFException e) {
			return 0;
		}
	}

	public boolean isHidden() {
		return (flags() & HIDDEN) != 0;
	}

	public boolean isPrintable() {
		return (flags() & PRINT) != 0;
	}

	public boolean contains(float x, float y) {
		return getRectangle().contains(x, y);
	}

	/**
	 * Whether this is a reply that sets the state of the annotation it replies to.
	 */
	public boolean isStateReply() {
		// Needs both an in-reply-to reference and a state model.
		return dict.containsKey("IRT") && dict.containsKey("StateModel"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Map<String, Vector<Annotation2>> getStateModelMap() {
		return stateModels;
	}

	public Vector<Annotation2> getStateModelAnnotations(String model) {
		return stateModels == null ? null : stateModels.get(model);
	}

	public void addStateAnnotation(String model, Annotation2 reply) {
		if (stateModels == null)
			stateModels = new HashMap<String, Vector<Annotation2>>();
		// Replies collect per model name in the order added.
		stateModels.computeIfAbsent(model, m -> new Vector<Annotation2>()).add(reply);
	}

	/**
	 * The actions of a link: its action chain (A), or its destination (Dest).
	 */
	public List<Action> getActions(PDFPage page) throws PDFException {
		Vector<Action> actions = new Vector<Action>();
		// An A dictionary wins; Dest is used only without one and when destinations were supplied
		// through create.
		PDFObject action = dict.get("A"), dest = dict.get("Dest"); //$NON-NLS-1$ //$NON-NLS-2$
		if (action instanceof Dictionary)
			AnnotationActions.parseActions((Dictionary) action, actions, destinations, null);
		else if (dest != null && destinations != null) {
			ResolvedDest resolved = destinations.resolveDest(dest);
			if (resolved != null) {
				GotoPageAction go = new GotoPageAction(resolved.getPage());
				AnnotationActions.setDestination(go, resolved);
				actions.add(go);
			}
		}
		return actions;
	}

	/**
	 * The resources an appearance's fonts come from; annotations that draw text use them.
	 */
	public void updateResources(Dictionary resources) {
	}

	/**
	 * The operators that draw the annotation in its own space (the rectangle's lower left corner
	 * at 0 0), or null for an annotation that keeps the appearance it has.
	 */
	protected String appearance(float width, float height) throws PDFException {
		// Returning null keeps the stored appearance, since getAppearance falls back to it.
		return null;
	}

	/**
	 * The resources the operators of appearance use.
	 */
	protected Dictionary appearanceResources() {
		Dictionary resources = new Dictionary();
		// CA is copied to both the stroke (CA) and fill (ca) alpha of GS0, which getAppearance
		// selects when CA is present.
		PDFObject alpha = dict.getReference("CA"); //$NON-NLS-1$
		if (alpha != null) {
			Dictionary gs = new Dictionary(), states = new Dictionary();
			gs.set("CA", alpha.copy()); //$NON-NLS-1$
			gs.set("ca", alpha.copy()); //$NON-NLS-1$
			states.set("GS0", gs); //$NON-NLS-1$
			resources.set("ExtGState", states); //$NON-NLS-1$
		}
		return resources;
	}

	/**
	 * The font dictionary of a standard Type 1 font in WinAnsiEncoding.
	 */
	protected static Dictionary standardFont(String baseFont) {
		Dictionary font = new Dictionary();
		font.set("Type", new NameObject("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("Subtype", new NameObject("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("BaseFont", new NameObject(baseFont)); //$NON-NLS-1$
		font.set("Encoding", new NameObject("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		return font;
	}

	/**
	 * Adds the graphics state GS1, which multiplies with what is below, to the resources.
	 */
	protected static void multiply(Dictionary resources) {
		// Reuses an existing ExtGState so GS1 sits beside GS0 instead of replacing it.
		Dictionary states = (Dictionary) resources.getReference("ExtGState"), gs = new Dictionary(); //$NON-NLS-1$
		if (states == null)
			resources.set("ExtGState", states = new Dictionary()); //$NON-NLS-1$
		gs.set("BM", new NameObject("Multiply")); //$NON-NLS-1$ //$NON-NLS-2$
		states.set("GS1", gs); //$NON-NLS-1$
	}

	/**
	 * The normal appearance: AP /N (by AS when it has states), or one made from appearance()
	 * when the annotation changed or has none.
	 */
	protected StreamObject getAppearance() throws PDFException {
		Dictionary ap = (Dictionary) dict.get("AP"); //$NON-NLS-1$
		PDFObject normal = ap == null ? null : ap.get("N"); //$NON-NLS-1$
		// A plain dictionary under N holds appearance states; AS picks one, and without AS nothing
		// is found and a new appearance is built.
		if (normal instanceof Dictionary && !(normal instanceof StreamObject)) {
			PDFObject state = dict.get("AS"); //$NON-NLS-1$
			normal = state == null ? null : ((Dictionary) normal).get(state.getName());
		}
		// Unchanged annotations reuse the stored stream.
		if (normal instanceof StreamObject && !changed)
			return (StreamObject) normal;
		RectF rect = getRectangle();
		String content = appearance(rect.width(), rect.height());
		// Subclasses that build nothing fall back to the stored stream even when changed, or to
		// null.
		if (content == null)
			return normal instanceof StreamObject ? (StreamObject) normal : null;
		// Must match the GS0 entry appearanceResources adds for CA.
		if (dict.containsKey("CA")) //$NON-NLS-1$
			content = "/GS0 gs\n" + content; //$NON-NLS-1$
		StreamObject form = new StreamObject(new Dictionary());
		form.set("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.set("Subtype", new NameObject("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		// The form space runs from 0 0 to the rectangle's size, the space appearance() draws in.
		form.set("BBox", RectConverter.toArray(0, 0, rect.width(), rect.height())); //$NON-NLS-1$
		form.set("Resources", appearanceResources()); //$NON-NLS-1$
		// ISO-8859-1 turns each character into one byte.
		form.setStreamData(content.getBytes(StandardCharsets.ISO_8859_1));
		return form;
	}

	/**
	 * Stores a new appearance when the annotation changed (or always, with force), before the
	 * document is written.
	 */
	public void refresh(PDFDocument document, boolean force) throws PDFException {
		if (!changed && !force)
			return;
		boolean wasChanged = changed;
		// Setting changed forces getAppearance to rebuild instead of returning the stored stream,
		// which force relies on.
		changed = true;
		StreamObject form = getAppearance();
		// After a rebuild the flag clears; it stays set only when it was set and no appearance
		// could be built.
		changed = wasChanged && form == null;
		if (form != null) {
			Dictionary ap = new Dictionary();
			// The new form becomes its own object, and the new AP holds only N.
			ap.set("N", document.getObjectStore().addObject(form)); //$NON-NLS-1$
			dict.set("AP", ap); //$NON-NLS-1$
			// AS is dropped because N is now a single stream, not a state dictionary.
			dict.remove("AS"); //$NON-NLS-1$
		}
	}

	/**
	 * The matrix that takes the appearance's form space to the rectangle in PDF user space.
	 */
	private Matrix fit(StreamObject form, RectF pdfRect) throws PDFException {
		Matrix matrix = new Matrix();
		// The form's own Matrix is applied first; preConcat below keeps that order.
		float[] m = floats(form.get("Matrix")); //$NON-NLS-1$
		if (m != null)
			matrix.setValues(MatrixValues.create(m[0], m[1], m[2], m[3], m[4], m[5]));
		RectF box = RectConverter.toRect((ArrayObject) form.get("BBox")); //$NON-NLS-1$
		// Without a BBox the form is taken to be rectangle-sized.
		if (box == null)
			box = new RectF(0, 0, pdfRect.width(), pdfRect.height());
		// mapRect replaces box with the bounds of the transformed box.
		matrix.mapRect(box);
		Matrix fit = new Matrix();
		// FILL stretches x and y independently: a 50 by 20 box into a 100 by 20 rectangle doubles
		// x only.
		fit.setRectToRect(box, pdfRect, Matrix.ScaleToFit.FILL);
		fit.preConcat(matrix);
		return fit;
	}

	/**
	 * Paints the appearance on a canvas whose origin is the rectangle's top left corner. A hidden
	 * annotation, or one that does not print when printing, is not painted, nor one hidden from
	 * painting for a while.
	 */
	public void paint(Canvas canvas, boolean printing) throws PDFException {
		if (!invisible)
			draw(canvas, printing);
	}

	/**
	 * Paints the appearance, also while the annotation is hidden from painting for a while.
	 */
	private void draw(Canvas canvas, boolean printing) throws PDFException {
		// The hidden flag, or printing without the print bit, skips drawing.
		if (isHidden() || (printing && !isPrintable()))
			return;
		StreamObject form = getAppearance();
		if (form == null)
			return;
		RectF rect = getRectangle();
		int saved = canvas.save();
		// Flips y so the form's upward space draws on the canvas's downward space: form y 0 lands
		// on the rectangle's bottom edge.
		canvas.translate(0, rect.height());
		canvas.scale(1, -1);
		canvas.concat(fit(form, new RectF(0, 0, rect.width(), rect.height())));
		// Resources come from the form's own dictionary; layers decide optional content.
		new CanvasRenderer(new ResourceContext(null, (Dictionary) form.get("Resources")), layers, canvas).process(new ContentStream(form.getStream())); //$NON-NLS-1$
		// Undoes the flip and fit so later drawing on the canvas is unaffected.
		canvas.restoreToCount(saved);
	}

	/**
	 * The annotation drawn at its size, also while it is hidden from painting for a while (a view
	 * shows this picture in its place), or null when it cannot be.
	 */
	public Picture getDrawingPicture() {
		RectF rect = getRectangle();
		Picture picture = new Picture();
		// The recording size is rounded up and at least 1 by 1, so 10.2 by 0 records at 11 by 1.
		Canvas canvas = picture.beginRecording(Math.max(1, (int) Math.ceil(rect.width())), Math.max(1, (int) Math.ceil(rect.height())));
		try {
			// Calls draw directly so the picture exists while setInvisible suppresses paint;
			// printing is false, so the print bit is not checked.
			draw(canvas, false);
		} catch (PDFException e) {
			return null;
		} finally {
			// Recording ends in every case before returning.
			picture.endRecording();
		}
		return picture;
	}

	/**
	 * Writes the appearance into the page's content, with its form among the page's resources.
	 */
	public void flatten(PDFDocument document, Dictionary pageDict, ResourceContext resources, ContentWriter writer) throws PDFException {
		// Stores an up-to-date appearance first, so the form placed below matches the saved AP.
		refresh(document, false);
		StreamObject form = getAppearance();
		if (form == null || isHidden())
			return;
		RectF rect = getRectangle();
		// Targets the rectangle in PDF coordinates, flipping display edges back against topOffset.
		Matrix place = fit(form, new RectF(rect.left, topOffset - rect.bottom, rect.right, topOffset - rect.top));
		Matrix inverse = new Matrix();
		// Combining with the inverse of writer.getMatrix() cancels that matrix, so the form lands
		// on the rectangle even when the writer's matrix is not the identity.
		writer.getMatrix().invert(inverse);
		place.postConcat(inverse);
		float[] v = new float[9];
		place.getValues(v);
		String name = resources.addXObject(pageDict, document.getObjectStore().addObject(form));
		// Values go out in PDF order a b c d e f; q and Q keep the cm local to this form.
		writer.writeString("q " + v[Matrix.MSCALE_X] + " " + v[Matrix.MSKEW_Y] + " " + v[Matrix.MSKEW_X] + " " + v[Matrix.MSCALE_Y] + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ v[Matrix.MTRANS_X] + " " + v[Matrix.MTRANS_Y] + " cm /" + name + " Do Q\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Stroke and fill colour operators of the colour and interior colour.
	 */
	protected String colors() throws PDFException {
		float[] c = floats(dict.get("C")), ic = floats(dict.get("IC")); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder ops = new StringBuilder();
		// Only three-component colours count: C becomes the stroke colour (RG), IC the fill colour
		// (rg).
		if (c != null && c.length == 3)
			ops.append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append(" RG "); //$NON-NLS-1$
		if (ic != null && ic.length == 3)
			ops.append(ic[0]).append(' ').append(ic[1]).append(' ').append(ic[2]).append(" rg "); //$NON-NLS-1$
		return ops.toString();
	}

	/**
	 * The painting operator for a path: stroke with a colour, fill with an interior colour.
	 */
	protected String paintOperator() throws PDFException {
		float[] c = floats(dict.get("C")), ic = floats(dict.get("IC")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean stroke = c != null && c.length == 3, fill = ic != null && ic.length == 3;
		// B fills and strokes, S strokes, f fills, n ends the path unpainted.
		return stroke && fill ? "B" : stroke ? "S" : fill ? "f" : "n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
