import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuState {
	
	public int stateId; // menu id
	
	public int selectedIndex; // Index of selected item 
	
	public int forwardId; // menu id
	public int backId; // menu id
	public int forwardAction;
	public int backAction;
	public int forwardLink;
	public int backLink;
	
	public int titleId; // title id, wrt MapBrowser.strings
	public String title; // truncated title ready to display
	
	public MapBrowser owner;
	// Common properties: size, background, item style
	/**
	 * True if the whole state should be buffered.
	 */
	public boolean buffered;
	
	private Image buffer;
	private Graphics bufferGraphics;
	
	public boolean enabled;

	// Scrolling properties
	public int scrollY;  // current vertical offset of state contents
	public int scrollTarget;  // target Y offset of the view (used for scrolling)
	private int scrollStep;  // current speed of the view during scrolling	
	public int displayMode;
	
	// Layout properties
	public int posX, posY;  // x,y position of viewport
	public int width, height;  // viewport size
	public int contentHeight;  // total height of item contents	
	
	public int paddingTop, paddingBottom;
	public int paddingLeft, paddingRight;
	
	public int scrollbarWidth; // scrollbar width; 0 if no scrollbar
	
	public boolean dirty;
	private boolean repaintBackground;  // true if the background needs repainting
	private boolean repaintScrollbar;  // true if the scrollbar needs repainting
	private boolean needsLayout;  // true if the state must be marked for repainting before next repaint
	private boolean needsRepaint = true;  // true if the menu state will be completely repainted (offscreen buffer)
	public boolean needsReload;
	public int focus;
	
	public int layoutMode;
	
	public int blinkCount = 0; // how many times should the state be blinked
	
	public MenuItem[] items;  // List of menu items
	public int itemCount;  // number of items on this menu
	
	public boolean hasBackground;  // this menu uses a tiled bitmap background
	
	public boolean singleSelectable; // first and last focusable items are the same
	
	public static String[] categoryKeys, iconPaths;
	
	static {
		categoryKeys = new String[] {"all", "best", "nearest", "clothes", "health", "auto", "technic", "furniture", "children",
				"beauty", "underwear", "books", "presents", "rest", "travelling", "restaurants", "jewelery", "others"};
		iconPaths = new String[] {"/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.png", "/6.png", "/7.png", "/8.png",
				"/9.png", "/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/16.png", "/17.png",
				"/18.png", "/19.png"};
	}
	
	public MenuState(MapBrowser owner, int id) {
		
		this.owner = owner;
		stateId = id;
		
		// -1 marks no link, action, target or title.
		forwardId = backId = -1;
		forwardLink = backLink = -1;
		forwardAction = backAction = -1;
		titleId = -1;
		focus = 0;
		needsReload = true;
		displayMode = 0;
		singleSelectable = false;
		dirty = false;
	    enabled = true;
	}
	
	/**
	 * Adds a new menu item at the end of the list.
	 * @return New menu item added.
	 */
	public final MenuItem addItem() {
		if(items == null) {
			items = new MenuItem[16];
		}
		items[itemCount] = new MenuItem(this);
		items[itemCount].index = itemCount;
		itemCount++;
		// Grows as soon as the array is full, so the next addItem or insertItem always has a free
		// slot. For example, adding the 16th item grows the array from 16 to 80.
		if(itemCount >= items.length) {
			ensureCapacity(itemCount + 64);
		}
		return items[itemCount - 1];
	}
	
	/**
	 * Insert new menu item at the specified position.
	 */
	public final MenuItem insertItem(int n) {
		if(items == null) {
			items = new MenuItem[16];
		}
		// Shifts items[n..itemCount-1] up one slot, which relies on the free slot that the growth
		// rule keeps. n must be between 0 and itemCount. Shifted items keep their old index until
		// onChange renumbers them.
		for(int i = itemCount - 1; i >= n; i--) {
			items[i + 1] = items[i];
		}
		items[n] = new MenuItem(this);
		items[n].index = n;
		itemCount++;
		if(itemCount >= items.length) {
			ensureCapacity(itemCount + 64);
		}
		return items[n];
	}
	
	public final void selectItem(int index) {
		// An invalid or non-selectable index resets selectedIndex to 0 and clears owner.menuItem,
		// but leaves the existing highlight flags untouched.
		if(items == null || index < 0 || index >= itemCount || items[index] == null || !items[index].selectable) {
			owner.menuItem = null;
			selectedIndex = 0;
			return;
		}
		for(int i = 0; i < itemCount; i++) {
			items[i].highlighted = false;
			items[i].focused = false;
		}
		// The previously selected item ends up focused but not highlighted. If index equals
		// selectedIndex, the block below turns it back to highlighted.
		if(selectedIndex < itemCount && items[selectedIndex] != null) {
			items[selectedIndex].highlighted = false;
			items[selectedIndex].focused = true;
			items[selectedIndex].changed = true;
			// If the previously selected item is not on the screen
			// repaint the screen
			if(	items[selectedIndex].top + items[selectedIndex].marginTop - scrollY +
			        paddingTop < 0
			        ||
			        items[selectedIndex].top + items[selectedIndex].marginTop +
			        items[selectedIndex].height + items[selectedIndex].marginBottom - scrollY +
			        paddingTop >= height) {
				owner.requestRepaint();  
			}
		}
		selectedIndex = index;
		if(selectedIndex < itemCount) {
			if(items[selectedIndex] != null) {
				items[selectedIndex].highlighted = true;
				items[selectedIndex].focused = false;
				items[selectedIndex].changed = true;
			}
			owner.menuItem = items[selectedIndex];
		} else {
			owner.menuItem = null;
		}
	}
	
	public final int findFirstFocusable() {
		for(int i = 0; i < itemCount; i++) {
			if(items[i].selectable && items[i].visible) {
				return i;
			}
		}
		return -1;
	}
	
	public final int findLastFocusable() {
		for(int i = itemCount - 1; i >= 0; i--) {
			if(items[i].selectable && items[i].visible) {
				return i;
			}
		}
		return -1;
	}
	
	public final void selectFirstFocusable() {
		int i = findFirstFocusable();
		if(i != -1) {
			selectItem(i);
		}
	}
	
	/**
	 * Matches textId first and falls back to the item id. Returns null when neither matches.
	 */
	public final MenuItem findItemByTextId(int textId) {
		for(int i = 0; i < itemCount; i++) {
			if(items[i].textId == textId) {
				return items[i];
			}
		}
		for(int i = 0; i < itemCount; i++) {
			if(items[i].id == textId) {
				return items[i];
			}
		}
		return null;
	}
	
	private MenuItem findItemByText(String text) {
		for(int i = 0; i < itemCount; i++) {
			if(items[i].text != null && items[i].text.equals(text))
				return items[i];
		}
		for(int i = 0; i < itemCount; i++) {
			// Second pass compares against the string table, for items whose label comes from
			// textId rather than text.
			if(items[i].textId != -1 && MapBrowser.strings[items[i].textId].equals(text)) {
				return items[i];
			}
		}
		return null;
	}
	
	/**
	 * Return the menu item located at the specified vertical offset. If none, null is returned.
	 */
	public final MenuItem hitTest(int y) {
		for(int i = 0; i < itemCount; i++) {
			if(!items[i].visible) {
				continue;
			}
			// y is in content coordinates, the same space as item.top, not screen coordinates. The
			// range is half-open, so y == top + height belongs to the next item. Hidden or not yet
			// laid-out items never match.
			if(items[i].laidOut && items[i].top <= y && items[i].top + items[i].height > y) {
				return items[i];
			}
		}
		return null;
	}
	
	/**
	 * Copies every slot of the old array, so capacity must be at least old.length; the callers
	 * always pass itemCount + 64.
	 */
	private void ensureCapacity(int capacity) {
		MenuItem[] old = items;
		items = null;
		items = new MenuItem[capacity];
		int count = old.length;
		for(int i = 0; i < count; i++) {
			items[i] = old[i];
		}
		old = null;
		System.gc();
	}
	
	private void clearItems() {
		itemCount = 0;
		items = null;
		System.gc();
	}
	
	public final void reset()
	{
		clearItems();
		scrollY = 0;
		scrollTarget = 0;
		focus = 0;
		needsReload = true;
		owner.initPage(this);
	}
	
	public final void paint(Graphics g) {
		// Layout requests are folded into a full dirty mark only at paint time, so several
		// requestRedraw calls cost one repaint.
		if(needsLayout) {
			needsLayout = false;
			markDirty();
		}
		
		// State 12 is drawn over the state below it in the page stack
		if(stateId == 12) {
			// Paints the state below first, so this state is drawn over it. pageStack must hold at
			// least two entries here.
			MenuState state = owner.pages[owner.pageStack[1]];
			state.paint(g);
		}
		
		Graphics gfx = buffered ? bufferGraphics : g;
		
		if(buffered) {
			bufferGraphics.translate(-posX, -posY);
		}
		
		switch(stateId) {
			case 6:
				// The map state redraws only after markDirty sets needsRepaint. Other paints leave
				// the map untouched.
				if(needsRepaint) {
					needsRepaint = false;
					owner.drawMapBackground(gfx);
					owner.drawMap(gfx);
					owner.drawOffers(gfx);
					if(owner.tileServer == 0)
						owner.drawMapFooter(gfx);
					
					owner.drawCenterMarker(gfx);
					
					for(int i = 0; i < itemCount; i++) {
						MenuItem item = items[i];
						owner.paintItem(gfx, item);
					}
					
					owner.drawOverlayInfo(gfx);
				}
				break;
			
			default:
				if(repaintBackground) {  // window background has been damaged
					repaintBackground = false;
					
					if(hasBackground) // Draw the tiled background and the framed box
					{
						drawBackground(gfx);
						MapBrowser.drawFramedBox(gfx, posX, posY, width, height, 10, 0xFFFFFF);
					} else  // This state uses the default background
					{
						gfx.setClip(posX, posY, width, height);
						gfx.setColor(0xFFFFFF);
						gfx.fillRect(posX, posY, width, height);
					}
				}
				
				if(items != null) {
					for(int i = 0; i < itemCount; i++) {
						MenuItem item = items[i];
						owner.paintItem(gfx, item);
					}
				}
				
				if(repaintScrollbar)
				{
					repaintScrollbar = false;
					drawScrollbar(gfx);
				}
				break;
		}
		
		if(buffered) {
			bufferGraphics.translate(posX, posY);
			g.setClip(posX, posY, width, height);
			g.drawImage(buffer, posX, posY, 0);
		}
	}
	
	public final void animateScroll() {
		if(scrollY != scrollTarget) {
			owner.requestRepaint();
		}
		// Steps by scrollStep while at least one full step remains, then snaps to the target, so
		// scrolling never overshoots. For example, from 0 to 23 with step 4: 4, 8, ..., 20, then
		// 23.
		if(scrollStep > 0 && scrollTarget - scrollY >= scrollStep || scrollStep < 0 && scrollTarget - scrollY <= scrollStep) {
			scrollY += scrollStep;
		} else {
			scrollY = scrollTarget;
		}
		if(stateId == 6) {
			owner.updateTiles();
		}
	}
	
	public final void onHide(int backwardState) {
		switch(stateId) {
			case 6:
				owner.onMapHidden();
				break;
			
			default:
				break;
		}
	}
	
	public final void onShow(int forwardState) {
		selectItem(selectedIndex);
		switch(stateId) {
			case 6: {
				owner.onMapShown();
				break;
			}
			
			// The third item can be selected only if the second item has text
			case 13:
				// Assumes this state has at least three items.
				items[2].selectable = !("".equals(items[1].text));
				break;
			default:
				break;
		}
		if(hasBackground) {
			blinkCount = 1;
		}
		requestRedraw();
	}
	
	public final void onInit(int srcState) {
		// A negative srcState gives no source state; states 1 and 12 dereference it and so need a
		// valid source.
		MenuState sourceState = (srcState >= 0) ? owner.pages[srcState] : null;
		
		switch(stateId) {
			case 1: {
				// Take the title of the source state
				titleId = sourceState.titleId;
				// Show the item with text #244 only if the selected source item has a link
				MenuItem link = sourceState.items[sourceState.selectedIndex];
				findItemByTextId(244).visible = link != null && link.link != null;
				layoutTop();
				break;
			}
			
			case 9: {
				int wrapWidth = owner.screenWidth - paddingLeft - paddingRight;
				MapBrowser.setFontIndex(0);
				items[0].text = MapBrowser.wrapString(items[0].text, wrapWidth);
				items[0].lineCount = MapBrowser.countLines(items[0].text);
				break;
			}
			
			case 12: {
				titleId = sourceState.titleId;
				clearItems();
				owner.initPage(this);
				// Runs twice: in the second pass layoutItems decides the scrollbar against the
				// panel height computed by the first pass rather than the stale one.
				layoutBelowSelection();
				layoutBelowSelection();
				break;
			}
			
			default:
				break;
		}
		
		scrollY = 0;
		scrollTarget = 0;
		
		// Set the initial selection
		if(stateId == 12) {
			MenuItem item;
			if((item = findItemByText(sourceState.items[sourceState.selectedIndex].text)) != null) {
				selectItem(item.index);
			} else {
				selectFirstFocusable();
			}
			autoScroll();
			// Jumps straight to the target so the panel opens already scrolled to its selection,
			// without animating.
			scrollY = scrollTarget;
		} else {
			selectFirstFocusable();
		}
		MapBrowser.setFontIndex(1);
		// Set window title
		int maxWidth = owner.screenWidth - 20 * 2;
		// titleId must index MapBrowser.strings; the constructor default of -1 would throw here.
		// The width leaves 20 pixels on each side.
		title = MapBrowser.truncateString(MapBrowser.strings[titleId], maxWidth);
		
		onChange();
		
		if(buffered) {
			// Created after onChange so the buffer matches the final viewport size. The buffer is
			// not recreated by resize.
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}
	}
	
	public final void onChange() {
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Measure all items
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.measureItem(item);
		}
		
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Arrange items vertically on the menu, calculate content height
		layoutItems();
		
		// Calculate the final width/height of each item
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.layoutItem(item);
		}
		
		// Renumbers after insertItem may have left stale indexes.
		for (int i=0; i<itemCount; i++)
			items[i].index = i;
		
		// Also true when nothing is focusable, since both searches then return -1.
		singleSelectable = (findFirstFocusable() == findLastFocusable());
		
		autoScroll();
		requestRedraw();
	}
	
	// -------------------------------------------------------------------------
	// Layout management
	// -------------------------------------------------------------------------
	
	public final void applyDefaultLayout() {
		// Default menu layout fills the screen below the top bar and above the bottom bar.
		posX = 0;
		posY = owner.topBarHeight;
		width = owner.screenWidth;
		height = owner.screenHeight - owner.topBarHeight - owner.bottomBarHeight;
		paddingTop = paddingBottom = 0;
		paddingLeft = paddingRight = 0;
		
		layoutMode = 1;
	}
	
	private void layoutCentered() {
		paddingTop = paddingBottom = 5;
		paddingLeft = paddingRight = 5;
		width = owner.screenWidth;
		// get content height required for vertical setup
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Measure all items
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.measureItem(item);
		}
		
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Arrange items vertically on the menu, calculate content height
		layoutItems();
		// now arrange horizontally
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.layoutItem(item);
		}
		
		int w = 0;
		for(int i = 0; i < itemCount; i++) {
			if(items[i].visible && items[i].width > w) {
				w = items[i].width;
			}
		}
		width = w + paddingLeft + paddingRight;
		height = contentHeight + paddingTop + paddingBottom;
		// center the box horizontally, above the bottom bar
		posX = (owner.screenWidth - width) / 2;
		posY = owner.screenHeight - owner.bottomBarHeight - height;
		
		layoutMode = 2;
	}
	
	public final void layoutTop() {
		paddingTop = paddingBottom = 4;
		paddingLeft = paddingRight = 4;
		width = owner.screenWidth;
		// get content height required for vertical setup
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Measure all items
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.measureItem(item);
		}
		
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Arrange items vertically on the menu, calculate content height
		layoutItems();
		// now arrange horizontally
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.layoutItem(item);
		}
		
		int w = 0;
		for(int i = 0; i < itemCount; i++) {
			if(items[i].visible && items[i].width > w) {
				w = items[i].width;
			}
		}
		width = w + paddingLeft + paddingRight;
		height = contentHeight + paddingTop + paddingBottom;
		// place the box at the left edge, above the bottom bar
		posX = 0;
		posY = owner.screenHeight - owner.bottomBarHeight - height;
		
		layoutMode = 3;
	}
	
	/**
	* Layouts small panel that pops up next to the currently selected item
	* of the first state in the page stack.
	*/
	private void layoutBelowSelection() {
		paddingTop = paddingBottom = 5;
		paddingLeft = paddingRight = 5;
		width = owner.screenWidth;
		// get content height required for vertical setup
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Measure all items
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.measureItem(item);
		}
		
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.setItemMargins(item);
		}
		
		// Arrange items vertically on the menu, calculate content height
		layoutItems();
		// now arrange horizontally
		int scb = scrollbarWidth;
		scrollbarWidth = 0;
		
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			MapBrowser.layoutItem(item);
		}
		
		// calculate the width of the widest widget
		int w = 0;
		for(int i = 0; i < itemCount; i++) {
			if(items[i].visible && items[i].width > w) {
				w = items[i].width;
			}
		}
		
		// get the selected item on top selection menu
		MenuState top = owner.pages[owner.pageStack[0]];
		MenuItem selectedItem = top.items[top.selectedIndex];
		
		width = w + paddingLeft + paddingRight + scb;
		height = contentHeight + paddingTop + paddingBottom;
		
		// The panel is capped at half the height of the page it pops up from.
		if(height > top.height / 2) {
			height = top.height / 2;
		}
		
		// the position below the selected item
		int belowY = top.posY + top.paddingTop + selectedItem.top + selectedItem.marginTop - top.scrollY + selectedItem.height;
		// Opens below the selected item if it fits above the bottom bar, otherwise flips to just
		// above the item.
		if((belowY + height) < (owner.screenHeight - owner.bottomBarHeight)) {
			posX = selectedItem.left;
			posY = belowY;
		} else {
			posX = selectedItem.left;
			posY = belowY - selectedItem.height - height;
		}
		
		layoutMode = 4;
	}
	
	public final void resize() {
		switch(layoutMode) {
			case 1:
				applyDefaultLayout();
				break;
			case 2:
				layoutCentered();
				break;
			case 3:
				layoutTop();
				break;
			case 4:
				layoutBelowSelection();
				break;
			default:
				break;
		}
		
		// Exceptions are printed and swallowed, so a failure in the text update also skips
		// clampScroll.
		try {
			// Re-wrap and measure all the items
			
			onChange();
			
			for(int i = 0; i < itemCount; i++) {
				MenuItem item = items[i];
				MapBrowser.instance.updateItemText(item);
			}
			
			// Measured again because updateItemText may change item text and therefore item sizes.
			onChange();
			
			// Sanitize the scroll values that might get stale after the resize
			clampScroll(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Arranges items vertically on the menu.
	 */
	private void layoutItems() {
		int top = 0;
		for(int i = 0; i < itemCount; i++) {
			MenuItem item = items[i];
			
			item.left = 0;
			item.top = top;
			
			// Hidden items still get a top but take no vertical space.
			if(item.visible) {
				top += item.marginTop;
				top += item.height;
				top += item.marginBottom;
			}
			
			item.laidOut = true;
		}
		contentHeight = top;
		
		// Sets also the scrollbar width
		scrollbarWidth = contentHeight <= height ? 0 : 4;
	}
	
	// -------------------------------------------------------------------------
	// Scrolling
	// -------------------------------------------------------------------------
	
	/**
	 * Make sure the selected item (item under the selectedItemIndex) is fully
	 * visible, calculate the desired scroll position.
	 */
	public final void autoScroll() {
		if(itemCount == 0) {
			return;
		} else if(selectedIndex >= itemCount) {
			return;
		} else if(items[selectedIndex] == null) {
			return;
		} else if(!items[selectedIndex].selectable) {
			return;
		}
		
		try {
			MenuItem item = null;
			
			int scrollItemIndex = selectedIndex;

			int prevY; // item vertical offset
			int scrollPixels;

			// Move down over the visible non-selectable items that reach below the viewport
			while(		scrollItemIndex < itemCount - 1 &&
			        items[scrollItemIndex + 1].selectable == false &&
			        items[scrollItemIndex + 1].visible == true &&
			        items[scrollItemIndex + 1].top - scrollY + paddingTop + items[scrollItemIndex + 1].height + items[scrollItemIndex + 1].marginTop + items[scrollItemIndex + 1].marginBottom >= height - paddingBottom)
				++scrollItemIndex;
			
			// Move up over the visible non-selectable items above the viewport
			while(		scrollItemIndex > 0 &&
			        items[scrollItemIndex - 1].selectable == false &&
			        items[scrollItemIndex - 1].visible == true &&
			        items[scrollItemIndex - 1].top - scrollY + paddingTop < 0)
				--scrollItemIndex;
			
			item = items[scrollItemIndex];
			
			prevY = item.top - scrollY + paddingTop;
			scrollPixels = height - paddingTop - paddingBottom;
			
			int elementHeight = (item.height + item.marginTop + item.marginBottom);
			
			if(prevY < 0) // item top above the viewport?
				scrollTarget = item.top;
			if(prevY + elementHeight >= height - paddingBottom) // item bottom below viewport?
				scrollTarget = item.top + elementHeight - scrollPixels;
			
			// Set the scrolling speed based on destination
			scrollStep = (scrollTarget - scrollY) / 5;
			if(scrollStep == 0 && scrollTarget > scrollY) {
				scrollStep = 1;
			}
			if(scrollStep == 0 && scrollTarget < scrollY) {
				scrollStep = -1;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Clamps the target scroll position to the contents, and also the current
	 * one when skipScroll is set; otherwise recalculates the scroll rate.
	 */
	public final void clampScroll(boolean skipScroll) {
		int pageHeight = height - paddingTop - paddingBottom;
		
		// The maximum offset is contentHeight - pageHeight. For example, 500 - 140 = 360.
		if(contentHeight <= pageHeight) {
			// Contents do not fill out the whole window height
			scrollTarget = 0;
			if(skipScroll) {
				scrollY = 0;
			}
		} else {
			// Contents longer than the viewport
			if(scrollTarget < 0) {
				scrollTarget = 0;
			}
			if(scrollTarget > contentHeight - pageHeight) {
				scrollTarget = contentHeight - pageHeight;
			}
			if(skipScroll) {
				if(scrollY < 0) {
					scrollY = 0;
				}
				if(scrollY > contentHeight - pageHeight) {
					scrollY = contentHeight - pageHeight;
				}
			}
		}
		
		// Only when the current position is not clamped is the speed recomputed toward the new
		// target.
		if(!skipScroll) {
			scrollStep = (scrollTarget - scrollY) / 5;
			if(scrollStep == 0 && scrollTarget > scrollY) {
				scrollStep = 1;
			}
			if(scrollStep == 0 && scrollTarget < scrollY) {
				scrollStep = -1;
			}
		}
	}
	
	private void clampScrollPosition() {
		clampScroll(true);
	}
	
	public final void scrollBy(int yoffset, int scrollRate)
	{
		scrollTarget = scrollY + yoffset;
		
		clampScrollPosition();
		
		// When the clamped target equals scrollY, the old step is kept; animateScroll then simply
		// stays on the target.
		if(scrollTarget > scrollY) {
			scrollStep = scrollRate;
		}
		if(scrollTarget < scrollY) {
			scrollStep = -scrollRate;
		}
	}
	
	public final void addScroll(int pixels) {
		scrollTarget += pixels;
		
		clampScrollPosition();
		
		// Set the scrolling speed based on destination
		scrollStep = (scrollTarget - scrollY) / 5;
		if(scrollStep == 0 && scrollTarget > scrollY) {
			scrollStep = 1;
		}
		if(scrollStep == 0 && scrollTarget < scrollY) {
			scrollStep = -1;
		}
	}
	
	// -------------------------------------------------------------------------
	// Rendering
	// -------------------------------------------------------------------------
	
	private void drawScrollbar(Graphics g) {
		if(contentHeight <= height) {
			scrollbarWidth = 0;
			return;
		} else {
			scrollbarWidth = 4;
		}
		int h, th; // slider dimensions
		
		h = height;
		
		// Calculate slider height
		th = h * height / contentHeight;
		if(th < 18) // ensure the slider is not too small
		{
			th = 18;
		}
		
		int sx, sy;
		sx = width - scrollbarWidth;
		// Calculate slider top Y offset
		sy = (h - th) * scrollY / (contentHeight - h);
		
		// Should the slider exceed the content bottom, truncate it.
		if(sy + th > h) {
			th = h - sy;
		}
		
		// convert to screen position
		int top = posY;
		sy += posY;
		
		// Draw scroll border, fill and slider
		g.setClip(sx, top, scrollbarWidth, h);
		g.setColor(0xFFFFFF);
		g.fillRect(sx, top, scrollbarWidth, h);
		
		// Draw scroll bar track
		g.setClip(sx, top, scrollbarWidth, h);
		g.setColor(0xCDCDCD);
		g.fillRect(sx + 1, top, scrollbarWidth - 1, h);
		
		// Draw slider border
		g.setClip(sx + 1, sy, scrollbarWidth - 2 + 1, th);
		g.setColor(0x000000);
		g.drawRect(sx + 1, sy, scrollbarWidth - 2 + 1, th - 1);
		
		g.setClip(sx, top, scrollbarWidth, h);
		g.setColor(0x000000);
		g.drawRect(sx, sy + 1, scrollbarWidth - 1 + 1, th - 2 - 1);
		
		// Draw slider fill
		g.setColor(0xF05923);
		g.fillRect(sx + 1, sy + 1, scrollbarWidth - 2 + 1, th - 2);
	}
	
	/**
	 * Draw the tiled blinking background while blinkCount is positive.
	 */
	private void drawBackground(Graphics g) {
		// Each call draws the 32-pixel tiles once, decrements blinkCount and asks for another
		// repaint. onShow sets blinkCount to 1, so this gives a single tiled frame.
		if(blinkCount > 0) {
			int w = owner.screenWidth;
			int h = owner.screenHeight;
			int size = 32;
			g.setClip(0, 0, w, h);
			for(int x = 0; x < w; x += size) {
				for(int y = 0; y < h; y += size) {
					g.drawImage(MapBrowser.images[17], x, y, 0);
				}
			}
			owner.requestRepaint();
			--blinkCount;
		}
	}
	
	private void markDirty() {
		repaintBackground = true;
		needsRepaint = true;
		// Mark each menu item as changed
		for(int i = 0; i < itemCount; i++) {
			items[i].changed = true;
		}
		
		// repaint scrollbar in display mode 0 or when this is the current page
		if(displayMode == 0 || owner.currentPage == this) {
			repaintScrollbar = true;
		}
	}
	
	// -------------------------------------------------------------------------
	// Miscellaneous
	// -------------------------------------------------------------------------
	
	/**
	 * Request a complete menu repaint; state 12 also marks the state below it.
	 */
	public final void requestRedraw() {
		needsLayout = true;
		
		// State 12 paints its parent underneath itself, so the parent must be relaid out as well.
		if(stateId == 12) {
			MenuState parentState = owner.pages[owner.pageStack[1]];
			parentState.needsLayout = true;
		}
	}
	
	public final String toString() {
		String s = "";
		s += "id = " + stateId + "\n";
		s += "    selectedItemIndex = " + selectedIndex + "\n";
		s += "    scrollY = " + scrollY + "\n";
		s += "    forwardId = " + forwardId + "\n";
		s += "    forwardLink = " + forwardLink + "\n";
		s += "    forwardAction = " + forwardAction + "\n";
		s += "    backId = " + backId + "\n";
		s += "    backLink = " + backLink + "\n";
		s += "    backAction = " + backAction + "\n";
		for(int i = 0; i < itemCount; i++) {
			s += "item #" + i + ":\n" + items[i];
		}
		return s;
	}
}
