package com.solvalio.android.pdf.bookmarks;

import android.graphics.Color;

import com.solvalio.android.debug.DebugLog;
import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.actions.AnnotationActions;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.NullObject;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.navigation.ActionContext;
import com.solvalio.android.pdfViewer.navigation.ResolvedDest;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * <p>Represents a bookmark outline item. If the outline item represents an existing outline item in a PDF
 * file, then the <code>node</code> refers to the dictionary associated with the outline item. Changes made to
 * an item that has a <code>node</code> are also written to that dictionary.</p>
 */

public class OutlineBookmark implements Bookmark {
	//the outline hierarchy is composed of a hierarchy of dictionaries connected by pointers. These
	// keys corresponds to these pointers
	private static final String PREV_KEY = "Prev";
	private static final String NEXT_KEY = "Next";
	private static final String FIRST_KEY = "First";
	private static final String COUNT_KEY = "Count";
	private static final String LAST_KEY = "Last";
	private static final String TITLE_KEY = "Title";
	private static final String PARENT_KEY = "Parent";
	//root of the branch of the tree refered by this bookmark (children)
	private Vector<Bookmark> children;
	//title of the bookmark
	private String title;
	private int textStyle;
	private int textColor;
	private Vector<Action> actions;
    private Bookmark parent;
    //Indicates if the bookmark children should be shown. Bookmarks with children include an
    //expand/collapse button that modifies this attribute
    private boolean open = true;

    /**
     * Pointer to the dictionary (in the document) that this node of the bookmark hierarchy represents. The dictionary
     * holds the title of the bookmark item and the pointers to the parent, children and siblings
     * on the document
     */ 
	private Dictionary node;
	private PDFDocument document;
	private Dictionary pages;
    
	/**
	 * private constructor to create a bookmark with a particular parent.
	 * @param parent
	 */
	private OutlineBookmark(Bookmark parent) {
		this.parent = parent;
		// Starts with empty action and child lists and no node, so edits stay in memory until a
		// node is assigned.
		actions = new Vector<Action>();
		children = new Vector<Bookmark>();
	}
	
	/**
	 * create a OutlineBookmark and recursively populate the <code>children</code> collection.
	 * @param parent bookmark parent for the new bookmark
	 * @param bookmarkDict node corresponding to this bookmark item
	 * @param document document the bookmark dictionaries belong to
	 * @throws PDFException
	 */
	public OutlineBookmark(OutlineBookmark parent, Dictionary bookmarkDict, Dictionary pages, PDFDocument document, Destinations fd,
			ActionContext actionContext, boolean bLoadExisting) throws PDFException {
		// A fresh identity set per top-level load, shared by the whole recursion over this outline
		// tree.
		this(parent, bookmarkDict, pages, document, fd, actionContext, bLoadExisting,
				Collections.newSetFromMap(new IdentityHashMap<Dictionary, Boolean>()));
	}

