/*
 * Tool button for the text tool; its bitmap is looked up by the key "text" and the requested
 * dimension via the shared helper.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class TextIcon extends ToolButton {

	public TextIcon(Context context) {
		super(context);
	}

	public TextIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("text", dimension, getContext(), TextIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Uses the inherited iconSizesExp array as its size list.
		return iconSizesExp;
	}
}
