/*
 * Tool button whose note icon bitmap is produced on demand by the shared helper, keyed by "note"
 * and the requested dimension.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.buttons.ToolButton;

public class NoteIcon extends ToolButton {

	public NoteIcon(Context context) {
		super(context);
	}

	public NoteIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		return StringUtils.getIconBitmap("note", dimension, getContext(), NoteIcon.class);
	}
	
	@Override
	protected int[] getIconSizes() {
		// Supported sizes come from the inherited iconSizesExp array, as with the other tool icons
		// here.
		return iconSizesExp;
	}
}
