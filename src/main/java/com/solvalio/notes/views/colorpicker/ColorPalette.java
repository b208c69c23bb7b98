/*
 * Lays out a grid of ColorButtons in a TableLayout, filling it row by row from a colors array. The
 * default is 4 by 4, with 16 colors.
 */
package com.solvalio.notes.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.solvalio.viewer.utils.StringUtils;

/**
 * A simple control displaying a palette of colors in a grid, 4x4 by default.
 */
public class ColorPalette extends TableLayout {

	private final int columns;
	private final int rows;
	private final int[] colors;
	
	private ColorButton[] buttons;

	public ColorPalette(Context context) {
		super(context);
		columns = 4;
		rows = 4;
		colors = new int[] {
				Color.WHITE,
				0xffc0c0c0,
				0xff808080,
				Color.BLACK,
				
				Color.RED,
				0xff800000,
				Color.YELLOW,
				0xff808000,
				
				Color.GREEN,
				0xff008000,
				Color.CYAN,
				0xff008080,
				
				Color.BLUE,
				0xff000080,
				Color.MAGENTA,
				0xff800080};
		buttons = new ColorButton[columns * rows];
		initLayout(context);
	}

	/**
	 * The colors array needs at least columns times rows entries; otherwise initLayout fails with
	 * an ArrayIndexOutOfBoundsException.
	 */
	public ColorPalette(Context context, int columns, int rows, int[] colors) {
		super(context);
		this.columns = columns;
		this.rows = rows;
		this.colors = colors;
		buttons = new ColorButton[this.columns * this.rows];
		initLayout(context);
	}

	private void initLayout(Context context) {
		int padding = StringUtils.dpToPx(5, context);
		setPadding(padding, padding, padding, padding);

		for (int r = 0; r < rows; ++r) {
			TableRow trow = new TableRow(context);
			
			for (int c = 0; c < columns; ++c) {
				// This is the row-major index. For example, with 4 columns, row 2 and column 1
				// give 9, which is 0xff008000 in the default set.
				int index = (r * columns) + c;
				buttons[index] = initColorButton(context, colors[index]);
				buttons[index].setGravity(Gravity.CENTER);
				trow.addView(buttons[index]);
			}
			
			addView(trow);
		}
	}

	/**
	 * The index counts row by row from 0 up to getButtonCount() - 1.
	 */
	public ColorButton getButton(int index) {
		return buttons[index];
	}

	public int getButtonCount() {
		return buttons.length;
	}
	
	/**
	 * This method is called from the constructor through initLayout, so an override runs before
	 * the subclass constructor body.
	 */
	protected ColorButton initColorButton(Context context, int color) {
		return new ColorButton(context, color);
	}
}
