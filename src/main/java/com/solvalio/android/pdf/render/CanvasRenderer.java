/*
 * Interprets a content stream operator by operator and applies it to a Canvas whose matrix already
 * maps PDF user space. process reads tokens and gathers them as operands until an operator keyword
 * arrives, then dispatches to operator. operator updates the current GraphicsState, path, pending
 * clip, text matrices and marked-content stack. q and Q pair a saved copy of the state with
 * canvas.save and canvas.restore. Painting operators draw the path with Paints built from the
 * state; Do and inline images draw images or recurse into forms. A null canvas or hidden optional
 * content turns drawing off, while text positions are still tracked and reported through
 * textShown.
 */
package com.solvalio.android.pdf.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.i18n.MatrixValues;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ObjectParser;
import com.solvalio.android.pdf.digest.ContentStream;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.nativ.JPEG2000Decoder;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.EOFObject;
import com.solvalio.android.pdf.objects.KeywordObject;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.PdfFunction;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.FontLoader;
import com.solvalio.android.pdfViewer.graphics.TextPaintState;
import com.solvalio.android.pdfViewer.pattern.PdfPattern;
import com.solvalio.android.pdfViewer.rendering.LayerContext;
import com.solvalio.android.pdfViewer.rendering.ResourceContext;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a content stream on a Canvas whose matrix maps PDF user space: graphics state, paths
 * and clipping, colour spaces and shading patterns, text, images, form XObjects and optional
 * content. Without a canvas it only follows the content, for text extraction.
 */
public class CanvasRenderer {
	/**
	 * The graphics state that q and Q save and restore.
	 */
	protected static class GraphicsState implements Cloneable {
		/**
		 * ctm receives every matrix that concat applies to the canvas, so getTransform and pattern
		 * painting can read it without asking the canvas.
		 */
		Matrix ctm = new Matrix();
		ColorSpace fillSpace = ColorSpace.DEVICE_GRAY, strokeSpace = ColorSpace.DEVICE_GRAY;
		/**
		 * Components in the current colour space. setColor replaces these arrays and this class
		 * never writes into them, so the shallow clone may share them.
		 */
		float[] fill = { 0 }, stroke = { 0 };
		Dictionary fillPattern, strokePattern;
		float lineWidth = 1, miterLimit = 10, dashPhase;
		float[] dash;
		Paint.Cap cap = Paint.Cap.BUTT;
		Paint.Join join = Paint.Join.MITER;
		/**
		 * Alphas run from 0 to 255, from the ExtGState CA and ca values times 255.
		 */
		int fillAlpha = 255, strokeAlpha = 255;
		/**
		 * null means normal blending.
		 */
		BlendMode blend;
		Font font;
		float fontSize;
		/**
		 * scale is Tz divided by 100, so 1 means 100 percent.
		 */
		double charSpacing, wordSpacing, scale = 1, leading, rise;
		int renderMode;

		/**
		 * clone copies the fields shallowly. Only the Matrix is changed in place (by preConcat),
		 * so it is the only field that needs a fresh copy.
		 */
		GraphicsState copy() {
			try {
				GraphicsState copy = (GraphicsState) super.clone();
				copy.ctm = new Matrix(ctm);
				return copy;
			} catch (CloneNotSupportedException e) {
				// Cannot happen, because the class implements Cloneable.
				throw new IllegalStateException(e);
			}
		}
	}

	protected final Canvas canvas;
	/**
	 * May be null; then no optional content is hidden.
	 */
	private final LayerContext layers;
	/**
	 * Not final: form swaps in a context for the form's own Resources and puts the outer one back
	 * afterwards.
	 */
	private ResourceContext resources;
	private final FontLoader fonts = new FontLoader();
	protected GraphicsState state = new GraphicsState();
	/**
	 * States pushed by q.
	 */
	private final ArrayDeque<GraphicsState> saved = new ArrayDeque<GraphicsState>();
	/**
	 * The path under construction; a new one replaces it after every painting operator.
	 */
	private Path path = new Path();
	/**
	 * Set by W or W*. It is applied only at the next painting operator, after that path is
	 * painted.
	 */
	private Path clip;
	/**
	 * One entry per open BMC or BDC, true when that section hides its content. hidden counts the
	 * true entries, so nested content stays hidden until the outer EMC.
	 */
	private final ArrayDeque<Boolean> marked = new ArrayDeque<Boolean>();
	private int hidden;
	/**
	 * textMatrix advances after each string; lineMatrix marks the start of the current line, which
	 * Td, TD, T* and Tm reset textMatrix to.
	 */
	protected Matrix textMatrix = new Matrix(), lineMatrix = new Matrix();
	/**
	 * The last point set; v and y need it, since their implicit control point is taken from it.
	 */
	private float currentX, currentY;

	public CanvasRenderer(ResourceContext resources, LayerContext layers, Canvas canvas) {
		this.resources = resources;
		this.layers = layers;
		this.canvas = canvas;
	}

