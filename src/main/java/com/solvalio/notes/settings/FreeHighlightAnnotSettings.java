/*
 * Mutable static defaults for the free highlight tool, shared by all its users. They are read and
 * written directly, with no accessors.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The style the tool for a free highlight starts with, and whether the tool stays active after drawing and
 * its style changes are kept for later tools.
 */
public class FreeHighlightAnnotSettings {
	public static boolean IS_TOOL_STICKY = false;
	public static boolean IS_SAVEAS_DEFAULT = true;
	/**
	 * 128 of 255 makes the stroke about half transparent.
	 */
	public static int ALPHA = 128;
	/**
	 * A wide stroke of 12 paired with the half opacity.
	 */
	public static float BORDER_WIDTH = 12f;
	public static int BORDER_COLOR = Color.YELLOW;
	public static boolean HAS_BORDER_COLOR = true;
}
