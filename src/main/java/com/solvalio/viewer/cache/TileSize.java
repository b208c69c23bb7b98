/*
 * Holds the tile size as two public static fields shared by all users.
 */
package com.solvalio.viewer.cache;

/**
 * The size in pixels of the tiles a page view is drawn in.
 */
public class TileSize {
	/**
	 * Writable, so any code may change the size for every user.
	 */
	public static int width = 256;
	public static int height = 256;
}