	/**
	 * Draws the content stream.
	 */
	public void process(ContentStream stream) throws PDFException {
		List<PDFObject> operands = new ArrayList<PDFObject>();
		// The parser returns an EOFObject at the end of the data, which ends the loop.
		for (PDFObject token = ObjectParser.read(stream); !(token instanceof EOFObject); token = ObjectParser.read(stream)) {
			// [ and << come back as keywords, so arrays and dictionaries are built here and added
			// as a single operand.
			if (token.isKeyword("[") || token.isKeyword("<<")) //$NON-NLS-1$ //$NON-NLS-2$
				operands.add(container(stream, token));
			else if (token instanceof KeywordObject) {
				String operator = ((KeywordObject) token).getKeyword();
				// PDFException is not caught here, so it still ends processing.
				try {
					// BI reads the image dictionary and the image data itself, so the loop resumes
					// after them.
					if (operator.equals("BI")) //$NON-NLS-1$
						inlineImage(stream);
					else
						operator(operator, operands);
				} catch (RuntimeException e) {
					// An operator with missing or wrong operands is skipped.
				}
				// Cleared after every operator, including failed and unknown ones, so stray
				// operands never carry over.
				operands.clear();
			} else
				operands.add(token);
		}
	}

	/**
	 * The array or dictionary that begins with the token.
	 */
	private static PDFObject container(ContentStream stream, PDFObject start) throws PDFException {
		boolean array = start.isKeyword("["); //$NON-NLS-1$
		ArrayObject items = new ArrayObject();
		// Recurses for nested containers. A container that is never closed ends at the end of the
		// data with the items read so far.
		for (PDFObject token = ObjectParser.read(stream); !(token instanceof EOFObject) && !token.isKeyword(array ? "]" : ">>"); token = ObjectParser.read(stream)) //$NON-NLS-1$ //$NON-NLS-2$
			items.add(token.isKeyword("[") || token.isKeyword("<<") ? container(stream, token) : token); //$NON-NLS-1$ //$NON-NLS-2$
		if (array)
			return items;
		Dictionary dict = new Dictionary();
		// Items pair up as key and value, and an odd last item is dropped: << /W 4 /H >> yields W
		// 4 only.
		for (int i = 0; i + 1 < items.size(); i += 2)
			dict.set(items.get(i).getName(), items.get(i + 1));
		return dict;
	}

	private static float floatAt(List<PDFObject> operands, int i) {
		// A missing operand throws IndexOutOfBoundsException, which process catches, skipping the
		// operator.
		return (float) operands.get(i).toDouble();
	}

