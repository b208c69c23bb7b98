/*
 * Tool button for the signature tool; each request for its bitmap goes to the shared helper with
 * the key "signature" and the dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class SignatureIcon extends ToolButton {

	public SignatureIcon(Context context) {
		super(context);
	}

	public SignatureIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("signature", dimension, getContext(), SignatureIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Returns the inherited iconSizesExp array itself rather than building a list of its own.
		return iconSizesExp;
	}
}
