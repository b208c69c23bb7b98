/*
 * Mutable static defaults for the typewriter tool: text only, with no border or fill fields.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The style the tool for typewriter text starts with, and whether the tool stays active after drawing and
 * its style changes are kept for later tools.
 */
public class TypewriterAnnotSettings {
	public static boolean IS_TOOL_STICKY = false;
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int ALPHA = 255;
	public static float FONT_SIZE = 12f;
	/**
	 * A monospaced font by default, unlike the free text tool.
	 */
	public static String FONT = "Courier"; //$NON-NLS-1$
	public static int TEXT_COLOR = Color.BLACK;
}
