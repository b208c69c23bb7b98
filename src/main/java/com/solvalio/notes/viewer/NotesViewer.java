/*
 * Adds annotation creation and editing to the base PDF viewer. init installs an annotating
 * QPDFHandler, fills the toolbar with one button per tool, and adds Save and New. A started tool
 * waits in drawingTool. dispatchTouchEvent then sends it the next gesture on a page, laid over
 * that page inside the scroll wrapper, before any scrolling happens. initAnnotPropsDialog edits
 * either an annotation or a tool's starting style. signAndSaveAs writes a copy, signs the named
 * field in that copy and shows it.
 */
package com.solvalio.notes.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvalio.android.i18n.Localizer;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.b.TypeWriterAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.SignatureAnnotation;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.store.ObjectStore;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.CircleDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeHighlightDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeTextDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.LineDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.MarkupDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.NoteDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SignatureDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SquareDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.TypeWriterDrawingTool;
import com.solvalio.notes.views.annotcomps.editors.DashedBorderAnnotComponent;
import com.solvalio.notes.views.annotcomps.editors.FieldAnnotComponent;
import com.solvalio.notes.views.annotcomps.editors.SignatureAnnotComponent;
import com.solvalio.notes.views.colorpicker.ColorPalette;
import com.solvalio.notes.views.icons.CircleIcon;
import com.solvalio.notes.views.icons.FreeHighlightIcon;
import com.solvalio.notes.views.icons.InkIcon;
import com.solvalio.notes.views.icons.LineIcon;
import com.solvalio.notes.views.icons.NewDocIcon;
import com.solvalio.notes.views.icons.NoteIcon;
import com.solvalio.notes.views.icons.SaveIcon;
import com.solvalio.notes.views.icons.SignatureIcon;
import com.solvalio.notes.views.icons.SquareIcon;
import com.solvalio.notes.views.icons.TextCrossOutIcon;
import com.solvalio.notes.views.icons.TextHighlightIcon;
import com.solvalio.notes.views.icons.TextIcon;
import com.solvalio.notes.views.icons.TextUnderlineIcon;
import com.solvalio.notes.views.icons.TypewriterIcon;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.handler.QPDFHandler;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.buttons.ToolButton;

import java.util.function.Supplier;

/**
 * The annotating viewer: a QPDFViewerView whose toolbar also has the annotation tools, Save and
 * New. A started tool takes the next touches on a page; a tap on an annotation selects it.
 */
public class NotesViewer extends QPDFViewerView {
	// QPDFViewerView's constructor runs init() before this class's fields are initialised, so
	// these have no initialisers.
	private AnnotDrawingTool drawingTool;
	/**
	 * True from the ACTION_DOWN a tool took until ACTION_UP or ACTION_CANCEL. It lets the moves
	 * and the release of that one gesture reach the tool, while a gesture that starts elsewhere is
	 * handled normally.
	 */
	private boolean drawing;

	public NotesViewer(Context context) {
		super(context);
	}