	/**
	 * Takes every operand. cm and Tm use only the first six; fewer than six make matrix throw, and
	 * the operator is skipped.
	 */
	private static float[] floats(List<PDFObject> operands) {
		float[] values = new float[operands.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = floatAt(operands, i);
		return values;
	}

	private static Matrix matrix(float[] m) {
		Matrix matrix = new Matrix();
		// The six values are the PDF matrix a b c d e f, in operand order.
		matrix.setValues(MatrixValues.create(m[0], m[1], m[2], m[3], m[4], m[5]));
		return matrix;
	}

	private boolean drawing() {
		// False without a canvas or inside hidden optional content. State changes still happen
		// then; only painting is skipped.
		return canvas != null && hidden == 0;
	}

	private void operator(String op, List<PDFObject> args) throws PDFException {
		switch (op) {
		case "q": //$NON-NLS-1$
			// A copy is pushed, so later changes to state do not alter the saved one.
			saved.push(state.copy());
			// The canvas save keeps its matrix and clip in step with the saved ctm, since cm and W
			// change the canvas directly.
			if (canvas != null)
				canvas.save();
			break;
		case "Q": //$NON-NLS-1$
			// A Q with no matching q is ignored, which keeps the state stack and the canvas saves
			// balanced.
			if (!saved.isEmpty()) {
				state = saved.pop();
				if (canvas != null)
					canvas.restore();
			}
			break;
		case "cm": //$NON-NLS-1$
			concat(matrix(floats(args)));
			break;
		case "w": //$NON-NLS-1$
			state.lineWidth = floatAt(args, 0);
			break;
		case "J": //$NON-NLS-1$
			// Values 0, 1 and 2 index Paint.Cap's BUTT, ROUND and SQUARE. Larger values clamp to
			// 2, and a negative value throws, skipping the operator.
			state.cap = Paint.Cap.values()[Math.min(2, (int) floatAt(args, 0))];
			break;
		case "j": //$NON-NLS-1$
			int join = (int) floatAt(args, 0);
			// 1 is ROUND, 2 is BEVEL, and any other value is MITER.
			state.join = join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER;
			break;
		case "M": //$NON-NLS-1$
			state.miterLimit = floatAt(args, 0);
			break;
		case "d": //$NON-NLS-1$
			// The first operand is the dash array and the second is the phase.
			state.dash = PdfFunction.floats(args.get(0));
			state.dashPhase = floatAt(args, 1);
			break;
		case "gs": //$NON-NLS-1$
			// extGState returns at once when the resource is null.
			extGState((Dictionary) resources.getResource("ExtGState", args.get(0).getName())); //$NON-NLS-1$
			break;
		case "m": //$NON-NLS-1$
			// m, l, c and re record their end point in currentX and currentY for v and y.
			path.moveTo(currentX = floatAt(args, 0), currentY = floatAt(args, 1));
			break;
		case "l": //$NON-NLS-1$
			path.lineTo(currentX = floatAt(args, 0), currentY = floatAt(args, 1));
			break;
		case "c": //$NON-NLS-1$
			path.cubicTo(floatAt(args, 0), floatAt(args, 1), floatAt(args, 2), floatAt(args, 3), currentX = floatAt(args, 4), currentY = floatAt(args, 5));
			break;
		case "v": //$NON-NLS-1$
			// Java evaluates arguments left to right, so the first two still pass the old current
			// point as the first control point before the end point is assigned.
			path.cubicTo(currentX, currentY, floatAt(args, 0), floatAt(args, 1), currentX = floatAt(args, 2), currentY = floatAt(args, 3));
			break;
		case "y": //$NON-NLS-1$
			// The third and fourth arguments assign the new end point, and the fifth and sixth
			// read it again, so the second control point equals the end point.
			path.cubicTo(floatAt(args, 0), floatAt(args, 1), currentX = floatAt(args, 2), currentY = floatAt(args, 3), currentX, currentY);
			break;
		case "h": //$NON-NLS-1$
			path.close();
			break;
		case "re": { //$NON-NLS-1$
			// 0 0 10 5 re traces (0,0), (10,0), (10,5), (0,5) and closes; (x, y) becomes the
			// current point.
			float x = currentX = floatAt(args, 0), y = currentY = floatAt(args, 1), w = floatAt(args, 2), h = floatAt(args, 3);
			path.moveTo(x, y);
			path.lineTo(x + w, y);
			path.lineTo(x + w, y + h);
			path.lineTo(x, y + h);
			path.close();
			break;
		}
		case "S": case "s": case "f": case "F": case "f*": case "B": case "B*": case "b": case "b*": case "n": //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			paintPath(op);
			break;
		case "W": case "W*": //$NON-NLS-1$ //$NON-NLS-2$
			// The path is copied now, because paintPath replaces it; the copy is applied as the
			// clip after painting.
			clip = new Path(path);
			clip.setFillType(op.equals("W*") ? Path.FillType.EVEN_ODD : Path.FillType.WINDING); //$NON-NLS-1$
			break;
		case "g": case "G": case "rg": case "RG": case "k": case "K": { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// Lower-case operators set the fill and upper-case ones the stroke. g and G are gray,
			// rg and RG are RGB, k and K are CMYK.
			ColorSpace space = op.equalsIgnoreCase("g") ? ColorSpace.DEVICE_GRAY : op.equalsIgnoreCase("rg") ? ColorSpace.DEVICE_RGB : ColorSpace.DEVICE_CMYK; //$NON-NLS-1$ //$NON-NLS-2$
			setColor(Character.isLowerCase(op.charAt(0)), space, floats(args), null);
			break;
		}
		case "cs": case "CS": { //$NON-NLS-1$ //$NON-NLS-2$
			ColorSpace space = ColorSpace.get(args.get(0), resources);
			// Choosing a colour space resets the colour to that space's initial value and clears
			// any pattern.
			setColor(op.equals("cs"), space, space.initial(), null); //$NON-NLS-1$
			break;
		}
		case "sc": case "scn": case "SC": case "SCN": { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			boolean fill = Character.isLowerCase(op.charAt(0));
			// A trailing name selects a Pattern resource, and any numbers before it are kept as
			// the colour components. With no operands at all, get(-1) throws and the operator is
			// skipped.
			PDFObject last = args.get(args.size() - 1);
			Dictionary pattern = last instanceof NameObject ? (Dictionary) resources.getResource("Pattern", last.getName()) : null; //$NON-NLS-1$
			setColor(fill, fill ? state.fillSpace : state.strokeSpace, floats(pattern == null ? args : args.subList(0, args.size() - 1)), pattern);
			break;
		}
		case "sh": //$NON-NLS-1$
			if (drawing()) {
				// drawPaint covers the whole current clip. The shading gets an identity matrix,
				// since the canvas already carries the CTM.
				PdfPattern shading = PdfPattern.shading((Dictionary) resources.getResource("Shading", args.get(0).getName()), new Matrix(), resources); //$NON-NLS-1$
				if (shading != null) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setShader(shading.getShader());
					paint.setAlpha(state.fillAlpha);
					paint.setBlendMode(state.blend);
					canvas.drawPaint(paint);
				}
			}
			break;
		case "BT": //$NON-NLS-1$
			// ET has no case of its own and falls to the default, so text state simply persists.
			textMatrix.reset();
			lineMatrix.reset();
			break;
		case "Tc": //$NON-NLS-1$
			state.charSpacing = floatAt(args, 0);
			break;
		case "Tw": //$NON-NLS-1$
			state.wordSpacing = floatAt(args, 0);
			break;
		case "Tz": //$NON-NLS-1$
			// Tz 50 gives a scale of 0.5.
			state.scale = floatAt(args, 0) / 100;
			break;
		case "TL": //$NON-NLS-1$
			state.leading = floatAt(args, 0);
			break;
		case "Tr": //$NON-NLS-1$
			state.renderMode = (int) floatAt(args, 0);
			break;
		case "Ts": //$NON-NLS-1$
			state.rise = floatAt(args, 0);
			break;
		case "Tf": //$NON-NLS-1$
			setFont(resources.getResource("Font", args.get(0).getName()), floatAt(args, 1)); //$NON-NLS-1$
			break;
		case "Td": case "TD": //$NON-NLS-1$ //$NON-NLS-2$
			// 0 -14 TD also makes the leading 14.
			if (op.equals("TD")) //$NON-NLS-1$
				state.leading = -floatAt(args, 1);
			// preTranslate moves in text space, so the offset is transformed by the current line
			// matrix.
			lineMatrix.preTranslate(floatAt(args, 0), floatAt(args, 1));
			textMatrix.set(lineMatrix);
			break;
		case "Tm": //$NON-NLS-1$
			// Tm replaces both matrices rather than concatenating.
			lineMatrix.set(matrix(floats(args)));
			textMatrix.set(lineMatrix);
			break;
		case "T*": //$NON-NLS-1$
			nextLine();
			break;
		case "Tj": //$NON-NLS-1$
			// A non-string operand throws ClassCastException, and the operator is skipped.
			showText(((StringObject) args.get(0)).getBytes());
			break;
		case "'": //$NON-NLS-1$
			nextLine();
			showText(((StringObject) args.get(0)).getBytes());
			break;
		case "\"": //$NON-NLS-1$
			// The " operator sets word spacing, then character spacing, from its first two
			// operands before moving to the next line.
			state.wordSpacing = floatAt(args, 0);
			state.charSpacing = floatAt(args, 1);
			nextLine();
			showText(((StringObject) args.get(2)).getBytes());
			break;
		case "TJ": { //$NON-NLS-1$
			ArrayObject items = (ArrayObject) args.get(0);
			for (int i = 0; i < items.size(); i++) {
				PDFObject item = items.get(i);
				if (item instanceof StringObject)
					showText(((StringObject) item).getBytes());
				else
					textMatrix.preTranslate((float) (-item.toDouble() / 1000 * state.fontSize * state.scale), 0);
			}
			break;
		}
		case "Do": //$NON-NLS-1$
			xobject((StreamObject) resources.getResource("XObject", args.get(0).getName())); //$NON-NLS-1$
			break;
		case "BMC": case "BDC": { //$NON-NLS-1$ //$NON-NLS-2$
			boolean hide = false;
			// Only a BDC tagged OC can hide content. Its properties are either given inline or
			// named in the Properties resources.
			if (op.equals("BDC") && args.get(0).isName("OC")) { //$NON-NLS-1$ //$NON-NLS-2$
				PDFObject properties = args.get(1);
				if (properties instanceof NameObject)
					properties = resources.getResource("Properties", properties.getName()); //$NON-NLS-1$
				hide = layers != null && layers.isHidden(properties);
			}
			// Every BMC and BDC pushes an entry, hidden or not, so each EMC pops its own.
			marked.push(hide);
			if (hide)
				hidden++;
			break;
		}
		case "EMC": //$NON-NLS-1$
			// An EMC with no open section is ignored.
			if (!marked.isEmpty() && marked.pop())
				hidden--;
			break;
		// All other operators, ET among them, change nothing.
		default:
		}
	}