	/**
	 * create a OutlineBookmark and recursively populate the <code>children</code> collection, keeping track of
	 * the outline dictionaries already read so that each one is read only once.
	 */
	private OutlineBookmark(OutlineBookmark parent, Dictionary bookmarkDict, Dictionary pages, PDFDocument document, Destinations fd,
			ActionContext actionContext, boolean bLoadExisting, Set<Dictionary> visited) throws PDFException {
		this(parent);
		// Recorded before the children are read, so a First or Next chain that leads back to this
		// dictionary stops instead of recursing forever.
		visited.add(bookmarkDict);
        
		// Without bLoadExisting, node stays null and later edits change only this object, never
		// the document.
		if (bLoadExisting) {
			this.node = bookmarkDict;
			this.pages = pages;
			this.document = document;
		}
		
		//set the title
		if (bookmarkDict.get(TITLE_KEY) != null) {
			this.title = ((StringObject) bookmarkDict.get(TITLE_KEY)).getStringValue();
		}

        //set when the node should be opened (open) or closed (closed)
		if (Hashes.toInt(bookmarkDict.get(COUNT_KEY)) < 0) {
			open = false;
		} else {
			open = true;
		}
		
		//now set all the action associated with this bookmark.
		loadAction(bookmarkDict, fd, actionContext);
		
		//add children of this bookmark recursively
		children = new Vector<Bookmark>();	
		// This local shadows the node field; it walks the child chain starting at First.
		PDFObject node = bookmarkDict.get(FIRST_KEY);
		
		// The walk ends on a missing entry, a non-dictionary or an already read dictionary, so
		// cyclic or malformed chains end.
		while (node != null && node instanceof Dictionary && !visited.contains(node)) {
			//create child for bookmark and make 'node' point to the 'next' bookmark.
			OutlineBookmark childBookmark = new OutlineBookmark(this, (Dictionary)node, pages, document, fd, actionContext, bLoadExisting, visited);
			children.add(childBookmark);
			// Compared by identity; reaching Last ends the walk even if that item still has a Next
			// entry.
			if (node == bookmarkDict.get(LAST_KEY)) {
				break;
			}
			
			node = ((Dictionary)node).get(NEXT_KEY);
			// An explicit null object is treated the same as an absent Next entry.
			if (node instanceof NullObject) {
				node = null;
			}
		}
		

		//C - color for the bookmark title
		PDFObject colorObj = bookmarkDict.get("C");
		if (colorObj != null && colorObj instanceof ArrayObject) {
			ArrayObject arrColor = (ArrayObject)colorObj;

			// Components run 0 to 1 and are scaled to 0 to 255, so [1.0 0.5 0] gives rgb(255, 127,
			// 0).
			textColor = Color.rgb((int)(255 * Hashes.toFloat(arrColor.get(0))), 
					(int)(255 * Hashes.toFloat(arrColor.get(1))), 
					(int)(255 * Hashes.toFloat(arrColor.get(2))));		
		}
		
		//F -  style of the title
		PDFObject styleObj = bookmarkDict.get("F");
		// Only an integer F is used; otherwise textStyle keeps its default of 0.
		if (styleObj != null && styleObj instanceof IntegerNumber) {
			textStyle = ((IntegerNumber)styleObj).intValue();
		}
	}

	/**
	 * If the action dictionary is specified the actions are parsed from the dictionary. If the Action entry is not specified, the action
	 * is built from the "Dest" entry.
	 * @throws PDFException
	 */
	private void loadAction(Dictionary bookmarkDict, Destinations fd, ActionContext actionContext) throws PDFException {
		// An A entry takes precedence over Dest, and it must be a dictionary for this cast.
		Dictionary actionsDict = (Dictionary)bookmarkDict.get("A");
		PDFObject destination = bookmarkDict.get("Dest");
		
		if (actionsDict != null) {
			Vector<Action> actns = new Vector<Action> ();
			AnnotationActions.parseActions(actionsDict, actns, fd, actionContext);
			
			for(int i = 0; i < actns.size(); i++) {
				actions.add(actns.get(i));
			}
		} else if (destination != null) {
			// A Dest that does not resolve to a page adds no action.
			ResolvedDest rd = fd.resolveDest(destination);
			if (rd != null) {
				GotoPageAction gotoAct = new GotoPageAction(rd.getPage());
				AnnotationActions.setDestination(gotoAct, rd);
				actions.add(gotoAct);
			}
		}
	}
	
	/**
	 * Links the dictionary of <code>bookmark</code> as the last child of this node.
	 * 
	 * @param bookmark the bookmark to append
	 * @throws PDFException 
	 */   
	private void appendLink(OutlineBookmark bookmark) throws PDFException {
		// Linking at the current child count always makes the new item this node's Last.
		linkAt(bookmark, getChildCount());
	}

