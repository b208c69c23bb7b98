/*
 * An IconButton for an annotation tool, with IconButton's sizing and icon lookup plus a field
 * listing one icon size, 50.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The button of an annotation tool.
 */
public class ToolButton extends IconButton {
	/**
	 * The sizes the tool icons' images come in.
	 */
	protected int[] iconSizesExp = { 50 };

	public ToolButton(Context context) {
		super(context);
	}

	public ToolButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
