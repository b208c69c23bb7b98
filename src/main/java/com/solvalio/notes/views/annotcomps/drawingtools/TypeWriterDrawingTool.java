/*
 * Places typewriter text annotations: the view draws an I-beam cursor, initAnnot puts an
 * annotation under the first touch, and dragged moves it with the finger. finishDrawing then
 * resizes the annotation to its text, selects it and opens its properties dialog. Text color, font
 * size, font and alpha start from TypewriterAnnotSettings and, like the square tool, are written
 * back only when IS_SAVEAS_DEFAULT is set. The border and fill setters do nothing, and the
 * border-color setter stands in for text color. initAnnot has to run before dragged, because
 * dragged uses m_Annot.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.TypeWriterAnnotation;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.settings.TypewriterAnnotSettings;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;

public class TypeWriterDrawingTool extends ShapeDrawingTool {
	/**
	 * This field holds the value passed to setInitBorderColor, since this tool uses the
	 * border-color slot for text color.
	 */
	private int textColor;
	private float fontSize;
	private String font;
	/**
	 * The cursor path is built lazily once and then reused, so it keeps the zoom scale that was
	 * current when it was first built.
	 */
	private Path cursorPath;
	private Paint cursorPaint; 

	public TypeWriterDrawingTool(Context context) {
		super(context);
		textColor = TypewriterAnnotSettings.TEXT_COLOR;
		fontSize = TypewriterAnnotSettings.FONT_SIZE;
		font = TypewriterAnnotSettings.FONT;
		initAlpha = TypewriterAnnotSettings.ALPHA;
	}

	/**
	 * These setters are no-ops, so calls for border or fill from shared dialogs leave the tool
	 * unchanged.
	 */
	@Override
	public void setInitBorderWidth(float w) {
		// do not have a border property
	}

	@Override
	public void setInitFillColor(int color) {
		// do not have a fill color property
	}

	@Override
	public void setInitHasBorderColor(boolean has) {
		// do not have a has border color property
	}

	@Override
	public void setInitHasFillColor(boolean has) {
		// do not have a has fill color property
	}
	
	@Override
	public void setInitAlpha(int alpha) {
		this.initAlpha = alpha;
		if(TypewriterAnnotSettings.IS_SAVEAS_DEFAULT){
			TypewriterAnnotSettings.ALPHA = alpha;
		}
	}

	@Override
	public void setInitBorderColor(int textColor) {
		this.textColor = textColor;
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			TypewriterAnnotSettings.TEXT_COLOR = textColor;
		}
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			TypewriterAnnotSettings.FONT_SIZE = fontSize;
		}
	}

	public void setFont(String font) {
		this.font = font;
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			TypewriterAnnotSettings.FONT = font;
		}
	}

	@Override
	public boolean supportsFillColor() {
		return false;
	}

	@Override
	public void dragged(MotionEvent event) {
		// The touch point is converted to page coordinates before the annotation is moved.
		PointF pointEnd = convScreenToPdf(event.getX(), event.getY());
		float x = pointEnd.x;
		float y = pointEnd.y;
		
		RectF bounds = new RectF();
		// The annotation keeps the cursor's width and height and follows the drag point; both are
		// converted to page coordinates first.
		getCursorPath().computeBounds(bounds, false);
		// Dividing by the scale turns screen pixels into page units. For example, at scale 2 the
		// cursor path is 9.6 by 24 pixels, which gives 4.8 by 12 page units.
		m_Annot.setBounds(x, y, bounds.width() / getViewer().getCurrentScale(), bounds.height() / getViewer().getCurrentScale());
		
		this.requestLayout();
		this.postInvalidate();
	}

	@Override
	protected void finishDrawing() {
		// The base class finishes first, and then the annotation is shrunk or grown to fit its
		// text. The cast holds because initAnnotProps always assigns a TypeWriterAnnotation.
		super.finishDrawing();

		TypeWriterAnnotation textBox = (TypeWriterAnnotation) m_Annot;
		textBox.resizeToText();

		// The selected component is cast to AnnotComponentMovable and handed straight to the
		// properties dialog, so the user can type or style the new text at once.
		AnnotComponentMovable component = (AnnotComponentMovable) getViewer().selectAnnotation(textBox, m_PageView.getPage().getPageIndex());
		NotesViewer viewer = ((NotesViewer) getViewer());
		viewer.initAnnotPropsDialog(component, true).show();

	}

	@Override
	public Annotation getPreviewAnnot() {
		// The preview uses the sample text "ABC", and its box is four times the font size on each
		// side, so a size of 12 gives a 48 by 48 box.
		TypeWriterAnnotation textBox = new TypeWriterAnnotation("ABC");
		textBox.setFontSize(fontSize);
		textBox.setFont(font);
		textBox.setTextColor(textColor);
		textBox.setAlpha(initAlpha);
		textBox.setBounds(0, 0, 4 * fontSize, 4 * fontSize);
		return textBox;
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		initAnnotProps();

		float x = point.x;
		// For example, at scale 1 the cursor is 12 pixels tall, so a touch at y 100 puts the top
		// at 94.
		float y = point.y - getCursorSize() / 2f; // center the cursor vertically on the touch point
		// Clamping keeps the top-left corner from going negative when the touch is near the top or
		// left edge.
		x = Math.max(0, x);
		y = Math.max(0, y);

		RectF bounds = new RectF();
		getCursorPath().computeBounds(bounds, false);
		// The rectangle is built in screen pixels from the cursor's bounds and only then converted
		// to page coordinates.
		RectF rect = convScreenToPdf(new RectF(x, y, x + bounds.width(), y + bounds.height()));
		m_Annot.setRectangle(rect);
		// The start point is kept in screen coordinates after clamping, not in page units.
		m_StartX = x;
		m_StartY = y;

		return m_Annot;
	}

	@Override
	protected void initAnnotProps() {
		// The rotation is copied from the page so the text matches the page orientation. Border
		// width 0 with no border color means the text box has no visible frame.
		m_Annot = new TypeWriterAnnotation("");
		((TypeWriterAnnotation) m_Annot).setRotation(m_PageView.getPage().getPageRotation());
		((TypeWriterAnnotation) m_Annot).setBorderWidth(0f);
		((TypeWriterAnnotation) m_Annot).setHasBorderColor(false);
		((TypeWriterAnnotation) m_Annot).setTextColor(textColor);
		((TypeWriterAnnotation) m_Annot).setFontSize(fontSize);
		((TypeWriterAnnotation) m_Annot).setFont(font);
		((TypeWriterAnnotation) m_Annot).setAlpha(initAlpha);
	}

	@Override
	protected boolean checkSticky() {
		if (TypewriterAnnotSettings.IS_TOOL_STICKY) {
			NotesViewer viewer = (NotesViewer) getViewer();
			// The new tool reads TypewriterAnnotSettings, so a font or color changed without
			// IS_SAVEAS_DEFAULT is not kept.
			viewer.startDrawingTool(new TypeWriterDrawingTool(getContext()));
			return true;
		}
		return false;
	}
	
	private Paint getCursorPaint(){
		// The paint is built once: a black stroke with the default width, which draws a hairline.
		if(cursorPaint == null){
			cursorPaint = new Paint();
			cursorPaint.setStyle(Paint.Style.STROKE);
			cursorPaint.setColor(Color.BLACK);
		}
		return cursorPaint;
	}
	
	private float getCursorSize(){
		// The cursor is 12 page units tall, turned into screen pixels. For example, this gives 24
		// pixels at scale 2.
		return 12 * getViewer().getCurrentScale();
	}
	
	/**
	 * Builds the I-beam shaped text cursor, scaled to the current zoom.
	 */
	private Path getCursorPath(){
		if (cursorPath == null) {
			cursorPath = new Path();

			// The crossbar width is the cursor height divided by 2.5, for example 12 / 2.5 = 4.8
			// pixels at scale 1.
			float wedgeSize = getCursorSize()/2.5f;

			// A new Path starts at the origin. This draws the top bar, then a stem from the bar's
			// middle down to the cursor's height, then the bottom bar.
			cursorPath.lineTo(wedgeSize, 0);
			cursorPath.moveTo(wedgeSize / 2, 0);
			cursorPath.lineTo(wedgeSize / 2, getCursorSize());
			
			cursorPath.moveTo(0, getCursorSize());
			cursorPath.lineTo(wedgeSize, getCursorSize());
		}
		
		return cursorPath;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Only the cursor is drawn here; the annotation itself is not painted by this view.
		canvas.drawPath(getCursorPath(), getCursorPaint());
	}
}