	private void concat(Matrix matrix) {
		// preConcat applies the new matrix before the existing CTM, and Canvas.concat also
		// preconcatenates, so ctm and the canvas matrix stay equal.
		state.ctm.preConcat(matrix);
		if (canvas != null)
			canvas.concat(matrix);
	}

	/**
	 * pattern is null for a plain colour, which clears any earlier pattern on that side.
	 */
	private void setColor(boolean fill, ColorSpace space, float[] components, Dictionary pattern) {
		if (fill) {
			state.fillSpace = space;
			state.fill = components;
			state.fillPattern = pattern;
		} else {
			state.strokeSpace = space;
			state.stroke = components;
			state.strokePattern = pattern;
		}
	}

	private void extGState(Dictionary gs) throws PDFException {
		if (gs == null)
			return;
		// Only the keys present change the state; ca 0.5 becomes Math.round(127.5) = 128.
		if (gs.containsKey("LW")) //$NON-NLS-1$
			state.lineWidth = Hashes.toFloat(gs.get("LW")); //$NON-NLS-1$
		if (gs.containsKey("CA")) //$NON-NLS-1$
			state.strokeAlpha = Math.round(255 * Hashes.toFloat(gs.get("CA"))); //$NON-NLS-1$
		if (gs.containsKey("ca")) //$NON-NLS-1$
			state.fillAlpha = Math.round(255 * Hashes.toFloat(gs.get("ca"))); //$NON-NLS-1$
		PDFObject blend = gs.get("BM"); //$NON-NLS-1$
		// BM may be an array of choices, and only the first is used. An empty array leaves the
		// blend mode unchanged.
		if (blend instanceof ArrayObject)
			blend = ((ArrayObject) blend).size() == 0 ? null : ((ArrayObject) blend).get(0);
		if (blend != null)
			state.blend = blendMode(String.valueOf(blend.getName()));
		PDFObject font = gs.get("Font"); //$NON-NLS-1$
		if (font instanceof ArrayObject)
			setFont(((ArrayObject) font).get(0), Hashes.toFloat(((ArrayObject) font).get(1)));
	}

