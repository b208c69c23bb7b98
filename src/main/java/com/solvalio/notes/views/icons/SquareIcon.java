/*
 * Tool button for square shapes, drawing an icon the shared helper builds from the key "square" at
 * the requested dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class SquareIcon extends ToolButton {

	public SquareIcon(Context context) {
		super(context);
	}

	public SquareIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		// No caching here: a new helper call is made every time a bitmap is asked for.
		return StringUtils.getIconBitmap("square", dimension, getContext(), SquareIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		return iconSizesExp;
	}
}
