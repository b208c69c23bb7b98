/*
 * Mutable static defaults for the note tool, shared by all its users. A single colour and an
 * opacity.
 */
package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The style the tool for a note starts with, and whether the tool stays active after drawing and
 * its style changes are kept for later tools.
 */
public class NoteAnnotSettings {
	public static boolean IS_TOOL_STICKY = false;
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int ALPHA = 255;
	/**
	 * One colour for the whole note, with no separate border.
	 */
	public static int COLOR = Color.YELLOW;
}
