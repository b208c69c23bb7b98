/*
 * Tool button for highlighting text, whose icon is fetched from the shared helper by the key
 * "texthighlight" at the size asked for.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class TextHighlightIcon extends ToolButton {
	public TextHighlightIcon(Context context) {
		super(context);
	}

	public TextHighlightIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		// Context and this class go along with the key on every call; the result is returned
		// directly.
		return StringUtils.getIconBitmap("texthighlight", dimension, getContext(), TextHighlightIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		return iconSizesExp;
	}
}
