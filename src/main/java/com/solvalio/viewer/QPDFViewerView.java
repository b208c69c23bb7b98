package com.solvalio.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.viewer.utils.TileFactory;
import com.solvalio.viewer.handler.QPDFHandler;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.io.InputStream;
import java.util.Vector;

/***
 * QPDFViewerView provides a page view for the PDF and the toolbar. It may be embedded in the application. 
 */
public class QPDFViewerView extends RelativeLayout {
	/**
	 * Stays null until setActivity is called, so getActivity returns null before that.
	 */
	private Activity activity;
	
	/**
	 * Nearly every public method below delegates to this handler. It is created in init during
	 * construction.
	 */
	protected QPDFHandler m_QPDFHandler;

	/**
	 * Both constructors call init, so the handler exists once construction returns.
	 */
	public QPDFViewerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QPDFViewerView(Context context) {
		super(context);
		init();
	}

	/**
	 * Runs from this class's constructors. A subclass override therefore runs before that
	 * subclass's own field initializers and must not rely on them.
	 */
	protected void init() {
		m_QPDFHandler = new QPDFHandler(this, false);		
	}
	
	/**
	 * Sides of the viewer where the toolbar can be placed.
	 */
	public enum ToolbarLocation {TOP, BOTTOM, LEFT, RIGHT};
	
	/***
	 * Returns the location of the toolbar
	 * @return - the toolbar location
	 */
	public ToolbarLocation getToolbarLocation() {
		return m_QPDFHandler.getToolbarManager().getToolbarLocation();
	}
	
	/**
	 * Sets the toolbar location
	 * @param tbLoc
	 */
	public void setToolbarLocation(ToolbarLocation tbLoc) {
		m_QPDFHandler.getToolbarManager().setToolbarLocation(tbLoc);
	}

	/**
	 * Shows or hides the toolbar 
	 */
	public void showHideToolbar() {
		m_QPDFHandler.getToolbarManager().showHideToolbar();
	}

	/**
	 * Shows or hides the search toolbar 
	 */
	public void showHideSearch() {
		m_QPDFHandler.getToolbarManager().showHideSearch();
	}

	
	/***
	 * Sets the document scale
	 * @param scale - the scale value to use
	 */
	public void setScale(float scale) {
		m_QPDFHandler.setScale(scale);
	}
	
	
	/***
	 * Returns the current scale of the document 
	 * @return - the scale of the document
	 */
	public float getCurrentScale() {
		return m_QPDFHandler.getCurrentScale();
	}
	
	/***
	 * Zooms in the page
	 * @param topleft position
	 */
	public void zoomIn(PointF topleft) {
		m_QPDFHandler.zoomIn(topleft);
	}
	
	/***
	 * Zooms out the page
	 * @param topleft position
	 */
	public void zoomOut(PointF topleft) {
		m_QPDFHandler.zoomOut(topleft);
	}
	
	/***
	 * Prompts the user for the page they want to jump to
	 */
	public void inputPage() {
		m_QPDFHandler.inputPage();		
	}
	
	/***
	 * Redraws the scroll view
	 */
	public void redrawScrollView() {
		m_QPDFHandler.redrawScrollView();
	}


	/**
	 * Kept only as an alias for redrawScrollView().
	 */
	@Deprecated
	public void documentModified() {
		redrawScrollView();
	}


	/***
	 * Frees the resources that keep the document open.
	 */
	public void releaseDocument() {
		m_QPDFHandler.releaseDocument();
		
	}

	/**
	 * Opens the document to the previous page view
	 */
	public void open() {
		m_QPDFHandler.open();		
	}

	/***
	 * Returns the activity
	 * @return - the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/***
	 * Sets the activity
	 * @param activity - the activity
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		// The asset manager goes into a static field, so it is shared by every viewer and the last
		// call wins. A null activity throws NullPointerException here.
		StandardFontTF.mAssetMgr = activity.getAssets(); 
	}

	/**
	 * Sets the document in the view
	 * @param doc
	 */
	public void setDocument(PDFDocument doc) {
		m_QPDFHandler.setDocument(doc, -1f);
	}
	
	/**
	 * Returns the document in the view
	 */
	public PDFDocument getDocument() {
		return m_QPDFHandler.getDocument();
	}
	
	/***
	 * Returns the scrollview. The scroll view is the view where the pages are rendered in the pane
	 */
	public FrameLayout getScrollView() {
		return m_QPDFHandler.getScrollView();
	}

	/***
	 * Returns the scroll view wrapper
	 * @return
	 */
	public FrameLayout getScrollWrapper() {
		return m_QPDFHandler.getScrollWrapper();
	}
	
	/**
	 * Loads a document into the view
	 * @param szPath
	 * @param nPage
	 */
	public void loadDocument(String szPath, int nPage) {
		m_QPDFHandler.loadDocument(szPath, nPage);
	}

	/**
	 * Loads a document into the view
	 * @param is
	 */
	public void loadDocument(InputStream is) {
		m_QPDFHandler.loadDocument(is);
	}

	/**
	 * Loads a document into the view
	 * @param fpath
	 */
	public void loadDocument(String fpath) {
		m_QPDFHandler.loadDocument(fpath);
	}

