/*
 * Builds and runs a viewer's whole screen: toolbar, search bar and a page pane inside a vertical
 * scroll view, a horizontal scroll view and a wrapper. The wrapper also holds overlays such as
 * selected annotation components. Documents arrive through load or setDocument; buildPages then
 * makes one page view per page and updates the shared scale and current page. scrolled, goToPage
 * and find move between pages. Every touch passes through touch and the gesture detector before
 * the scroll views. A press on a selected component drags it, and taps select annotations.
 * Document change events rebuild or redraw the pages.
 */
package com.solvalio.viewer.handler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvalio.android.i18n.Localizer;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.b.CircleAnnotation;
import com.solvalio.android.pdf.annotations.b.FreeTextAnnotation;
import com.solvalio.android.pdf.annotations.b.SquareAnnotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.StatefulAnnotation;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.QPDFViewerView.ToolbarLocation;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.utils.TileFactory;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.link.RectComponent;
import com.solvalio.viewer.views.annotcomps.link.LinkComponent;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * Does the work of a QPDFViewerView: builds its toolbar, search toolbar and scrolling page pane,
 * shows the document's pages at a scale, and handles touches, search, zoom and the selection of
 * annotations. It is also the viewer's toolbar manager, annotation selector and page-view
 * provider.
 */
public class QPDFHandler implements DocumentChangeListener {
	/**
	 * Each zoom step multiplies or divides the scale by this, so two steps in from 1 give 1.5625.
	 */
	private static final float ZOOM_STEP = 1.25f;
	/**
	 * The pixel margin above each page view in the pane.
	 */
	private static final int GAP = 8;

	private final QPDFViewerView viewer;
	/**
	 * Only when true does a tap on an annotation select it.
	 */
	private final boolean annotating;
	private final Toolbar toolbar;
	private final FrameLayout toolbarRow, toolbarColumn;
	private final LinearLayout searchToolbar;
	private final EditText searchText;
	private final ScrollView scrollView;
	private final HorizontalScrollView horizontalScroll;
	/**
	 * Holds the page pane and any overlays such as selected components, so they scroll together.
	 */
	private final ScrollViewWrapper wrapper;
	private final LinearLayout pagePane;
	/**
	 * Tiles are dropped whenever pages are rebuilt, rescaled or redrawn.
	 */
	private final TileFactory tileFactory = new TileFactory();
	private final GestureDetector gestures;
	/**
	 * One view per document page in page order, so an index here is a page index.
	 */
	private final Vector<PDFPageView> pageViews = new Vector<PDFPageView>();
	/**
	 * At most one component in practice, since select clears the selection first.
	 */
	private final Vector<AnnotComponent> selected = new Vector<AnnotComponent>();
	/**
	 * Held in a list only; nothing shown calls them.
	 */
	private final Vector<DocumentListener> documentListeners = new Vector<DocumentListener>();
	/**
	 * Moved to each new document by setDocument, so they follow whichever document is shown.
	 */
	private final Vector<DocumentChangeListener> changeListeners = new Vector<DocumentChangeListener>();

	private PDFDocument document;
	/**
	 * The file a document was loaded from. It is null for streams, which open cannot reload.
	 */
	private String path;
	/**
	 * The one scale for every page, in pixels per page display unit.
	 */
	private float scale = 1;
	/**
	 * While true, the scale follows the view's width on layout and configuration changes. An
	 * explicit setScale clears it.
	 */
	private boolean fitWidth;
	private int currentPage;
	/**
	 * Set around the scroll in goToPage so scrolled does not reset the current page.
	 */
	private boolean ignoreScroll;
	private ToolbarLocation toolbarLocation = ToolbarLocation.TOP;
	/**
	 * Picks between loading on the calling thread and loading on a worker thread behind a progress
	 * dialog.
	 */
	private boolean showProgressDialog;
	/**
	 * When false, touch is skipped and events go straight to the scroll views.
	 */
	private boolean touchListenerActive = true;
	/**
	 * The selected component that took the current press. It is null when the gesture belongs to
	 * scrolling.
	 */
	private AnnotComponent touched;
	/**
	 * The last searched text; a different text restarts the search from the current page.
	 */
	private String searched;
	/**
	 * Page and index of the last match, the point the next search moves on from.
	 */
	private int foundPage, foundIndex;

