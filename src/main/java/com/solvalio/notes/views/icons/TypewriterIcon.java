/*
 * Tool button for the typewriter tool, whose icon bitmap the shared helper makes from the key
 * "typewriter" and the requested dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class TypewriterIcon extends ToolButton {
	public TypewriterIcon(Context context) {
		super(context);
	}

	public TypewriterIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("typewriter", dimension, getContext(), TypewriterIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Takes its list of sizes from the inherited iconSizesExp array.
		return iconSizesExp;
	}
}
