/*
 * Describes one node of a document's outline tree: each node knows its parent and its ordered
 * children, carries the actions run when it is chosen, and has display settings for title, colour,
 * style and whether it is expanded. Methods that change the tree or its actions can throw
 * PDFException.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfViewer.actions.Action;

import java.util.Vector;

/**
 * An item of a document's outline (bookmark tree): its title, style, actions and children.
 */
public interface Bookmark {
	public void addAction(Action action) throws PDFException;

	public Bookmark addChildBookmark(String label) throws PDFException;

	public Vector<Action> getActions();

	/**
	 * The index of the child, or -1.
	 */
	public int getBookmarkIndex(Bookmark child);

	public Bookmark getChildBookmarkAt(int index);

	public int getChildCount();

	public Vector<Bookmark> getChildren();

	public Bookmark getParentBookmark();

	public int getTextColor();

	/**
	 * The style flags: 1 italic, 2 bold.
	 */
	public int getTextStyle();

	public String getTitle();

	public Bookmark insertChildBookmark(String label, int index) throws PDFException;

	public boolean isLeaf();

	/**
	 * Whether the children show.
	 */
	public boolean isOpen();

	public void removeChildBookmark(int index) throws PDFException;

	public void setOpen(boolean open);

	public void setTextColor(int color);

	/**
	 * The style flags combine as bits, so 3 means bold italic.
	 */
	public void setTextStyle(int style);

	public void setTitle(String title);
}
