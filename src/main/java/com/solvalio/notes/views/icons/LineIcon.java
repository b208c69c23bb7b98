/*
 * Tool button for drawing lines; its bitmap is produced by the shared icon helper from the key
 * "line" and the requested size.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class LineIcon extends ToolButton {

	public LineIcon(Context context) {
		super(context);
	}

	public LineIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		// Passes its own context and class along with the key; no bitmap is stored here.
		return StringUtils.getIconBitmap("line", dimension, getContext(), LineIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		return iconSizesExp;
	}
}
