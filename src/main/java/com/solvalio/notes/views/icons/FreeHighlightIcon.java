/*
 * Tool button for the free highlight tool; its bitmap comes from a shared helper by the key
 * "freehighlight" at whatever dimension is requested.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class FreeHighlightIcon extends ToolButton {

	public FreeHighlightIcon(Context context) {
		super(context);
	}

	public FreeHighlightIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		// The helper is called afresh on each request; this class keeps no bitmap of its own.
		return StringUtils.getIconBitmap("freehighlight", dimension, getContext(), FreeHighlightIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		return iconSizesExp;
	}
}