	public NotesViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs from the base constructor, so it may only use what it creates here and nothing from
	 * this class's field initialisers.
	 */
	@Override
	protected void init() {
		// The second argument turns on selection by tapping, which a plain viewer's handler leaves
		// off.
		m_QPDFHandler = new QPDFHandler(this, true);
		Context context = getContext();
		// Each tool is given as a Supplier, so every click builds a fresh tool instance. Buttons
		// appear in the order of these calls.
		addTool(new InkIcon(context), () -> new InkDrawingTool(context));
		addTool(new FreeHighlightIcon(context), () -> new FreeHighlightDrawingTool(context));
		addTool(new LineIcon(context), () -> new LineDrawingTool(context));
		addTool(new SquareIcon(context), () -> new SquareDrawingTool(context));
		addTool(new CircleIcon(context), () -> new CircleDrawingTool(context));
		addTool(new TextIcon(context), () -> new FreeTextDrawingTool(context));
		addTool(new TypewriterIcon(context), () -> new TypeWriterDrawingTool(context));
		addTool(new NoteIcon(context), () -> new NoteDrawingTool(context));
		// The three text markup tools share one class and differ only in the markup subtype name
		// they pass.
		addTool(new TextHighlightIcon(context), () -> new MarkupDrawingTool(context, "Highlight")); //$NON-NLS-1$
		addTool(new TextUnderlineIcon(context), () -> new MarkupDrawingTool(context, "Underline")); //$NON-NLS-1$
		addTool(new TextCrossOutIcon(context), () -> new MarkupDrawingTool(context, "StrikeOut")); //$NON-NLS-1$
		addTool(new SignatureIcon(context), () -> new SignatureDrawingTool(context));
		SaveIcon save = new SaveIcon(context);
		save.setOnClickListener(v -> {
			try {
				// Writes to the document's own source. Any failure, such as a document with no
				// file behind it, is shown as an error instead of being thrown.
				getDocument().saveDocument();
			} catch (Exception e) {
				StringUtils.showError(getActivity(), e);
			}
		});
		getToolbar().addView(save);
		NewDocIcon newDoc = new NewDocIcon(context);
		newDoc.setOnClickListener(v -> {
			try {
				PDFDocument doc = new PDFDocument();
				// The new document gets a single blank page 612 wide and 792 high, then replaces
				// the shown one.
				doc.appendNewPage(612, 792);
				setDocument(doc);
			} catch (Exception e) {
				StringUtils.showError(getActivity(), e);
			}
		});
		getToolbar().addView(newDoc);
	}

	/**
	 * A click starts the icon's tool; a long click also opens its properties.
	 */
	private void addTool(ToolButton icon, Supplier<AnnotDrawingTool> tool) {
		// A plain click starts a new tool; nothing opens.
		icon.setOnClickListener(v -> startDrawingTool(tool.get()));
		icon.setOnLongClickListener(v -> {
			// The same instance is both started and given to the dialog, so the changes made in
			// the dialog apply to the tool that will draw.
			AnnotDrawingTool started = tool.get();
			startDrawingTool(started);
			initAnnotPropsDialog(started, false).show();
			// Returning true consumes the long click, so the click listener does not also start a
			// second tool.
			return true;
		});
		getToolbar().addView(icon);
	}

	/**
	 * The tool takes the next touch on a page: it is laid over that page and gets the touches
	 * until it finishes.
	 */
	public void startDrawingTool(AnnotDrawingTool tool) {
		// An ink tool that waits to join further strokes is finished first.
		if (drawingTool instanceof InkDrawingTool)
			((InkDrawingTool) drawingTool).stopTool();
		// Any selected annotation is dropped, so its component cannot take the touches meant for
		// the new tool.
		clearAnnotationSelection();
		// The tool is not on screen yet; dispatchTouchEvent lays it over a page at the next
		// ACTION_DOWN.
		drawingTool = tool;
	}

	/**
	 * After this, touches go back to the normal viewer handling: scrolling, taps and selection.
	 */
	public void clearDrawingTool() {
		drawingTool = null;
	}