	/**
	 * Returns true if the find toolbar is visible
	 * @return
	 */
	public boolean isSearchVisible() {
		return m_QPDFHandler.getToolbarManager().isSearchVisible();
	}

	/**
	 * Returns the PDF view pane, which is where the PDF pages are rendered
	 * @return
	 */
	public LinearLayout getPagePane() {
		return m_QPDFHandler.getPagePane();
	}
		

	/***
	 * Goes to the next page
	 */
	public void nextPage() {
		m_QPDFHandler.getToolbarManager().nextPage();
	}
	
	/***
	 * Goes to the previous page
	 */
	public void prevPage() {
		m_QPDFHandler.getToolbarManager().prevPage();
	}

	public void setShowProgressDialog(boolean show) {
		m_QPDFHandler.setShowProgressDialog(show);
	}
	
	public int getCurrentPageNumber() {
		return m_QPDFHandler.getCurrentPageNumber();
	}
	
	public float getFitToWidth() {
		return m_QPDFHandler.getFitToWidthScale();
	}

	public TileFactory getTileFactory() {
		return m_QPDFHandler.getTileFactory();
	}
	
	public LinearLayout getSearchToolbar() {
		return m_QPDFHandler.getToolbarManager().getSearchToolbar();
	}

	/**
	 * Returns every selected annotation component, not just one.
	 */
	public Vector<AnnotComponent> getSelectedAnnotation() {
		return m_QPDFHandler.getAnnotationSelector().getSelectedAnnotations();
	}
	
	public AnnotComponent initAnnotComponent(Annotation pdfAnn, View parent) {
		return m_QPDFHandler.initAnnotComponent(pdfAnn, parent);
    }
	
	public void redrawScrollView(Rect boundingRect) {
		m_QPDFHandler.redrawScrollView(boundingRect);
	}
	
	/**
	 * Listeners are held by the handler. This view keeps no list of its own.
	 */
	public void addDocumentListener(DocumentListener dl) {
		m_QPDFHandler.addDocumentListener(dl);
	}
	
	/**
	 * Add a DocumentChangeListener to listen document 
	 * change such as adding or removing annotations events.
	 * 
	 * @param dcl
	 *           instance of DocumentChangeListener.
	 */
	public void addDocumentChangeListener( DocumentChangeListener dcl ) {
		m_QPDFHandler.addDocumentChangeListener(dcl);
	}
	
	/**
	 * Clears the current selected annotation.
	 * @return true if an annotation has been cleared.
	 */
	public boolean clearAnnotationSelection() {
		return m_QPDFHandler.getAnnotationSelector().clearSelection();
	}
	
	public void handleAction(Action action) {
		m_QPDFHandler.handleAction(action);
	}
	
	/**
	 * Set size of buttons in the toolbar to size
	 * @param size
	 *            desired size.
	 */
	public void setToolbarButtonSize(int size) {
		m_QPDFHandler.setToolbarButtonSize(size);
	}
	
	public boolean isTouchListenerActive() {
		return m_QPDFHandler.isTouchListenerActive();
	}
	
	public void setTouchListenerActive(boolean active) {
		m_QPDFHandler.setTouchListenerActive(active);
	}
	
	/***
	 * Tells the view to navigate to a page. 
	 * @param pgNum - the page to jump to
	 */
	public void goToPage(int pgNum) {
		m_QPDFHandler.goToPage(pgNum);
	}
	
	/***
	 * Returns a reference to the toolbar
	 * @return - the toolbar
	 */
	public Toolbar getToolbar() {
		return m_QPDFHandler.getToolbarManager().getToolbar();
	}

	/***
	 * Returns the page view for the page.
	 * @param pgNum - the page number of the page view to return
	 * @return - the page view for the page
	 */
	public PDFPageView getPageView(int pgNum) {
		// Page lookup goes through the handler's page view provider, the same one selectAnnotation
		// uses.
		return m_QPDFHandler.getPageViewProvider().getPageView(pgNum);
	}
	
	/***
	 * Creates a new scroll view wrapper
	 */
	public ScrollViewWrapper initScrollViewWrapper(){
		// Builds a new wrapper on each call. Nothing is cached.
		return new ScrollViewWrapper(getContext());
	}	
	/***
	 * Overriden to allow the view to take action on configuration changes. 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forwards the new configuration to the handler.
		m_QPDFHandler.onConfigurationChanged(newConfig);
	}
	/***
	 * Called when the view detects a right to left swipe gesture.
	 */
	public void onRightToLeftSwipe() {
	}
	/***
	 * Called when the view detects a left to right swipe gesture.
	 */
	public void onLeftToRightSwipe() {
	}
	/***
	 * Selects an annotation in a page
	 * @param pNum - the page where the annotation is
	 * @param pgAnnot - the annotation to select
	 */
	public AnnotComponent selectAnnotation(Annotation pgAnnot, int pNum) {
		// The annotation is cast to Annotation2, so any other Annotation type throws
		// ClassCastException. Note the argument order: annotation first, page number second.
		return m_QPDFHandler.getAnnotationSelector().select((Annotation2) pgAnnot, m_QPDFHandler.getPageViewProvider().getPageView(pNum));
	}

}