	/**
	 * creates connections between parent and child in position  <code>index</code>. Index may mean another child or the extension because
	 * index == child count
	 * 
	 * @param bookmark new bookmark to be added to this bookmark tree
	 * @param index position to insert the new bookmark
	 */
	private void linkAt(OutlineBookmark bookmark, int index) throws PDFException {
		// The new item writes into the same document as this node.
		bookmark.pages = pages;
		bookmark.document = document;
		
		// Callers run this before adding bookmark to children, so count and childAt(index) still
		// describe the old list. With [a, b, c] and index 1: a.Next and b.Prev point to the new
		// item, and its Prev and Next point to a and b.
		int count = getChildCount(); 
		
		// At index 0 the new item becomes First and has no Prev.
		if (index > 0) { 
			OutlineBookmark child = (OutlineBookmark)childAt(index - 1);
			child.node.putDictionary(NEXT_KEY, bookmark.node);
			bookmark.node.putDictionary(PREV_KEY, child.node);
		}
		else {
			node.putDictionary(FIRST_KEY, bookmark.node);
			bookmark.node.remove(PREV_KEY);
		}
		
		// At index == count the new item becomes Last and has no Next.
		if (index < count) {
			OutlineBookmark child = (OutlineBookmark)childAt(index);
			child.node.putDictionary(PREV_KEY, bookmark.node);
			bookmark.node.putDictionary(NEXT_KEY, child.node);
		}
		else {
			node.putDictionary(LAST_KEY, bookmark.node);
			bookmark.node.remove(NEXT_KEY);
		}
		
		bookmark.node.putDictionary(PARENT_KEY, node);
	}

	/**
	 * calculates the number of visible nodes
	 * @return number fo visible nodes
	 */
	private int countVisible() {
		// Each child counts once, and an open child adds its own visible descendants. Two
		// children, one open with 3 children of its own, gives 5.
		int nVisibles = 0;
		
		if (children != null) {
			for(int i = 0; i < children.size(); i++) {
				nVisibles++;
				OutlineBookmark bmChild = (OutlineBookmark)children.get(i);
				if (bmChild.isOpen()) {
					// if the bookmark node is open adds all all
					// visible nodes under this node.
					nVisibles += bmChild.countVisible();
				}
			}
		}
		
		return nVisibles; 
	}

	/**
	 * Sets the PDF <i>Count</i> entry for this bookmark dictionary (the number of visible nodes under this node, negative when closed)
	 */
	private void updateCount() {
		if (node != null) {
			int nCount = countVisible();
			if (!open) {
				nCount = -nCount;
			}
			
			// A zero Count is removed rather than stored.
			if (nCount == 0) {
				node.remove(COUNT_KEY);
			}
			else {
				node.set(COUNT_KEY, new IntegerNumber(nCount));
			}
		}
		// An ancestor's Count covers this node's visible descendants too.
		if (parent instanceof OutlineBookmark) {
			((OutlineBookmark)parent).updateCount();
		}
	}

	/**
	 * Remove the child from the support structures
	 * @param bmChild
	 * @throws PDFException 
	 */
	private void unlinkChild(OutlineBookmark bmChild) throws PDFException {
		// Must run before the child is taken out of children, because it works on positions in the
		// old list.
		int count = getChildCount();
		int index = indexOfChild(bmChild);
		
		// Removing the first child makes the second one First; removing an only child clears both
		// First and Last.
		if (index == 0) {
			if (count > 1) {
				OutlineBookmark first = (OutlineBookmark)childAt(1);
				node.putDictionary(FIRST_KEY, first.node);
				first.node.remove(PREV_KEY);
			} else {
				node.remove(FIRST_KEY);
				node.remove(LAST_KEY);
			}
		} else if (index == count - 1) {
			if (count > 1) {
				OutlineBookmark last = (OutlineBookmark)childAt(count - 2);
				node.putDictionary(LAST_KEY, last.node);
				last.node.remove(NEXT_KEY);
			}
		} else {
			// A middle child is bridged: with [a, b, c], removing b sets a.Next to c and c.Prev to
			// a.
			OutlineBookmark ochild = (OutlineBookmark)childAt(index - 1); 
			OutlineBookmark next = (OutlineBookmark)childAt(index + 1);
			ochild.node.putDictionary(NEXT_KEY, next.node);
			next.node.putDictionary(PREV_KEY, ochild.node);
		}
	}


	@Override
	public void addAction(Action action) throws PDFException {
		actions.add(action);
		
		if (node != null) {
			Dictionary actionsDict = AnnotationActions.toDictionary(action, (Dictionary)pages.get("Pages"));
			
			Dictionary actionNode = (Dictionary)node.get("A");
			
			// Actions are chained through Next, so the new one is attached to the tail of the
			// existing chain.
			if (actionNode != null) {
				Dictionary n1 = actionNode;
				Dictionary next = (Dictionary)n1.get("Next");
				
				while (next != null) {
					n1 = next;
					next = (Dictionary)n1.get("Next");
				}
				
				n1.putDictionary("Next", actionsDict);
			} else {
				node.putDictionary("A", actionsDict);
			}
		}
	}
	