	/**
	 * Runs before the scroll view sees the event, so a drawing gesture never scrolls the pages.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The field is read once into a local, so clearDrawingTool during this call does not
		// affect the event being handled.
		AnnotDrawingTool tool = drawingTool;
		View scroll = getScrollView();
		// Only a press can begin a drawing gesture. Stray moves or releases with no gesture in
		// progress go to the viewer.
		if (tool == null || (!drawing && event.getActionMasked() != MotionEvent.ACTION_DOWN))
			return super.dispatchTouchEvent(event);
		MotionEvent inScroll = MotionEvent.obtain(event);
		// Moves the point from this view's coordinates into the scroll view's frame, which
		// pageViewAt and local expect. For example, with the scroll view at top 120, a touch at y
		// 300 becomes y 180.
		inScroll.offsetLocation(-scroll.getLeft(), -scroll.getTop());
		// Once a tool has a page, every touch goes to that page, even when the finger leaves it. A
		// tool without a page takes the page under the finger.
		PDFPageView page = tool.getPageView() != null ? tool.getPageView() : m_QPDFHandler.pageViewAt(inScroll.getX(), inScroll.getY());
		// A press off every page starts nothing, and the event scrolls as usual.
		if (page == null)
			return super.dispatchTouchEvent(event);
		// The point in the chosen page view's own pixels, with scrolling already allowed for.
		MotionEvent local = m_QPDFHandler.local(inScroll, page);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			drawing = true;
			// On the first press the tool learns its start point and page, and is added to the
			// scroll wrapper so it scrolls with the pages. A later press on a tool that already
			// has a page goes to pressed instead, for example a further ink stroke.
			if (tool.getPageView() == null) {
				tool.startDrawing(new PointF(local.getX(), local.getY()), page);
				getScrollWrapper().addView(tool);
			} else
				tool.pressed(local);
			break;
		case MotionEvent.ACTION_MOVE:
			tool.dragged(local);
			break;
		case MotionEvent.ACTION_UP:
			// drawing drops back to false, so the next gesture must again start with ACTION_DOWN.
			drawing = false;
			tool.released(local);
			break;
		case MotionEvent.ACTION_CANCEL:
			// On cancel the tool gets no released call; only the gesture flag is reset.
			drawing = false;
		}
		// Every event of a tool's gesture is consumed here, so the scroll view and gesture
		// detector never see it.
		return true;
	}

	/**
	 * Widgets get their editors: an unsigned signature field signs, a signed one shows its state.
	 */
	@Override
	public AnnotComponent initAnnotComponent(Annotation annot, View parent) {
		// Signature widgets are checked before the general widget case, since they would match
		// that too.
		if (annot instanceof SignatureAnnotation) {
			SignatureAnnotation signature = (SignatureAnnotation) annot;
			// An empty field holds no signature yet, so its component lets the user sign. A filled
			// one only shows the field.
			if (signature.getField().isEmpty())
				return new SignatureAnnotComponent(signature, (PDFPageView) parent);
			return new FieldAnnotComponent(signature, (PDFPageView) parent);
		}
		// Other form widgets get a dashed box. Everything else falls back to the default
		// components.
		if (annot instanceof WidgetAnnotation)
			return new DashedBorderAnnotComponent((Annotation2) annot, (PDFPageView) parent);
		return super.initAnnotComponent(annot, parent);
	}

	/**
	 * Adds a labelled colour palette. chosen is a one-element array so the click lambdas can write
	 * to it. It stays 0 until a swatch is clicked, and the last click wins.
	 */
	private static ColorPalette palette(LinearLayout layout, String label, int[] chosen) {
		TextView title = new TextView(layout.getContext());
		title.setText(label);
		layout.addView(title);
		ColorPalette palette = new ColorPalette(layout.getContext());
		for (int i = 0; i < palette.getButtonCount(); i++) {
			// Each colour is read once here and captured by its own listener.
			int color = palette.getButton(i).getColor();
			palette.getButton(i).setOnClickListener(v -> chosen[0] = color);
		}
		layout.addView(palette);
		return palette;
	}

	/**
	 * Adds a labelled bar from 0 to max. changed is a one-element array that the listener sets on
	 * any progress change.
	 */
	private static SeekBar seekBar(LinearLayout layout, String label, int max, int value, boolean[] changed) {
		TextView title = new TextView(layout.getContext());
		title.setText(label);
		layout.addView(title);
		SeekBar bar = new SeekBar(layout.getContext());
		bar.setMax(max);
		// The start value is set before the listener is attached, so it does not count as a
		// change. Only a later move marks the bar as changed.
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				changed[0] = true;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(bar);
		return bar;
	}

