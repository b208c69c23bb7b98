/*
 * Shows a color swatch as a button. Its background is a white-to-gray gradient tinted by
 * multiplying with the chosen color, or, for "no color", a cached picture of the same gradient
 * crossed by a red X. The noColorSelected flag tracks which background is showing, so setColor can
 * switch back from the X. Its size is set in dp through TableRow layout params, for use in rows of
 * the color palette.
 */
package com.solvalio.notes.views.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TableRow;

import com.solvalio.viewer.utils.StringUtils;

/**
 * A simple color selector button
 */
public class ColorButton extends Button {

	/**
	 * This field holds the last value given to setColor. setNoColor does not clear it, so getColor
	 * still returns the earlier color.
	 */
	private int color;
	PaintDrawable mDrawable = null;
	PictureDrawable mNoColorDrawable = null;
	private boolean noColorSelected = false;

	public ColorButton(Context context, int color) {
		// The call chains to this(context) so mDrawable exists before setColor uses it.
		this(context);
		this.setColor(color);
	}

	public ColorButton(Context context) {
		super(context);
		initLayout(context);
	}

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	private void initLayout(Context context) {
		int width = StringUtils.dpToPx(StringUtils.swatchWidth, getContext());
		int height = StringUtils.dpToPx(StringUtils.swatchHeight, getContext());

		// The layout params are TableRow's, because the buttons are added to TableRow rows.
		TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
		int margin = StringUtils.dpToPx(3, context);
		params.setMargins(margin, margin, margin, margin);
		setLayoutParams(params);

		mDrawable = new PaintDrawable();

		mDrawable.getPaint().setColor(Color.WHITE);
		mDrawable.setCornerRadius(1);
		mDrawable.setBounds(0, 0, width, height);

		// The gradient runs top to bottom down the middle column: white at the top, gray at the
		// bottom.
		mDrawable.getPaint().setShader(new LinearGradient(width / 2, 0, width / 2, height, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));

		setBackgroundDrawable(mDrawable);
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setColor(int color) {
		// If the X is showing, the gradient background comes back before the tint is applied.
		if (noColorSelected) {
			noColorSelected = false;
			setBackgroundDrawable(mDrawable);
		}

		this.color = color;
		// With MULTIPLY, the white top shows the color unchanged and the gray bottom shows a
		// darker shade. For example, red fades toward dark red.
		mDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		// The background is asked to redraw itself so the new filter is shown.
		getBackground().invalidateSelf();

		invalidate();
	}

	public void setNoColor() {

		// The X picture is recorded only the first time and reused after that.
		if (mNoColorDrawable == null) {
			Picture picture = new Picture();
			int width = StringUtils.dpToPx(StringUtils.swatchWidth, getContext());
			int height = StringUtils.dpToPx(StringUtils.swatchHeight, getContext());

			Canvas canvas = picture.beginRecording(width, height);

			PaintDrawable drawable = new PaintDrawable();

			drawable.getPaint().setColor(Color.WHITE);
			drawable.setCornerRadius(1);
			drawable.setBounds(0, 0, width, height);

			drawable.getPaint().setShader(new LinearGradient(width / 2, 0, width / 2, height, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));

			drawable.draw(canvas);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(StringUtils.dpToPx(3, getContext()));
			int padding = StringUtils.dpToPx(2, getContext());

			paint.setColor(Color.RED);
			// The two diagonals, inset by the padding, form the red X.
			canvas.drawLine(padding, padding, width - padding, height - padding, paint);
			canvas.drawLine(width - padding, padding, padding, height - padding, paint);

			picture.endRecording();

			mNoColorDrawable = new PictureDrawable(picture);
		}

		// The color field is left as it was.
		noColorSelected = true;
		setBackgroundDrawable(mNoColorDrawable);
	}

}