	@Override
	public Bookmark addChildBookmark(String label) throws PDFException {
		OutlineBookmark b = new OutlineBookmark(this);
		
		// A dictionary is created only when this bookmark has one, so children of in-memory
		// bookmarks stay in memory.
		if (node != null) {
			b.node = new Dictionary();
		}
		
		b.setTitle(label);
		
		addChild(b);
		
		return b;
	}
	
	/**
	 * @return parent node for this bookmark
	 */
	public Bookmark getParent() {
		return parent;
	}

	/**
	 * delete the child in position <code>index</code>
	 * 
	 * @param index position of the element to remove
	 * 
	 */
	public void removeChildAt(int index) {
		removeChild(childAt(index));
	}

	/**
	 * Remove the bookmark <code>bmChild</code>
	 * 
	 * @param bmChild bookmark to be removed from this node children
	 */
	public void removeChild(Bookmark bmChild) {
		try {
			// Unlinking uses the positions before removal, so it comes before children.remove.
			if (children != null && children.contains(bmChild)) {
				if (node != null) {
					unlinkChild((OutlineBookmark)bmChild);
				}
				children.remove(bmChild);
			}
			
			// Count is recomputed after every removal.
			updateCount();
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * rename bookmark
	 * @param bm
	 * @param newTitle
	 */
	public void renameChild(Bookmark bm, String newTitle) {
		if (children != null && children.contains(bm) && bm instanceof Bookmark) {
			bm.setTitle(newTitle);
		}
	}

	/**
	 * Remove any actions refering to the given page
	 * @param pageObject
	 * @param page
	 * 
	 * @throws PDFException
	 */
	public void removePageReferences(Dictionary pageObject, PDFPage page) throws PDFException {
		if (node == null) {
			return;
		}
		
		PDFObject dest = node.get("Dest");
		
		// Dest is dropped only when its first element is the same page dictionary object; without
		// Dest the A entry is checked.
		if (dest != null) {
			if (dest instanceof ArrayObject) {
				if (((ArrayObject)dest).get(0) == pageObject) {
					node.remove("Dest");
				}
			}
		} else {
			Dictionary action = (Dictionary)node.get("A");
			
			if (action != null) {
				AnnotationActions.removePageReferences(node, "A", action, pageObject);
			}
		}
		
		for(int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			
			if (action instanceof GotoPageAction) {
				if (((GotoPageAction)action).getPage() == page) {
					actions.remove(i);
					i--;
				}
			}
		}
		
		// Children are cleaned as well, down the whole subtree.
		for(int i = 0; i < children.size(); i++) {
			((OutlineBookmark)children.get(i)).removePageReferences(pageObject, page);
		}
	}

	/**
	 * Assigns <code>parent</code> to this bookmark else ignore he assignment.
	 * 
	 * @param parent new bookmark parent
	 */
	public void setParent(OutlineBookmark parent) {
		if (parent instanceof OutlineBookmark) {
			this.parent = parent;
		}
	}

	/**
	 * Add <code>bookmark</code> as a new bookmark child in position <code>index</code>.
	 * 
	 * @param bookmark new bookmark to be added
	 * @param index	position of the inserted bookmark
	 */
	public void insertChild(OutlineBookmark bookmark, int index) {
		if (bookmark instanceof OutlineBookmark) {
			try {
				// Linked before insertElementAt for the same reason as in addChild: linkAt needs
				// the old positions.
				if (node != null) {
					linkAt(bookmark, index);
				}
				
				if (children == null) {
					children = new Vector<Bookmark>();
				}
				
				children.insertElementAt(bookmark, index);
				bookmark.setParent(this);
				
				updateCount();
			} catch (PDFException pe) {
				pe.printStackTrace();
			}
		}
	}

	public void copyChildren(PDFDocument document, OutlineBookmark source, Hashtable map, Destinations fd, ActionContext actionContext) throws PDFException {
		for(int i = 0; i < source.getChildCount(); i++) {
			OutlineBookmark child = (OutlineBookmark)source.childAt(i);
			
			// The copy loses its Parent, gets its references remapped through map, and addChild
			// then links Parent, Prev and Next to this node.
			Dictionary cloned = (Dictionary)child.node.copy();
			
			cloned.remove(PARENT_KEY);
			
			cloned.remapReferences(map);
			
			addChild(new OutlineBookmark(this, cloned, this.pages,  document, fd, actionContext, true));
		}
	}

	public void setTitleValue(Object value) {
		if (value != null) {
			setTitle(value.toString());
		}
	}

	public void setActions(Vector actionList) throws PDFException {
		// The in-memory list is rebuilt only through addAction, which also writes each action into
		// the A chain.
		this.actions = new Vector<Action>();
		
		if (node != null) {
			// The old chain is dropped so the new actions start a fresh A entry.
			node.remove("A");
		}
			
		if (actionList != null) {
			for(int i = 0; i < actionList.size(); i++) {
				addAction((Action)actionList.get(i));
			}
		}
	}

	public int indexOfChild(Bookmark obj) {
		return children == null ? -1 : children.indexOf(obj);
	}

	public Bookmark childAt(int index) {
		// Throws for an index outside 0 to getChildCount() - 1.
		return children == null ? null : children.get(index);
	}
	
	/**
	 * The parent must be an OutlineBookmark; its removeChild also unlinks the dictionaries.
	 */
	public void detach() {
		((OutlineBookmark)getParent()).removeChild(this);
	}

	/**
	 * adds new child to this node (and adjusts the parent-child relation and the prev/next)
	 * @param child
	 * @throws PDFException 
	 */
	public void addChild(OutlineBookmark child) throws PDFException {
		if (children == null) {
			children = new Vector<Bookmark>();
		}
		
		// Linked before children.add so appendLink still sees the old child count.
		if (node != null) {
			appendLink(child);
		}
		
		children.add(child);
		
		child.setParent(this);
		
		updateCount();
	}

	@Override
	public Vector<Action> getActions() {
		// This is the live list, not a copy.
		return actions;
	}

	@Override
	public int getBookmarkIndex(Bookmark child) {
		return child instanceof OutlineBookmark ? indexOfChild(child) : -1;
	}

	@Override
	public Bookmark getChildBookmarkAt(int index) {
		return childAt(index);
	}

	@Override
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	@Override
	public Vector<Bookmark> getChildren() {
		return children;
	}

	@Override
	public Bookmark getParentBookmark() {
		return getParent();
	}

	@Override
	public int getTextColor() {
		return textColor;
	}

	@Override
	public int getTextStyle() {
		return textStyle;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Bookmark insertChildBookmark(String label, int index)
			throws PDFException {
    	OutlineBookmark b = new OutlineBookmark(this);
		
		if (node != null) {
			b.node = new Dictionary();
		}
		
		b.setTitle(label);
		
		insertChild(b, index);
		
		return b;
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void removeChildBookmark(int childIndex) throws PDFException {
		removeChildAt(childIndex);
	}

	@Override
	public void setOpen(boolean open) {
		this.open = open;
	}

	@Override
	public void setTextColor(int newColor) {
		this.textColor = newColor;
		
		if (node != null) {
			ArrayObject cArr = new ArrayObject();
			// The inverse of reading C: a red of 127 is stored as about 0.498.
			cArr.add(new RealNumber(Color.red(newColor) / 255.0));
			cArr.add(new RealNumber(Color.green(newColor) / 255.0));
			cArr.add(new RealNumber(Color.blue(newColor) / 255.0));
			node.set("C", cArr);
		}
	}

	@Override
	public void setTextStyle(int newStyle) {
		this.textStyle = newStyle;
		
		if (node != null) {
			node.set("F", new IntegerNumber(newStyle));
		}
	}

	@Override
	public void setTitle(String newTitle) {
		this.title = newTitle;
		
		if (node != null) {
			node.set("Title", new StringObject(newTitle));
		}
	}
	
	@Override
	public String toString() {
		return title;
	}
}