	/**
	 * A dialog of colour, fill, border width, opacity and, for text boxes, font and size; for an
	 * annotation with text (a note or a text box), its text. OK applies what was changed to the
	 * component's annotation (forAnnotation) or to the drawing tool's starting style.
	 */
	public Dialog initAnnotPropsDialog(AnnotComponentMovable comp, boolean forAnnotation) {
		// forAnnotation picks the mode: comp is either a component on an annotation, or the
		// drawing tool itself.
		Context context = getContext();
		Dialog dialog = new Dialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		Annotation2 annot = comp.getAnnot();
		// Outside annotation mode comp must be an AnnotDrawingTool, because the tool's starting
		// style is read and written through it.
		AnnotDrawingTool tool = forAnnotation ? null : (AnnotDrawingTool) comp;
		// text is true for a free text annotation or the free text tool. It adds the font and size
		// fields and sends the colour to the text.
		boolean text = forAnnotation ? annot instanceof FreeTextAnnotation : tool instanceof FreeTextDrawingTool;
		// Squares, circles and text boxes other than typewriter text can be filled. For a tool,
		// the tool itself says whether it supports a fill.
		boolean fill = forAnnotation ? annot instanceof SquareAnnotation || annot instanceof CircleAnnotation || (annot instanceof FreeTextAnnotation && !(annot instanceof TypeWriterAnnotation)) : tool.supportsFillColor();
		// 0 in either slot means no colour was picked, so an option whose value is 0 is never
		// applied.
		int[] color = { 0 }, fillColor = { 0 };
		boolean[] widthChanged = { false }, alphaChanged = { false };
		palette(layout, "Colour", color); //$NON-NLS-1$
		if (fill)
			palette(layout, "Fill", fillColor); //$NON-NLS-1$
		// Used when the width cannot be read; the error is shown and the dialog still opens.
		float width = 1;
		try {
			width = forAnnotation ? annot.getBorderWidth() : tool.getInitBorderWidth();
		} catch (Exception e) {
			StringUtils.showError(getActivity(), e);
		}
		// The bar runs from 0 to 20 and starts at the width rounded, so a width of 2.5 starts at
		// 3.
		SeekBar widthBar = seekBar(layout, "Border width", 20, Math.round(width), widthChanged); //$NON-NLS-1$
		// In annotation mode the bar starts at 255 rather than the annotation's own opacity. It
		// only takes effect once moved.
		SeekBar alphaBar = seekBar(layout, "Opacity", 255, forAnnotation ? 255 : tool.getInitAlpha(), alphaChanged); //$NON-NLS-1$
		EditText font = new EditText(context), size = new EditText(context), contents = new EditText(context);
		// Only existing text boxes and stateful annotations such as notes get a text field; tools
		// never do.
		boolean written = forAnnotation && (text || annot instanceof StatefulAnnotation);
		if (written) {
			contents.setHint("Text"); //$NON-NLS-1$
			// The field starts with the current text, so OK without edits writes the same text
			// back.
			contents.setText(annot.getContents());
			layout.addView(contents);
		}
		if (text) {
			font.setHint("Font"); //$NON-NLS-1$
			size.setHint("Size"); //$NON-NLS-1$
			// Allows decimals, so "14.5" becomes a size of 14.5.
			size.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			layout.addView(font);
			layout.addView(size);
		}
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			// Blank font and size mean "leave as is". A non-blank size is parsed with
			// Float.parseFloat.
			String fontName = font.getText().toString().trim(), fontSize = size.getText().toString().trim();
			if (forAnnotation) {
				// A text box takes the picked colour as its text colour. Other annotations take it
				// as their colour with the border flag set.
				if (color[0] != 0) {
					if (text)
						((FreeTextAnnotation) annot).setTextColor(color[0]);
					else {
						annot.setColor(color[0]);
						annot.setHasBorderColor(true);
					}
				}
				// Fill colour goes to the colour for a text box and to the interior colour for
				// other kinds.
				if (fillColor[0] != 0 && text) {
					// A text box is filled with its colour, the one setHasBorderColor flags.
					annot.setColor(fillColor[0]);
					annot.setHasBorderColor(true);
				} else if (fillColor[0] != 0) {
					annot.setInternalColor(fillColor[0]);
					annot.setHasInternalColor(true);
				}
				// Width and opacity are written only when their bars were moved, so opening the
				// dialog and pressing OK changes neither.
				if (widthChanged[0])
					annot.setBorderWidth(widthBar.getProgress());
				if (alphaChanged[0])
					annot.setAlpha(alphaBar.getProgress());
				if (text && !fontName.isEmpty())
					((FreeTextAnnotation) annot).setFont(fontName);
				// A size is parsed only when the field is not blank.
				if (text && !fontSize.isEmpty())
					((FreeTextAnnotation) annot).setFontSize(Float.parseFloat(fontSize));
				// Text is written whenever the field was shown, even when unchanged.
				if (written)
					annot.setContents(contents.getText().toString());
				// Typewriter boxes are resized after the text and font are set, so the box fits
				// the new text.
				if (annot instanceof TypeWriterAnnotation)
					((TypeWriterAnnotation) annot).resizeToText();
				// The component is laid out and redrawn for its new box. The pages are then
				// redrawn because the annotation's look is drawn on the page.
				comp.requestLayout();
				comp.postInvalidate();
				redrawScrollView();
			} else {
				// For a tool the colour is the border colour. The free text tool also takes it as
				// its starting text colour.
				if (color[0] != 0) {
					tool.setInitBorderColor(color[0]);
					tool.setInitHasBorderColor(true);
					if (text)
						((FreeTextDrawingTool) tool).setInitTextColor(color[0]);
				}
				// The fill choice is applied whenever one was picked. Whether the tool supports a
				// fill was already decided by whether the palette was shown.
				if (fillColor[0] != 0) {
					tool.setInitFillColor(fillColor[0]);
					tool.setInitHasFillColor(true);
				}
				// Same rule as in annotation mode: only bars that were moved change the tool.
				if (widthChanged[0])
					tool.setInitBorderWidth(widthBar.getProgress());
				if (alphaChanged[0])
					tool.setInitAlpha(alphaBar.getProgress());
				if (text && !fontName.isEmpty())
					((FreeTextDrawingTool) tool).setInitFont(fontName);
				if (text && !fontSize.isEmpty())
					((FreeTextDrawingTool) tool).setInitFontSize(Float.parseFloat(fontSize));
			}
			// OK always dismisses, including when nothing was picked or changed.
			dialog.dismiss();
		});
		layout.addView(ok);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * Asks for a file name, writes the document there, signs the field of that copy and shows
	 * the signed copy.
	 */
	public void signAndSaveAs(SignatureField field, SigningInformation info) {
		// The document is taken now; the dialog's lambda uses this object even if another document
		// is shown by then.
		PDFDocument doc = getDocument();
		EditText name = new EditText(getContext());
		// Only a document backed by an ObjectStore has a known source path to suggest a name from.
		// Otherwise the name box starts empty.
		String path = doc.getObjectStore() instanceof ObjectStore ? ((ObjectStore) doc.getObjectStore()).getSource().getPath() : null;
		// The suggestion drops a trailing .pdf in any letter case and adds -signed.pdf, so
		// "doc.PDF" becomes "doc-signed.pdf".
		if (path != null)
			name.setText(path.replaceFirst("(?i)\\.pdf$", "") + "-signed.pdf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Nothing is written until OK; cancel just closes the dialog.
		new AlertDialog.Builder(getContext()).setTitle(Localizer.getString("saveas")).setView(name) //$NON-NLS-1$
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					try {
						String target = name.getText().toString().trim();
						// The shown document is written to the target first, so the signature is
						// applied to the copy and not to the open document.
						doc.saveDocument(target);
						// The copy is opened again from the target, so its fields are its own
						// objects.
						PDFDocument copy = new PDFDocument(target, null);
						// The field is matched by name, since the given field object belongs to
						// the shown document. Every field with that name in the copy is signed.
						for (SignatureField signatureField : copy.getAcroForm().getSignatureFields())
							if (signatureField.getFieldName().equals(field.getFieldName()))
								copy.signDocument(signatureField, info, null);
						// The viewer then shows the file at the target path. Any failure in
						// saving, reopening, signing or loading is shown as one error.
						loadDocument(target);
					} catch (Exception e) {
						StringUtils.showError(getActivity(), e);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
