/*
 * Mutable static defaults for the free text tool: box style plus the font, size and colour of its
 * text. Changes made anywhere are shared by all later readers.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The style the tool for a free text box starts with, and whether the tool stays active after drawing and
 * its style changes are kept for later tools.
 */
public class FreeTextAnnotSettings {
	public static boolean IS_TOOL_STICKY = false;
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int ALPHA = 255;
	public static float BORDER_WIDTH = 1f;
	public static int BORDER_COLOR = Color.BLACK;
	/**
	 * The box starts filled white, since HAS_FILL_COLOR starts true.
	 */
	public static int FILL_COLOR = Color.WHITE;
	public static boolean HAS_FILL_COLOR = true;
	public static float FONT_SIZE = 12f;
	/**
	 * Font and size are separate from the box's border and fill values below and above.
	 */
	public static String FONT = "Helvetica"; //$NON-NLS-1$
	public static int TEXT_COLOR = Color.BLACK;
}
