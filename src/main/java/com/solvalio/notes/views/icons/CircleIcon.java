/*
 * Tool button whose circle icon is fetched by the key "circle" from the shared helper at the
 * dimension asked for.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class CircleIcon extends ToolButton {

	public CircleIcon(Context context) {
		super(context);
	}

	public CircleIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("circle", dimension, getContext(), CircleIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Returns the inherited iconSizesExp array rather than a size list of its own.
		return iconSizesExp;
	}
}
