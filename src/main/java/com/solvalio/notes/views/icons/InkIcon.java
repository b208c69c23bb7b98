/*
 * Tool button showing the ink icon, looked up by the key "ink" through a shared helper for each
 * requested dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class InkIcon extends ToolButton {

	public InkIcon(Context context) {
		super(context);
	}

	public InkIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("ink", dimension, getContext(), InkIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Uses the inherited iconSizesExp set of sizes rather than its own.
		return iconSizesExp;
	}
}
