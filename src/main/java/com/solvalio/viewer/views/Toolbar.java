/*
 * A horizontal row of five short text buttons around a page-number label, laid out in the order
 * the constructor adds them and exposed as public fields for callers to wire up. setButtonSize
 * then walks the children: IconButtons size themselves, plain Buttons get a fixed height, and the
 * label is left as it is.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.views.buttons.IconButton;

/**
 * The viewer's toolbar: previous, page number, next, zoom out, zoom in and search.
 */
public class Toolbar extends LinearLayout {
	public final Button prev, next, zoomOut, zoomIn, search;
	public final TextView pageNumber;

	public Toolbar(Context context) {
		super(context);
		prev = button("<");
		pageNumber = new TextView(context);
		pageNumber.setPadding(8, 0, 8, 0);
		addView(pageNumber);
		next = button(">");
		zoomOut = button("-");
		zoomIn = button("+");
		search = button("Find");
	}

	/**
	 * Both minimum widths are zeroed, TextView's and View's, so one-character labels are not
	 * widened to a default button minimum. Each button is added to this layout as it is made, so
	 * the call order in the constructor is the on-screen order.
	 */
	private Button button(String word) {
		Button button = new Button(getContext());
		button.setText(word);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		addView(button);
		return button;
	}

	/**
	 * Sets the width and height of each button to the size in pixels.
	 */
	public void setButtonSize(int size) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof IconButton)
				((IconButton) child).setButtonSize(size);
			else if (child instanceof Button) {
				// This raises the minimum from the zero set in button() to size. The WRAP_CONTENT
				// width still lets a longer label such as Find grow wider, while the height is
				// fixed at size.
				child.setMinimumWidth(size);
				child.setMinimumHeight(size);
				child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
			}
		}
	}
}
