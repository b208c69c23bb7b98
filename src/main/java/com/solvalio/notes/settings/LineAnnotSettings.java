/*
 * Mutable static defaults for the line tool: stroke, optional fill and the two line-ending styles.
 * All values are public and shared.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The style the tool for a line starts with, and whether the tool stays active after drawing and
 * its style changes are kept for later tools.
 */
public class LineAnnotSettings {
	public static boolean IS_TOOL_STICKY = false;
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int ALPHA = 255;
	public static float BORDER_WIDTH = 2.0f;
	public static int BORDER_COLOR = Color.RED;
	public static boolean HAS_BORDER_COLOR = true;
	/**
	 * The fill colour starts unused, since HAS_FILL_COLOR is false. It only matters for filled
	 * endings.
	 */
	public static int FILL_COLOR = Color.RED;
	public static boolean HAS_FILL_COLOR = false;
	/**
	 * The line endings (PDF names such as None, OpenArrow or ClosedArrow).
	 */
	public static String LINEENDING_START = "None"; //$NON-NLS-1$
	/**
	 * By default the start is plain and the end carries an open arrow.
	 */
	public static String LINEENDING_END = "OpenArrow"; //$NON-NLS-1$
}