	/**
	 * Builds the viewer's layout; with annotating, a tap on an annotation selects it.
	 */
	public QPDFHandler(QPDFViewerView viewer, boolean annotating) {
		// The order matters: the views are built first, then added to the viewer, then placed by
		// applyLayout.
		this.viewer = viewer;
		this.annotating = annotating;
		toolbar = new Toolbar(viewer.getContext());
		// The toolbar scrolls along its length inside a row or a column, as its side asks.
		toolbarRow = new HorizontalScrollView(viewer.getContext());
		toolbarRow.setId(View.generateViewId());
		toolbarColumn = new ScrollView(viewer.getContext());
		toolbarColumn.setId(View.generateViewId());
		// Toolbar buttons drive the same methods that other code can call.
		toolbar.prev.setOnClickListener(v -> prevPage());
		toolbar.next.setOnClickListener(v -> nextPage());
		toolbar.pageNumber.setOnClickListener(v -> inputPage());
		toolbar.zoomIn.setOnClickListener(v -> zoomIn(null));
		toolbar.zoomOut.setOnClickListener(v -> zoomOut(null));
		toolbar.search.setOnClickListener(v -> showHideSearch());

		// The search bar starts hidden; its buttons search forward and back.
		searchToolbar = new LinearLayout(viewer.getContext());
		searchToolbar.setId(View.generateViewId());
		searchText = new EditText(viewer.getContext());
		searchText.setSingleLine();
		// A weight of 1 with width 0 lets the text field take the room the two buttons leave.
		searchToolbar.addView(searchText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button previous = new Button(viewer.getContext()), next = new Button(viewer.getContext());
		previous.setText("<"); //$NON-NLS-1$
		next.setText(">"); //$NON-NLS-1$
		previous.setOnClickListener(v -> find(false));
		next.setOnClickListener(v -> find(true));
		searchToolbar.addView(previous);
		searchToolbar.addView(next);
		searchToolbar.setVisibility(View.GONE);

		// Pages stack vertically and are centred across the width.
		pagePane = new LinearLayout(viewer.getContext());
		pagePane.setOrientation(LinearLayout.VERTICAL);
		pagePane.setGravity(Gravity.CENTER_HORIZONTAL);
		// The viewer supplies the wrapper, so a subclass can choose its type.
		wrapper = viewer.initScrollViewWrapper();
		wrapper.addView(pagePane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		horizontalScroll = new HorizontalScrollView(viewer.getContext());
		// Both scroll views fill their viewport, so a page narrower or shorter than the view still
		// fills the area and receives touches.
		horizontalScroll.setFillViewport(true);
		horizontalScroll.addView(wrapper);
		// Overrides dispatch so touch sees each event first and can claim it. When touch takes it,
		// the scroll views do not scroll.
		scrollView = new ScrollView(viewer.getContext()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// Every touch reaches the handler first, before the scroll views take it.
				return (touchListenerActive && touch(event)) || super.dispatchTouchEvent(event);
			}
		};
		scrollView.setFillViewport(true);
		scrollView.addView(horizontalScroll);
		// Every scroll updates the current page.
		scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolled());
		scrollView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			// Refits only when the width changes and fitWidth is on, posted so it runs after this
			// layout pass.
			if (fitWidth && r - l != or - ol)
				v.post(this::fitToWidth);
		});

		// Fed every event from touch, so taps and flings are detected even when a component takes
		// the press.
		gestures = new GestureDetector(viewer.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tapped(e, false);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				tapped(e, true);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts as a swipe only when it is mostly horizontal, more than twice as
				// fast across as down. For example velocityX -3000 with velocityY 1000 is a
				// right-to-left swipe.
				if (e1 != null && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
					if (velocityX < 0)
						QPDFHandler.this.viewer.onRightToLeftSwipe();
					else
						QPDFHandler.this.viewer.onLeftToRightSwipe();
				}
				// Returning false leaves the fling to the scroll views as well.
				return false;
			}
		});

		// Both toolbar holders are added; applyLayout shows one and hides the other.
		viewer.addView(toolbarRow);
		viewer.addView(toolbarColumn);
		viewer.addView(searchToolbar);
		viewer.addView(scrollView);
		applyLayout();
	}

	/**
	 * The handler is its own toolbar manager, annotation selector and page view provider; each
	 * getter returns the same object.
	 */
	public QPDFHandler getToolbarManager() {
		return this;
	}

	public QPDFHandler getAnnotationSelector() {
		return this;
	}

	public QPDFHandler getPageViewProvider() {
		return this;
	}

	/**
	 * Places the toolbar on its side, the search toolbar at the top of the rest and the pages
	 * below it.
	 */
	private void applyLayout() {
		// side pins the toolbar's holder to a parent edge. beside places other views next to it.
		int side, beside;
		switch (toolbarLocation) {
		case BOTTOM:
			side = RelativeLayout.ALIGN_PARENT_BOTTOM;
			beside = RelativeLayout.ABOVE;
			break;
		case LEFT:
			side = RelativeLayout.ALIGN_PARENT_LEFT;
			beside = RelativeLayout.RIGHT_OF;
			break;
		case RIGHT:
			side = RelativeLayout.ALIGN_PARENT_RIGHT;
			beside = RelativeLayout.LEFT_OF;
			break;
		default:
			side = RelativeLayout.ALIGN_PARENT_TOP;
			beside = RelativeLayout.BELOW;
		}
		// The toolbar runs vertically for left and right and horizontally for top and bottom.
		boolean vertical = toolbarLocation == ToolbarLocation.LEFT || toolbarLocation == ToolbarLocation.RIGHT;
		toolbar.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		FrameLayout holder = vertical ? toolbarColumn : toolbarRow;
		// The toolbar is moved to the holder that scrolls along its length, and only when it is
		// not already there.
		if (toolbar.getParent() != holder) {
			if (toolbar.getParent() != null)
				((ViewGroup) toolbar.getParent()).removeView(toolbar);
			holder.addView(toolbar);
		}
		// Only the holder in use is visible; the other is hidden.
		holder.setVisibility(View.VISIBLE);
		(vertical ? toolbarRow : toolbarColumn).setVisibility(View.GONE);
		int wrap = ViewGroup.LayoutParams.WRAP_CONTENT, match = ViewGroup.LayoutParams.MATCH_PARENT;
		RelativeLayout.LayoutParams bar = new RelativeLayout.LayoutParams(vertical ? wrap : match, vertical ? match : wrap);
		bar.addRule(side);
		holder.setLayoutParams(bar);
		RelativeLayout.LayoutParams search = new RelativeLayout.LayoutParams(match, wrap);
		// With the toolbar on top the search bar sits under it. Otherwise the search bar is pinned
		// to the top, and to the toolbar's side when the toolbar is vertical.
		search.addRule(toolbarLocation == ToolbarLocation.TOP ? RelativeLayout.BELOW : RelativeLayout.ALIGN_PARENT_TOP, holder.getId());
		if (vertical)
			search.addRule(beside, holder.getId());
		searchToolbar.setLayoutParams(search);
		// The pages fill the rest below the search bar.
		RelativeLayout.LayoutParams pages = new RelativeLayout.LayoutParams(match, match);
		pages.addRule(RelativeLayout.BELOW, searchToolbar.getId());
		// The pages are kept off the toolbar's side except when it is on top, where being below
		// the search bar already clears it.
		if (toolbarLocation != ToolbarLocation.TOP)
			pages.addRule(beside, holder.getId());
		scrollView.setLayoutParams(pages);
	}

	public ToolbarLocation getToolbarLocation() {
		return toolbarLocation;
	}

	public void setToolbarLocation(ToolbarLocation location) {
		toolbarLocation = location;
		applyLayout();
	}

	public void showHideToolbar() {
		// Only the toolbar view is hidden; its holder stays in place.
		toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void showHideSearch() {
		searchToolbar.setVisibility(isSearchVisible() ? View.GONE : View.VISIBLE);
	}

	public boolean isSearchVisible() {
		return searchToolbar.getVisibility() == View.VISIBLE;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public LinearLayout getSearchToolbar() {
		return searchToolbar;
	}

	public void setToolbarButtonSize(int size) {
		toolbar.setButtonSize(size);
	}

	public FrameLayout getScrollView() {
		return scrollView;
	}

	public FrameLayout getScrollWrapper() {
		return wrapper;
	}

	public LinearLayout getPagePane() {
		return pagePane;
	}

	public TileFactory getTileFactory() {
		return tileFactory;
	}

	public void setShowProgressDialog(boolean show) {
		showProgressDialog = show;
	}

	public boolean isTouchListenerActive() {
		return touchListenerActive;
	}

	public void setTouchListenerActive(boolean active) {
		touchListenerActive = active;
	}

	public void addDocumentListener(DocumentListener listener) {
		documentListeners.add(listener);
	}

	/**
	 * The listener is told of the changes to this document and to those shown later.
	 */
	public void addDocumentChangeListener(DocumentChangeListener listener) {
		// The listener is also registered on the current document, and setDocument moves it to
		// each later one.
		changeListeners.add(listener);
		if (document != null)
			document.addDocumentListener(listener);
	}

	// Documents

	public PDFDocument getDocument() {
		return document;
	}

	public void loadDocument(String path) {
		loadDocument(path, 0);
	}

	public void loadDocument(String path, int page) {
		this.path = path;
		// The path is stored before opening, so open can reload it after releaseDocument.
		load(() -> new PDFDocument(path, null), page);
	}

	public void loadDocument(InputStream stream) {
		path = null;
		// A stream cannot be reopened, so the path is cleared.
		load(() -> new PDFDocument(stream, null), 0);
	}

	/**
	 * Lets the file and stream loaders share load while allowing PDFException.
	 */
	private interface Opener {
		PDFDocument open() throws PDFException;
	}

	/**
	 * Opens the document and shows it at the page; with the progress dialog, it is opened on
	 * another thread while the dialog shows.
	 */
	private void load(Opener opener, int page) {
		// Without the dialog, opening and showing happen on the calling thread. A failure is shown
		// as an error and the old document stays.
		if (!showProgressDialog) {
			try {
				// -1 asks setDocument to fit the width.
				setDocument(opener.open(), -1f);
				goToPage(page);
			} catch (PDFException e) {
				StringUtils.showError(viewer.getActivity(), e);
			}
			return;
		}
		// Only opening runs on the worker thread. The views are updated in posted code because
		// they may only be touched on the UI thread.
		ProgressDialog progress = ProgressDialog.show(viewer.getContext(), null, Localizer.getString("loading")); //$NON-NLS-1$
		new Thread(() -> {
			try {
				PDFDocument opened = opener.open();
				// The dialog is dismissed after the document is shown.
				viewer.post(() -> {
					setDocument(opened, -1f);
					goToPage(page);
					progress.dismiss();
				});
			} catch (PDFException e) {
				// On failure the dialog is closed before the error is shown, and the old document
				// stays shown.
				viewer.post(() -> {
					progress.dismiss();
					StringUtils.showError(viewer.getActivity(), e);
				});
			}
		}).start();
	}

	/**
	 * Shows the document at the scale, or fitted to the view's width when the scale is not
	 * positive.
	 */
	public void setDocument(PDFDocument document, float scale) {
		// The handler stops listening to the old document so its events no longer rebuild these
		// pages.
		if (this.document != null)
			this.document.removeDocumentListener(this);
		// Each shared change listener is moved from the old document to the new one.
		for (DocumentChangeListener listener : changeListeners) {
			if (this.document != null)
				this.document.removeDocumentListener(listener);
			if (document != null)
				document.addDocumentListener(listener);
		}
		this.document = document;
		// The page and the search restart for the new document. releaseDocument restores the page
		// afterwards.
		currentPage = 0;
		searched = null;
		if (document != null)
			document.addDocumentListener(this);
		// Any scale of 0 or below means fit to width; the old scale stays until the fit is
		// computed.
		fitWidth = scale <= 0;
		if (!fitWidth)
			this.scale = scale;
		// The pages are built before fitting, since the fit is computed from their widths.
		buildPages();
		if (fitWidth)
			fitToWidth();
	}

	/**
	 * Forgets the document, keeping where it was open so that open() shows it again.
	 */
	public void releaseDocument() {
		// Kept because setDocument resets the page to 0.
		int page = currentPage;
		setDocument(null, scale);
		// path is untouched, so open can load the same file at this page.
		currentPage = page;
	}

	/**
	 * Opens the released document again at the page it was on.
	 */
	public void open() {
		// Does nothing while a document is shown, or when it came from a stream.
		if (document == null && path != null)
			loadDocument(path, currentPage);
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		// Pages inserted (3) or removed (4) change the pane; other changes redraw it.
		if (event.getType() == 3 || event.getType() == 4)
			buildPages();
		else
			redrawScrollView();
	}

	private void buildPages() {
		// Selected components belong to the old page views, so they go first.
		clearSelection();
		tileFactory.clear();
		pagePane.removeAllViews();
		pageViews.clear();
		// With no document the loop is skipped and the pane stays empty.
		for (int i = 0; document != null && i < document.getPageCount(); i++) {
			PDFPageView view = new PDFPageView(viewer.getContext(), viewer, document.getPage(i));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each page gets GAP pixels above it, including the first.
			params.setMargins(0, GAP, 0, 0);
			pagePane.addView(view, params);
			pageViews.add(view);
		}
		// The label reads "1 / 10" for the first of ten pages, or is empty with no document.
		updatePageNumber();
	}

	public PDFPageView getPageView(int page) {
		// Returns null for any index outside the pages.
		return page >= 0 && page < pageViews.size() ? pageViews.get(page) : null;
	}

	// Scale

	private void fitToWidth() {
		// Used on load, on width changes and on configuration changes while fitWidth is on.
		setScaleValue(getFitToWidthScale());
	}

	/**
	 * The scale at which the widest page fills the view's width; the current scale until the view
	 * and the pages are laid out.
	 */
	public float getFitToWidthScale() {
		float widest = 0;
		for (PDFPageView view : pageViews)
			widest = Math.max(widest, view.getPage().getDisplayWidth());
		int width = scrollView.getWidth();
		// Subtracts the padding from the width. For example, a width of 1080 with no padding and a
		// widest page of 540 gives 2.0.
		return widest > 0 && width > 0 ? (width - scrollView.getPaddingLeft() - scrollView.getPaddingRight()) / widest : scale;
	}

	private void setScaleValue(float scale) {
		this.scale = scale;
		// Tiles drawn at the old scale are dropped, and each page view and selected component lays
		// out again at the new scale.
		tileFactory.clear();
		for (PDFPageView view : pageViews)
			view.requestLayout();
		for (AnnotComponent component : selected)
			component.requestLayout();
		wrapper.requestLayout();
	}

	public void setScale(float scale) {
		// An explicit scale stops following the width.
		fitWidth = false;
		setScaleValue(scale);
	}

	public float getCurrentScale() {
		return scale;
	}

	public void zoomIn(PointF topleft) {
		zoom(ZOOM_STEP, topleft);
	}

	public void zoomOut(PointF topleft) {
		zoom(1 / ZOOM_STEP, topleft);
	}

	/**
	 * Scales by the factor, keeping the content at the point of the view (its top left corner
	 * when null) in place.
	 */
	private void zoom(float factor, PointF topleft) {
		// A null point means the top left of the view.
		PointF at = topleft != null ? topleft : new PointF();
		// Computes the new scroll so the content under the point stays put. For example, scrollX
		// 100 with point x 50 and factor 1.25 gives (150 × 1.25) − 50 = 137.
		float x = (horizontalScroll.getScrollX() + at.x) * factor - at.x, y = (scrollView.getScrollY() + at.y) * factor - at.y;
		setScale(scale * factor);
		// Posted so the scroll happens after the larger pages are laid out; otherwise it would be
		// clamped to the old size.
		scrollView.post(() -> {
			horizontalScroll.scrollTo((int) x, 0);
			scrollView.scrollTo(0, (int) y);
		});
	}

	public void onConfigurationChanged(Configuration configuration) {
		// Posted, so the new width is known when the fit is computed.
		if (fitWidth)
			scrollView.post(this::fitToWidth);
	}

	// Pages

	public int getCurrentPageNumber() {
		return currentPage;
	}

	private void updatePageNumber() {
		// Shows the page counted from 1, for example "3 / 10".
		toolbar.pageNumber.setText(document == null ? "" : (currentPage + 1) + " / " + document.getPageCount()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The page in the middle of the view becomes the current one as the user scrolls.
	 */
	private void scrolled() {
		// A scroll made by goToPage keeps the page it set.
		if (ignoreScroll)
			return;
		// The page whose top is the last one at or above the middle of the view becomes current.
		// With a height of 1000 at scroll 0, the middle is 500, so a page starting at 800 is not
		// yet current.
		int middle = scrollView.getScrollY() + scrollView.getHeight() / 2;
		for (int i = 0; i < pageViews.size(); i++)
			if (pageViews.get(i).getTop() <= middle)
				currentPage = i;
		updatePageNumber();
	}

	/**
	 * Scrolls to the top of the page (counted from 0); other numbers do nothing.
	 */
	public void goToPage(int page) {
		// Out-of-range pages, including -1 from prevPage on the first page, do nothing.
		if (page < 0 || page >= pageViews.size())
			return;
		currentPage = page;
		updatePageNumber();
		// Posted, so a page built just before is laid out when its top is read.
		scrollView.post(() -> {
			// scrollTo reports the scroll change immediately, so the flag covers that report.
			ignoreScroll = true;
			scrollView.scrollTo(0, pageViews.get(page).getTop() + pagePane.getTop());
			ignoreScroll = false;
		});
	}

	public void nextPage() {
		goToPage(currentPage + 1);
	}

	public void prevPage() {
		goToPage(currentPage - 1);
	}

	/**
	 * Asks for a page number, from 1; a number that is no page is refused with a message.
	 */
	public void inputPage() {
		EditText number = new EditText(viewer.getContext());
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(viewer.getContext()).setTitle(Localizer.getString("pagenumber")).setView(number) //$NON-NLS-1$
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					int page;
					try {
						// The input counts from 1, so "3" goes to index 2.
						page = Integer.parseInt(number.getText().toString().trim()) - 1;
					} catch (NumberFormatException e) {
						// Blank or too large input becomes -1 and is refused below.
						page = -1;
					}
					if (page >= 0 && page < pageViews.size())
						goToPage(page);
					else
						StringUtils.showMessage(viewer.getActivity(), Localizer.getString("invalidpage")); //$NON-NLS-1$
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	// Drawing

	public void redrawScrollView() {
		// Tiles are dropped so the pages draw again from the document.
		tileFactory.clear();
		for (PDFPageView view : pageViews)
			view.postInvalidate();
		// A new layout lets overlays in the wrapper follow the redrawn pages.
		wrapper.requestLayout();
	}

	public void redrawScrollView(Rect boundingRect) {
		tileFactory.clear();
		// The rectangle is invalidated on the wrapper; every page view is still redrawn in full.
		wrapper.postInvalidate(boundingRect.left, boundingRect.top, boundingRect.right, boundingRect.bottom);
		for (PDFPageView view : pageViews)
			view.postInvalidate();
	}

	// Search

	/**
	 * Finds the next (or previous) place of the search text from the last one found, or from the
	 * current page, goes to its page and marks it.
	 */
	private void find(boolean forward) {
		String text = searchText.getText().toString();
		// Nothing happens with no document or an empty search text.
		if (document == null || text.isEmpty())
			return;
		// A new text starts just before (forward) or after (backward) the current page's matches.
		if (!text.equals(searched)) {
			searched = text;
			foundPage = currentPage;
			// Forward starts at -1 so the first try is index 0. Backward starts at
			// Integer.MAX_VALUE, which is clamped to the page's last match.
			foundIndex = forward ? -1 : Integer.MAX_VALUE;
		}
		// The search moves one match on from the last one found.
		int count = pageViews.size(), page = foundPage, index = foundIndex + (forward ? 1 : -1);
		// Runs count + 1 times, so after wrapping through every page it checks the start page
		// again for matches on the other side of the last find.
		for (int n = 0; n <= count; n++) {
			List<TextPosition> found = document.getPage(page).findTextOccurrences(text);
			// A backward index past the end means "from the last match", so it is clamped to the
			// last one.
			if (!forward && index >= found.size())
				index = found.size() - 1;
			// A valid index is a match. An index that has run off either end moves the search to
			// the next page.
			if (index >= 0 && index < found.size()) {
				foundPage = page;
				foundIndex = index;
				RectF bounds = null;
				// The highlight box is the union of the match's quadrilateral points.
				for (PointF point : found.get(index).getQuadrilateral()) {
					if (bounds == null)
						bounds = new RectF(point.x, point.y, point.x, point.y);
					bounds.union(point.x, point.y);
				}
				// Only the matched page keeps a highlight; the others are cleared.
				for (PDFPageView view : pageViews)
					view.setHighlight(view == pageViews.get(page) ? bounds : null);
				goToPage(page);
				return;
			}
			// Wraps around: forward from the last page goes to 0, and backward from page 0 of 3
			// goes to page 2.
			page = (page + (forward ? 1 : count - 1)) % count;
			// A new page starts at its first match going forward, or at its last going backward.
			index = forward ? 0 : Integer.MAX_VALUE;
		}
		// Reached only after every page has been tried.
		StringUtils.showMessage(viewer.getActivity(), Localizer.getString("textnotfound")); //$NON-NLS-1$
	}

	// Annotations and touches

	/**
	 * The component for an annotation: links run on a tap, widgets show their box, boxes can be
	 * moved and resized, notes moved, and the others shown.
	 */
	public AnnotComponent initAnnotComponent(Annotation annot, View parent) {
		// Every annotation is treated as an Annotation2 and every parent as a page view.
		Annotation2 annotation = (Annotation2) annot;
		PDFPageView pageView = (PDFPageView) parent;
		try {
			// Links are checked first by their Subtype name. A dictionary read error is shown, and
			// the annotation then takes the other cases.
			if (annotation.getDictionary().get("Subtype").isName("Link")) //$NON-NLS-1$ //$NON-NLS-2$
				return new LinkComponent(annotation, pageView);
		} catch (PDFException e) {
			StringUtils.showError(viewer.getActivity(), e);
		}
		// Widgets come before shapes, so a widget never gets a shape component.
		if (annotation instanceof WidgetAnnotation)
			return new RectComponent(annotation, pageView);
		if (annotation instanceof SquareAnnotation || annotation instanceof CircleAnnotation || annotation instanceof FreeTextAnnotation)
			return new ShapeComponent(annotation, pageView);
		if (annotation instanceof StatefulAnnotation)
			return new AnnotComponentMovable(annotation, pageView);
		// Anything else gets a component that only shows it.
		return new AnnotComponent(annotation, pageView);
	}

	public Vector<AnnotComponent> getSelectedAnnotations() {
		// The live list, not a copy.
		return selected;
	}

	/**
	 * Selects the annotation alone and lays its component over its page.
	 */
	public AnnotComponent select(Annotation2 annot, PDFPageView pageView) {
		// Selection holds one component at a time.
		clearSelection();
		// The component comes from the viewer, so a subclass's choice of component applies.
		AnnotComponent component = viewer.initAnnotComponent(annot, pageView);
		selected.add(component);
		// Added to the wrapper so it is drawn over the pages and scrolls with them.
		wrapper.addView(component);
		return component;
	}

	public boolean clearSelection() {
		// Returns whether anything was selected before the call.
		boolean cleared = !selected.isEmpty();
		for (AnnotComponent component : selected)
			component.remove();
		selected.clear();
		return cleared;
	}

	/**
	 * The page view under a point of the scroll view, or null.
	 */
	public PDFPageView pageViewAt(float x, float y) {
		for (PDFPageView view : pageViews) {
			// Each page's box is worked out in the scroll view's visible frame, by taking the
			// current scroll off its place in the pane.
			float left = view.getLeft() + pagePane.getLeft() - horizontalScroll.getScrollX(), top = view.getTop() + pagePane.getTop() - scrollView.getScrollY();
			if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight())
				return view;
		}
		return null;
	}

	/**
	 * An event of the scroll view in the coordinates of the page view.
	 */
	public MotionEvent local(MotionEvent event, PDFPageView view) {
		MotionEvent local = MotionEvent.obtain(event);
		// The inverse of pageViewAt's frame. With scrollX 50, page left 20 and pane left 0, a
		// touch at x 100 becomes x 130 in the page.
		local.offsetLocation(horizontalScroll.getScrollX() - view.getLeft() - pagePane.getLeft(), scrollView.getScrollY() - view.getTop() - pagePane.getTop());
		return local;
	}

	private void tapped(MotionEvent event, boolean twice) {
		// Taps off every page are ignored.
		PDFPageView view = pageViewAt(event.getX(), event.getY());
		if (view == null)
			return;
		MotionEvent local = local(event, view);
		// Page pixels are divided by the scale and then converted to the page's own coordinates
		// for the hit test.
		PointF point = view.getPage().convPoint(local.getX() / scale, local.getY() / scale);
		try {
			// A tap on empty page clears the selection.
			Annotation2 annot = (Annotation2) view.getPage().intersectsAnnot(point.x, point.y);
			if (annot == null) {
				clearSelection();
				return;
			}
			AnnotComponent component = null;
			// A tapped annotation that is already selected reuses its component. Otherwise a new
			// one is made just to handle the tap.
			for (AnnotComponent chosen : selected)
				if (chosen.getAnnot() == annot)
					component = chosen;
			if (component == null)
				component = viewer.initAnnotComponent(annot, view);
			// A double tap goes to the component. A single tap runs it when it acts on taps, such
			// as a link. Otherwise, when annotating, the tap selects the annotation unless it is
			// already selected.
			if (twice)
				component.doubleTap(local);
			else if (component.isTapOnSelect())
				component.singleTap(local);
			else if (annotating && !selected.contains(component))
				viewer.selectAnnotation(annot, pageViews.indexOf(view));
		} catch (PDFException e) {
			StringUtils.showError(viewer.getActivity(), e);
		}
	}

	/**
	 * A press on a selected component's box moves it through pressed, dragged and released;
	 * other touches scroll, and taps go to the gestures.
	 */
	private boolean touch(MotionEvent event) {
		// The gesture detector sees every event, whether or not a component takes it.
		gestures.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new press drops the last gesture's owner. Each selected component whose box holds
			// the point gets pressed, and the last of them owns the gesture.
			touched = null;
			for (AnnotComponent component : selected) {
				PDFPageView view = component.getPageView();
				RectF box = component.getScreenLocation();
				MotionEvent local = local(event, view);
				if (box.contains(local.getX() + view.getLeft(), local.getY())) {
					touched = component;
					component.pressed(local);
				}
			}
			// Returning true stops the scroll views from taking a press on a component.
			return touched != null;
		case MotionEvent.ACTION_MOVE:
			if (touched != null)
				touched.dragged(local(event, touched.getPageView()));
			// Moves are consumed only while a component owns the gesture.
			return touched != null;
		case MotionEvent.ACTION_UP:
		// Release and cancel both end a component's drag in the same way.
		case MotionEvent.ACTION_CANCEL:
			if (touched == null)
				return false;
			touched.released(local(event, touched.getPageView()));
			touched = null;
			// The wrapper lays out again so the component sits at its new place.
			wrapper.requestLayout();
			return true;
		}
		return false;
	}

	public void handleAction(Action action) {
		// Only page jumps are handled; other actions are ignored.
		if (action instanceof GotoPageAction)
			goToPage(((GotoPageAction) action).getPage().getPageIndex());
	}
}
