/*
 * An ImageButton that keeps itself square at a pixel size and shows a bitmap picked from a list of
 * icon sizes. setButtonSize chooses the icon size, asks getCustomDrawable for that bitmap and
 * updates the layout params. onAttachedToWindow runs it with the stored size when no caller has,
 * so an attached button always gets sized. Subclasses supply real bitmaps and size lists by
 * overriding the two protected methods.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A button that shows an icon bitmap of the size nearest below its own, from the sizes it has.
 */
public class IconButton extends ImageButton {
	/**
	 * Holds the last requested size, which is 50 until setButtonSize is called; it is used at
	 * attach time while loaded is still false.
	 */
	private int size = 50;
	private boolean loaded;

	public IconButton(Context context) {
		super(context);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The sizes the icon's images come in, smallest first.
	 */
	protected int[] getIconSizes() {
		return new int[] { 24, 30, 40, 50, 60, 70, 80 };
	}

	/**
	 * The icon of the dimension, or null.
	 */
	protected Bitmap getCustomDrawable(int dimension) {
		// Returning null leaves the button without an image until a subclass overrides this.
		return null;
	}

	/**
	 * Makes the button size pixels square, with the icon of the largest size that fits.
	 */
	public void setButtonSize(int size) {
		this.size = size;
		int[] sizes = getIconSizes();
		// Starts at the smallest size and keeps the last one not above size, so the list must be
		// ascending. With the default list, 45 gives 40, anything from 80 up gives 80, and 20,
		// which nothing fits, falls back to 24.
		int dimension = sizes[0];
		for (int s : sizes)
			if (s <= size)
				dimension = s;
		setImageBitmap(getCustomDrawable(dimension));
		setScaleType(ScaleType.FIT_CENTER);
		ViewGroup.LayoutParams params = getLayoutParams();
		// Before the button has a parent there are no params, so new ones are made. Otherwise the
		// existing ones are changed in place, which keeps their parent-specific type, and
		// requestLayout makes the change take effect.
		if (params == null)
			setLayoutParams(new ViewGroup.LayoutParams(size, size));
		else {
			params.width = size;
			params.height = size;
			requestLayout();
		}
		// Set last, so a later attach does not reset a size the caller chose.
		loaded = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!loaded)
			setButtonSize(size);
	}
}
