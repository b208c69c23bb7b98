/*
 * Tool button for crossing out text; the key "textcrossout" plus the requested dimension selects
 * its bitmap through the shared helper.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class TextCrossOutIcon extends ToolButton {
	public TextCrossOutIcon(Context context) {
		super(context);
	}

	public TextCrossOutIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("textcrossout", dimension, getContext(), TextCrossOutIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Sizes offered are the inherited iconSizesExp array, shared with the other tool icons
		// here.
		return iconSizesExp;
	}
}
