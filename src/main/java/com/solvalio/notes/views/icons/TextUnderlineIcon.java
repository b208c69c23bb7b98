/*
 * Tool button for underlining text; the shared helper supplies its bitmap from the key
 * "textunderline" and the requested dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class TextUnderlineIcon extends ToolButton {
	public TextUnderlineIcon(Context context) {
		super(context);
	}

	public TextUnderlineIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		// The helper's result is returned unchanged; nothing is kept in this class.
		return StringUtils.getIconBitmap("textunderline", dimension, getContext(), TextUnderlineIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		return iconSizesExp;
	}
}
