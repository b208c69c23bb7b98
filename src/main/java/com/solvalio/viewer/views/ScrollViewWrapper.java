/*
 * A FrameLayout that lays out its children as usual, then moves each AnnotComponent that has a
 * page view onto its page, keeping its measured size.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The scrolled content of the viewer: the page pane at its top left, and the annotation
 * components laid over their pages.
 */
public class ScrollViewWrapper extends FrameLayout {
	public ScrollViewWrapper(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AnnotComponent && ((AnnotComponent) child).getPageView() != null) {
				AnnotComponent component = (AnnotComponent) child;
				RectF location = component.getScreenLocation();
				View page = component.getPageView();
				// The component's location is relative to its page view; with location (10, 20),
				// page top 500 and parent at (0, 8), the component is placed at (10, 528).
				int x = (int) location.left + ((View) page.getParent()).getLeft(), y = (int) location.top + page.getTop() + ((View) page.getParent()).getTop();
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}
}