	/**
	 * Android's mode of a PDF blend mode name (ColorDodge is COLOR_DODGE), or null for Normal,
	 * Compatible and names it does not have.
	 */
	private static BlendMode blendMode(String name) {
		try {
			// Inserts an underscore at each lower-to-upper case boundary: ColorDodge becomes
			// COLOR_DODGE and HardLight becomes HARD_LIGHT.
			BlendMode mode = BlendMode.valueOf(name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT)); //$NON-NLS-1$ //$NON-NLS-2$
			// Enum constants before SCREEN, such as CLEAR and SRC_OVER, are Porter-Duff modes
			// rather than blend modes, so they also give null.
			return mode.compareTo(BlendMode.SCREEN) >= 0 ? mode : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void setFont(PDFObject font, float size) throws PDFException {
		state.fontSize = size;
		// A font that is not a Dictionary, such as a missing resource, falls back to the default
		// font at that size, so text still lays out and advances.
		state.font = font instanceof Dictionary ? fonts.getFont((Dictionary) font, size, layers, resources) : FontLoader.getDefaultFont().deriveFont(size);
	}

	private void nextLine() {
		// Moves down by the leading in text space: with leading 14, the line start moves by -14.
		lineMatrix.preTranslate(0, (float) -state.leading);
		textMatrix.set(lineMatrix);
	}

	/**
	 * A paint of the fill or stroke colour, alpha and pattern, with the line style for a stroke.
	 */
	private Paint paint(boolean fill) throws PDFException {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		ColorSpace space = fill ? state.fillSpace : state.strokeSpace;
		Dictionary pattern = fill ? state.fillPattern : state.strokePattern;
		if (pattern != null) {
			// Only a pattern with a Shading gets a shader. If the shader cannot be built, the
			// colour comes from the space's base space, or gray when there is none.
			Dictionary shading = (Dictionary) pattern.get("Shading"); //$NON-NLS-1$
			Matrix local = new Matrix();
			// The canvas draws in current user space. local is the pattern Matrix followed by the
			// inverse CTM, which maps pattern space through the renderer's starting space back
			// into user space.
			state.ctm.invert(local);
			ArrayObject m = (ArrayObject) pattern.get("Matrix"); //$NON-NLS-1$
			if (m != null)
				local.preConcat(matrix(PdfFunction.floats(m)));
			PdfPattern shader = shading == null ? null : PdfPattern.shading(shading, local, resources);
			if (shader != null)
				paint.setShader(shader.getShader());
			else
				paint.setColor(space.getBase() != null ? space.getBase().toArgb(fill ? state.fill : state.stroke) : Color.GRAY);
		} else
			paint.setColor(space.toArgb(fill ? state.fill : state.stroke));
		// setAlpha after setColor replaces the colour's own alpha with the state's alpha.
		paint.setAlpha(fill ? state.fillAlpha : state.strokeAlpha);
		paint.setBlendMode(state.blend);
		if (!fill) {
			paint.setStrokeWidth(state.lineWidth);
			paint.setStrokeCap(state.cap);
			paint.setStrokeJoin(state.join);
			paint.setStrokeMiter(state.miterLimit);
			if (state.dash != null && state.dash.length > 0) {
				// DashPathEffect needs an even number of intervals, so an odd array is repeated:
				// [3] becomes [3 3], and [2 1 4] becomes [2 1 4 2 1 4].
				float[] intervals = state.dash.length % 2 == 0 ? state.dash : java.util.Arrays.copyOf(state.dash, state.dash.length * 2);
				if (state.dash.length % 2 != 0)
					System.arraycopy(state.dash, 0, intervals, state.dash.length, state.dash.length);
				// An array with no positive interval, such as [0 0], leaves the line solid.
				boolean any = false;
				for (float v : intervals)
					any |= v > 0;
				if (any)
					paint.setPathEffect(new DashPathEffect(intervals, state.dashPhase));
			}
		}
		return paint;
	}

	private void paintPath(String op) throws PDFException {
		if (drawing()) {
			// s and the b operators close the path before painting it.
			boolean close = op.equals("s") || op.startsWith("b"); //$NON-NLS-1$ //$NON-NLS-2$
			if (close)
				path.close();
			// f, F, f*, B, B*, b and b* fill; S, s, B, B*, b and b* stroke; n does neither.
			boolean fill = !op.equals("n") && !op.startsWith("S") && !op.equals("s"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			boolean stroke = op.equalsIgnoreCase("s") || op.startsWith("B") || op.startsWith("b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			path.setFillType(op.endsWith("*") ? Path.FillType.EVEN_ODD : Path.FillType.WINDING); //$NON-NLS-1$
			// Fill is drawn before stroke, so the stroke lies on top.
			if (fill)
				canvas.drawPath(path, paint(true));
			if (stroke)
				canvas.drawPath(path, paint(false));
		}
		// The pending clip applies even while drawing is off, and it intersects the canvas clip
		// until Q's canvas.restore undoes it.
		if (clip != null && canvas != null)
			canvas.clipPath(clip);
		clip = null;
		// A fresh path after every painting operator keeps one path's segments out of the next.
		path = new Path();
	}

	/**
	 * Shows the codes of a string in the current font, and moves the text matrix past them.
	 */
	private void showText(byte[] bytes) throws PDFException {
		Font font = state.font;
		// With no font, the string is skipped and the text matrix does not move.
		if (font == null)
			return;
		char[] codes = new char[bytes.length];
		// Each byte is passed to the font as one code from 0 to 255.
		for (int i = 0; i < bytes.length; i++)
			codes[i] = (char) (bytes[i] & 0xFF);
		TextPaintState tps = new TextPaintState(false);
		tps.charSpacing = state.charSpacing;
		tps.wordSpacing = state.wordSpacing;
		tps.horizontalScale = state.scale;
		tps.renderMode = state.renderMode;
		// The fill and stroke paints are used only for their colours; alpha, blend mode and line
		// width are copied from the state directly.
		tps.getFillPaint().setColor(paint(true).getColor());
		tps.getFillPaint().setAlpha(state.fillAlpha);
		tps.getFillPaint().setBlendMode(state.blend);
		tps.getStrokePaint().setBlendMode(state.blend);
		tps.getStrokePaint().setColor(paint(false).getColor());
		tps.getStrokePaint().setAlpha(state.strokeAlpha);
		tps.getStrokePaint().setStrokeWidth(state.lineWidth);
		TextRun run = font.layoutText(codes, tps);
		// placed is the text matrix with rise applied in text space; it is concatenated onto a
		// canvas that already holds the CTM.
		Matrix placed = new Matrix(textMatrix);
		placed.preTranslate(0, (float) state.rise);
		// Text in invisible render mode is laid out, reported and advanced, but not drawn.
		if (drawing() && state.renderMode != TextPaintState.MODE_INVISIBLE) {
			canvas.save();
			canvas.concat(placed);
			font.drawText(codes, canvas, tps);
			canvas.restore();
		}
		// Reported even without a canvas, but not inside hidden optional content.
		if (hidden == 0)
			textShown(run, placed);
		// Advances by the run width times the font size and scale: a width of 0.5 at size 12 and
		// scale 1 moves 6 units.
		textMatrix.preTranslate((float) (run.getWidth() * state.fontSize * state.scale), 0);
	}

	/**
	 * Called for each string shown: the run laid out, and the matrix of the text space it starts
	 * in (text matrix with rise, before the current transformation).
	 */
	protected void textShown(TextRun run, Matrix textSpace) {
	}

	/**
	 * The current transformation, from user space to the space this renderer started in.
	 */
	protected Matrix getTransform() {
		return state.ctm;
	}

	private void xobject(StreamObject xobject) throws PDFException {
		// Skips missing XObjects and those whose OC is hidden; any other subtype draws nothing.
		if (xobject == null || (layers != null && layers.isHidden(xobject.get("OC")))) //$NON-NLS-1$
			return;
		PDFObject subtype = xobject.get("Subtype"); //$NON-NLS-1$
		if (subtype != null && subtype.isName("Image")) //$NON-NLS-1$
			image(xobject);
		else if (subtype != null && subtype.isName("Form")) //$NON-NLS-1$
			form(xobject);
	}

	private void form(StreamObject form) throws PDFException {
		// q and Q never read their operands, so null is passed. The finally block's Q undoes the
		// form's matrix, clip and state even when processing throws.
		operator("q", null); //$NON-NLS-1$
		ArrayObject m = (ArrayObject) form.get("Matrix"); //$NON-NLS-1$
		if (m != null)
			concat(matrix(PdfFunction.floats(m)));
		RectF box = RectConverter.toRect((ArrayObject) form.get("BBox")); //$NON-NLS-1$
		// The BBox clip is applied in form space, after the form Matrix.
		if (box != null && canvas != null)
			canvas.clipRect(box);
		ResourceContext outer = resources;
		Dictionary own = (Dictionary) form.get("Resources"); //$NON-NLS-1$
		// A form with its own Resources gets a context built on the outer one; a form without them
		// uses the outer context unchanged.
		if (own != null)
			resources = new ResourceContext(outer, own);
		// The caller's unfinished path is set aside so the form starts with an empty path, and it
		// is restored afterwards.
		Path outerPath = path;
		path = new Path();
		try {
			process(new ContentStream(form.getStream()));
		} finally {
			resources = outer;
			path = outerPath;
			operator("Q", null); //$NON-NLS-1$
		}
	}

	/**
	 * Inline image keys expanded to their full names, so image and bitmap read the same keys as
	 * for an image XObject.
	 */
	private static final String[][] ABBREVIATIONS = { { "W", "Width" }, { "H", "Height" }, { "BPC", "BitsPerComponent" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "CS", "ColorSpace" }, { "D", "Decode" }, { "F", "Filter" }, { "DP", "DecodeParms" }, { "IM", "ImageMask" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	private void inlineImage(ContentStream stream) throws PDFException {
		Dictionary dict = new Dictionary();
		PDFObject key = ObjectParser.read(stream);
		// Stops at the first token that is not a name, normally the ID keyword; readInlineData
		// then reads the raw image bytes.
		while (key instanceof NameObject) {
			PDFObject value = ObjectParser.read(stream);
			if (value.isKeyword("[") || value.isKeyword("<<")) //$NON-NLS-1$ //$NON-NLS-2$
				value = container(stream, value);
			String name = key.getName();
			for (String[] abbreviation : ABBREVIATIONS)
				if (abbreviation[0].equals(name))
					name = abbreviation[1];
			dict.set(name, value);
			key = ObjectParser.read(stream);
		}
		try {
			// The inline bytes become the stream's encoded data, so getData applies the image's
			// Filter like any stream.
			image(new StreamObject(dict, stream.readInlineData()));
		} catch (IOException e) {
			// Turned into a PDFException, which process does not catch.
			throw new PDFException(e.getMessage());
		}
	}

	/**
	 * Draws an image into the unit square of user space.
	 */
	private void image(StreamObject image) throws PDFException {
		if (!drawing())
			return;
		// JPX images skip the Bitmap path. They are painted by the native decoder when it is
		// available, and are not drawn otherwise.
		boolean jpx = codec(image).startsWith("JPX"); //$NON-NLS-1$
		Bitmap bitmap = jpx ? null : bitmap(image);
		// A decoded bitmap's size takes precedence over Width and Height, since a JPEG's own size
		// may differ from them.
		int w = bitmap != null ? bitmap.getWidth() : Hashes.toInt(image.get("Width")), h = bitmap != null ? bitmap.getHeight() : Hashes.toInt(image.get("Height")); //$NON-NLS-1$ //$NON-NLS-2$
		if (bitmap == null && !(jpx && JPEG2000Decoder.isNativeAvailable()))
			return;
		Matrix unit = new Matrix();
		// Maps the w by h pixel grid onto the unit square, flipping y: pixel (0, 0) goes to (0, 1)
		// and (w, h) to (1, 0), because image rows run top down.
		unit.setScale(1f / w, -1f / h);
		unit.postTranslate(0, 1);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(state.fillAlpha);
		paint.setBlendMode(state.blend);
		canvas.save();
		canvas.concat(unit);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
		else
			JPEG2000Decoder.decodeAndPaintBA(image.getData(), canvas, 0, 0, w, h, paint);
		canvas.restore();
	}

	/**
	 * The image's pixels: JPEG data through BitmapFactory, samples through the colour space, an
	 * image mask in the fill colour, with the SMask as alpha. Null for an image the device cannot
	 * decode.
	 */
	private static String codec(StreamObject image) throws PDFException {
		// In a filter array the last entry names the image format, as in [/ASCII85Decode
		// /DCTDecode].
		PDFObject filter = image.get("Filter"); //$NON-NLS-1$
		if (filter instanceof ArrayObject)
			filter = ((ArrayObject) filter).size() == 0 ? null : ((ArrayObject) filter).get(((ArrayObject) filter).size() - 1);
		return filter == null ? "" : String.valueOf(filter.getName()); //$NON-NLS-1$
	}

	private static int sample(byte[] data, long bit, int bits) {
		int sample = 0;
		for (int b = 0; b < bits; b++, bit++)
			sample = (sample << 1) | (bit / 8 < data.length ? (data[(int) (bit / 8)] >> (7 - bit % 8)) & 1 : 0);
		return sample;
	}

	private Bitmap bitmap(StreamObject image) throws PDFException {
		String codec = codec(image);
		int w = Hashes.toInt(image.get("Width")), h = Hashes.toInt(image.get("Height")); //$NON-NLS-1$ //$NON-NLS-2$
		// pixels is sized from Width and Height, and allocated again if a JPEG decodes to another
		// size.
		int[] pixels = new int[w * h];
		// DCT is the inline-image abbreviation of DCTDecode.
		if (codec.equals("DCTDecode") || codec.equals("DCT")) { //$NON-NLS-1$ //$NON-NLS-2$
			byte[] jpeg = image.getData();
			Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// A JPEG that BitmapFactory cannot decode gives null, and image then draws nothing.
			if (decoded == null)
				return null;
			w = decoded.getWidth();
			h = decoded.getHeight();
			pixels = new int[w * h];
			decoded.getPixels(pixels, 0, w, 0, 0, w, h);
		} else if (codec.startsWith("CCITT") || codec.startsWith("CCF") || codec.startsWith("JBIG2")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// These are left to native decoders.
			return null;
		} else {
			PDFObject maskFlag = image.get("ImageMask"); //$NON-NLS-1$
			// An image mask is one component of 1 bit in gray; its ColorSpace and BitsPerComponent
			// are not read.
			boolean mask = maskFlag != null && maskFlag.isKeyword("true"); //$NON-NLS-1$
			int bits = mask ? 1 : Hashes.toInt(image.get("BitsPerComponent")); //$NON-NLS-1$
			ColorSpace space = mask ? ColorSpace.DEVICE_GRAY : ColorSpace.get(image.get("ColorSpace"), resources); //$NON-NLS-1$
			// fill is the current fill colour, in which mask pixels are painted.
			int n = space.getComponents(), fill = paint(true).getColor();
			float[] decode = PdfFunction.floats(image.get("Decode")), c = new float[n]; //$NON-NLS-1$
			// The largest sample value: 255 for 8 bits and 1 for 1 bit.
			float max = (1 << bits) - 1;
			byte[] data = image.getData();
			// Rows start on byte boundaries: 3 pixels of 3 components at 1 bit take 9 bits, padded
			// to 16.
			int rowBits = (w * n * bits + 7) / 8 * 8;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					long bit = (long) y * rowBits + (long) x * n * bits;
					for (int i = 0; i < n; i++, bit += bits) {
						int sample = sample(data, bit, bits);
						// Without Decode, samples map linearly onto 0 to the space's maxSample;
						// with it, component i maps onto decode[2i] to decode[2i+1]. With 8 bits
						// and Decode [1 0], sample 255 gives 0.
						float low = decode == null ? 0 : decode[2 * i], high = decode == null ? space.maxSample(bits) : decode[2 * i + 1];
						c[i] = low + sample * (high - low) / max;
					}
					// Mask values below 0.5 take the fill colour and the rest stay transparent;
					// with Decode [1 0], a 1 bit gives 0 and is painted.
					pixels[y * w + x] = mask ? (c[0] < 0.5 ? fill : 0) : space.toArgb(c);
				}
			}
		}
		PDFObject smask = image.get("SMask"); //$NON-NLS-1$
		// The SMask's samples become alpha, scaled to 0 to 255 and multiplied into each pixel's
		// existing alpha.
		if (smask instanceof StreamObject) {
			StreamObject alpha = (StreamObject) smask;
			int aw = Hashes.toInt(alpha.get("Width")), ah = Hashes.toInt(alpha.get("Height")), bits = Hashes.toInt(alpha.get("BitsPerComponent")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			byte[] data = alpha.getData();
			int rowBits = (aw * bits + 7) / 8 * 8;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// The mask is sampled by nearest neighbour, so a mask of another size is
					// stretched: with a 2 by 2 mask on a 4 by 4 image, pixel (3, 3) reads mask
					// pixel (1, 1).
					long bit = (long) (y * ah / h) * rowBits + (long) (x * aw / w) * bits;
					// For 8 bits a equals the sample; for 1 bit it is 0 or 255.
					int a = sample(data, bit, bits) * 255 / ((1 << bits) - 1);
					// The new alpha is a * old / 255, so an opaque pixel takes a directly and a
					// transparent mask pixel stays transparent.
					pixels[y * w + x] = (pixels[y * w + x] & 0xFFFFFF) | (a * Color.alpha(pixels[y * w + x]) / 255 << 24);
				}
			}
		}
		// Each int is ARGB with alpha in the top byte, as ARGB_8888 expects.
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
