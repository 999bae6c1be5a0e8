/*
 * Keeps one tab's stack of pages, with its selected index, state and screen geometry, and routes
 * keys, clicks, soft commands, menus and painting for that stack. addItem trims pages through
 * updatePages and selects the new page, and selectIndex sizes the tab bar and page; most handlers
 * then work on currentDisplayItem, the selected sub-page of a tabbed page. Keys go from
 * handleCommand to the tab bar, the overlay, the child view or routeCommand, and soft commands
 * pass through navigateTo to navigateToTarget. paint draws the title, the tab bar and the content
 * through a shared off-screen image, and asks for further frames while scrolling or fading
 * continues. updateMenuItems enables menu items before a menu is shown, and applyMenuItem runs
 * them.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

// Container for a tab panel with its pages, menus and scroll state.
public final class TabContainer
{
  /**
   * The canvas that owns this container; it supplies screen size, command targets, shared images
   * and screen opening. dispose sets it to null, and requestRepaint checks for null before using
   * it.
   */
  private MainCanvas appContext = null;
  /**
   * Used by navigateTo to hand soft commands to the parent's overlay, and by updateMenuItems (menu
   * type -121, item 103) to read the parent's displayed page.
   */
  public TabContainer parentContainer = null;
  /**
   * Left soft command used when the displayed page has no child view. handleCommandFor (-2020)
   * navigates to it only when it is the canvas root target or the overlay's back command.
   */
  public SoftCommand homeTarget = null;
  /**
   * Right soft command that getFallbackTarget returns when the displayed page has no child view.
   */
  public SoftCommand fallbackTarget = null;
  public SoftCommand pendingTarget = null;
  /**
   * Page stack in navigation order; selectedIndex points into it. addItem appends, and updatePages
   * with level 8 removes. dispose sets it to null, and itemAt then returns null for every index.
   */
  public Vector items;
  /**
   * Side map of pages keyed by string, filled by putItem and drained by removeItem. It is separate
   * from items, and clearItems discards every page it still holds.
   */
  private Hashtable itemsByKey = new Hashtable();
  /**
   * -1 until the first successful selectIndex; itemAt rejects -1, so getCurrentItem and
   * currentDisplayItem return null for a container with no selection.
   */
  public int selectedIndex = -1;
  public BackgroundTask inputHandler = null;
  /**
   * Background task tied to this container. setActiveHandler cancels a replaced task, setState(0)
   * and dispose cancel it, and paintHint shows titleText only while it is set.
   */
  public BackgroundTask activeHandler = null;
  /**
   * isActive is true for 1 and 3, isSuspended only for 1, and dispose sets 2. Many menu items and
   * navigation commands are refused while isActive is true.
   */
  public byte state = 0;
  /**
   * 0 is a plain tab. Any value above 0 makes isNavigating true, which caps addItem at three pages
   * and blocks canNavigate. Value 2 also marks added pages, moves the indicator and enables
   * getPreviousContainer.
   */
  public byte kind = 0;
  /**
   * Hint text drawn by paintHint; setTitle sets it, and setState(0 or 3) clears it when this
   * container is the one on screen.
   */
  private String titleText = null;
  /**
   * Value copied into the shared indicator by paintIndicator; setState(1) resets it to 0.
   */
  public int progress = 0;
  /**
   * When set, handleCommand gives it every key not taken by the tab bar and returns, and
   * navigateTo attaches soft commands to it before any page view sees them. setOverlay requires it
   * to be non-null.
   */
  public BaseHandler overlay = null;
  public Object tag = null;
  public byte[] payload = null;
  public static Object lockObject;
  /**
   * 1 while a fling runs: updateScroll then uses adjustSpeed instead of easing. adjustSpeed sets
   * it back to 0 once both stored velocities are zero.
   */
  public static int flingMode;
  /**
   * paint resets this each call and sets it only when the page content area was painted in that
   * call.
   */
  public boolean dirty = false;
  /**
   * One-byte descriptor passed to RecordSet.readInt by paintMessage, handleMessage and
   * openContextMenu to read back the entryData index that createMessage wrote into each entry.
   */
  public static byte[] defaultFlags;
  /**
   * The container's own menu, used when the displayed page has no child view; showMenuFrom sets
   * it, getActiveMenu returns it and reopenMenu shows it again.
   */
  private Menu pendingPopup = null;
  /**
   * Menu placed at a position by showMenuAt, painted by paintOverlay and closed first by
   * closeMenus.
   */
  public Menu popup = null;
  /**
   * Width assumed by openContextMenu to centre a menu opened with no position: a 240-pixel screen
   * gives x = (240 - 100) / 2 = 70.
   */
  private static int defaultWidth;
  /**
   * Set by a press (action 0) outside every open menu; only a release (action 2) that follows such
   * a press closes the menu chain in routeMenuKey, and the flag is then cleared.
   */
  private boolean pressedOutside = false;
  /**
   * Allows one hint after a type-0 menu item in applyMenuItem; the first hint shown clears it for
   * the life of the container.
   */
  private boolean hintEnabled = true;
  /**
   * Title bar size, set by showTitle to the view width and the canvas header height.
   */
  private short titleBarWidth;
  private short titleBarHeight;
  /**
   * 0 shows the title bar: paint draws it, layoutItems places the tab bar and page below it, and
   * paintIndicator adds its height when this is not 2. It starts at 2 and only showTitle changes
   * it.
   */
  private byte layoutMode = 2;
  /**
   * Tab bar position inside the view; layoutItems sets the y, selectIndex sets width and height
   * when a page with a tab bar is selected.
   */
  public short tabBarY;
  public short tabBarWidth;
  public short tabBarHeight;
  /**
   * Height that selectIndex gives the tab bar when the selected page has one;
   * staticSuperCleaningRoutine resets it to 0.
   */
  public static byte defaultTabBarHeight;
  /**
   * 0 means the tab bar is shown and applyBarCommand accepts keys; 2 means no bar. setBarMode
   * changes it and reports whether it differed.
   */
  public byte barMode = 2;
  /**
   * Page content area: below the title bar and tab bar, full view width, and the view height minus
   * both bars, as computed by layoutItems.
   */
  public short pageY;
  public short pageWidth;
  public short pageHeight;
  /**
   * Optional bar at the bottom of the page area; layoutItems places it there and subtracts its
   * height from the height given to the page.
   */
  public ScrollBar scrollBar;
  /**
   * Container rectangle on screen; the constructor puts it below the canvas top inset, and paint
   * clips and translates to it. The setters below only store values.
   */
  public short viewX;
  public short viewY;
  public short viewWidth;
  public short viewHeight;

  /**
   * Sets the static state when the class loads; staticClinitSuperClone repeats the same
   * assignments, and staticSuperCleaningRoutine undoes them.
   */
  static
  {
    // Reports the class as loaded before the static fields are assigned.
    MultiME.classLoaded("l");
    lockObject = new Object();
    flingMode = 0;
    defaultFlags = new byte[]
        { 2 };
    defaultWidth = 100;
  }

  /**
   * Plain tab container: kind 0, the canvas root target as left command and no right command.
   */
  public TabContainer(MainCanvas appContext)
  {
    this(appContext, (byte) 0, appContext.rootTarget, null);
  }

  // Initializes the tab container with the given configuration.
  public TabContainer(MainCanvas context, byte containerKind, SoftCommand homeTarget, SoftCommand fallbackTarget)
  {
    // The page vector must exist before setOverlay, because setOverlay reaches currentDisplayItem
    // through showMenuFrom; with no selection that lookup simply yields null.
    this.appContext = context;
    this.kind = containerKind;
    this.items = new Vector();
    this.viewX = 0;
    // The view starts below the top inset and fills the rest of the screen: a 240x320 screen with
    // a 20-pixel inset gives view 0,20,240,300.
    int i = context.getTopInset();
    this.viewWidth = (short) context.screenWidth;
    this.viewY = (short) i;
    this.viewHeight = (short) (context.screenHeight - i);
    // context.overlay must be non-null here, since setOverlay reads its menu.
    setOverlay(context.overlay);
    this.homeTarget = homeTarget;
    this.fallbackTarget = fallbackTarget;
    this.pendingTarget = null;
    // With the initial barMode and layoutMode of 2, neither bar is counted, so the page area
    // equals the view: pageY 0, pageWidth 240, pageHeight 300 in the example above.
    layoutItems();
  }

  // Stores a page by key, discarding all stored pages once the map holds more than one.
  public final void putItem(MessageBuffer buffer, String key)
  {
    // The map is cleared before the new put whenever it already holds two or more entries, so it
    // never exceeds two after a call. With keys a and b stored, putting c discards both and leaves
    // only c, even when c equals a.
    if (this.itemsByKey.size() > 1)
    {
      clearItems();
    }
    // Hashtable rejects a null key or value with a NullPointerException.
    this.itemsByKey.put(key, buffer);
  }

  // Retrieves and removes a stored page from the map.
  public final MessageBuffer removeItem(String key)
  {
    // Keys that TextUtil.isEmpty rejects return null before the map is read.
    if (TextUtil.isEmpty(key))
    {
      return null;
    }
    MessageBuffer buffer;
    // A found page is removed, so a second call with the same key returns null.
    if ((buffer = (MessageBuffer) this.itemsByKey.get(key)) != null)
    {
      this.itemsByKey.remove(key);
    }
    return buffer;
  }

  /**
   * Installs the overlay and hands its menu to showMenuFrom, which stores it on the page's child
   * view when one is shown, otherwise as pendingPopup.
   */
  public final void setOverlay(BaseHandler overlay)
  {
    this.overlay = overlay;
    showMenuFrom(this.overlay.menu);
  }

  // Returns the left soft command, taken from the page's child view when it has one.
  public final SoftCommand getActiveTarget()
  {
    MessageBuffer buffer;
    // The child view's command is used only when the page has a child, the container is not in
    // state 1 and no dialog is open; any other case falls back to homeTarget.
    if ((buffer = currentDisplayItem()) != null && buffer.hasChild() && !isSuspended()
        && !MainCanvas.isDialogOpen())
    {
      return ((BaseHandler) buffer.child).leftCommand;
    }
    return this.homeTarget;
  }

  // Returns the right soft command, taken from the page's child view when it has one.
  public final SoftCommand getFallbackTarget()
  {
    MessageBuffer buffer;
    // Same conditions as getActiveTarget; the fallback is fallbackTarget.
    if ((buffer = currentDisplayItem()) != null && buffer.hasChild() && !isSuspended()
        && !MainCanvas.isDialogOpen())
    {
      return buffer.child.rightCommand;
    }
    return this.fallbackTarget;
  }

  /**
   * Only stores the values; they appear on the next paint through paintIndicator and paintHint.
   */
  public final void setTitle(String title, int progress)
  {
    this.progress = progress;
    this.titleText = title;
  }

  // Sets the container state to the given value.
  public final void setState(int containerState)
  {
    // Setting the current state again does nothing: no repaint and no handler cancel.
    if (this.state == containerState)
    {
      return;
    }
    this.state = (byte) containerState;
    // The repaint effects apply only when the canvas currently shows this container; the state
    // itself is stored in every case.
    if (this.appContext.activeContainer() == this)
    {
      switch (containerState)
      {
        case 0:
        case 3:
          // States 0 and 3 drop the hint text, so paintHint shows nothing until a new title is
          // set.
          this.titleText = null;
          this.appContext.repaintAll();
          break;
        // Entering state 1 restarts the progress at 0; the repaint is skipped while the canvas
        // reports busy.
        case 1:
          this.progress = 0;
          if (!MainCanvas.isBusy())
          {
            this.appContext.repaintAll();
          }
          break;
        default:
          break;
      }
    }
    // State 0 cancels and drops the background task even when another container is on screen.
    if (this.activeHandler != null && containerState == 0)
    {
      this.activeHandler.cancel();
      this.activeHandler = null;
    }
  }

  public final void refreshCurrent()
  {
    // Forgets the saved scroll position of the displayed page, then setState(0) cancels the task
    // and, on the active container, clears the hint and repaints.
    clearScrollStart(currentDisplayItem());
    setState(0);
  }

  public final boolean isMenuAvailable()
  {
    // A visible menu makes the menu unavailable. Otherwise it is available only for a kind-0
    // container with a menu bar, a displayed page without a child view, no fullscreen mode and no
    // open dialog.
    Menu menu;
    if ((menu = getActiveMenu()) != null && menu.visible)
    {
      return false;
    }
    MessageBuffer buffer = currentDisplayItem();
    if (Context.hasMenuBar() && buffer != null && !buffer.hasChild() && !isNavigating()
        && !MainCanvas.isFullscreen() && this.kind == 0 && !MainCanvas.isDialogOpen())
    {
      return true;
    }
    return false;
  }

  public final void setActiveHandler(BackgroundTask handler)
  {
    // A different task replaces the old one only after the old one is cancelled; passing null
    // cancels the current task and clears the field.
    if (this.activeHandler != null && handler != this.activeHandler)
    {
      this.activeHandler.cancel();
    }
    this.activeHandler = handler;
  }

  private MessageBuffer itemAt(int index)
  {
    // Bounds-checked lookup that returns null for a negative or too large index and after dispose.
    if (index >= 0 && this.items != null && index < this.items.size())
    {
      return (MessageBuffer) this.items.elementAt(index);
    }
    return null;
  }

  public final void setItemAt(int index, MessageBuffer buffer)
  {
    // Vector.setElementAt throws ArrayIndexOutOfBoundsException for an index outside the vector.
    // Replacing the selected slot reruns selectIndex so the new page gets the tab bar and page
    // size.
    this.items.setElementAt(buffer, index);
    if (index == this.selectedIndex)
    {
      selectIndex(this.selectedIndex);
    }
    buffer.owner = this;
  }

  public final void clearItems()
  {
    // After dispose the map is null and nothing is discarded.
    if (this.itemsByKey != null && !this.itemsByKey.isEmpty())
    {
      Enumeration enumeration = this.itemsByKey.elements();
      while (enumeration.hasMoreElements())
      {
        ((MessageBuffer) enumeration.nextElement()).discard();
      }
      this.itemsByKey.clear();
    }
  }

  /**
   * Calls with level 8 remove pages instead of advancing them; see updatePages.
   */
  public final boolean dispatchKey(int keyAction, int keyArg)
  {
    // With checkOnly false, updatePages asks Context.canHandle(keyAction) after each load step and
    // returns true as soon as that is refused; level is keyArg and the range is the whole stack.
    return updatePages(keyAction, keyArg, 0, -1, false);
  }

  public final void preloadPages()
  {
    // Level 1 over all pages: each page is stepped 1, 2, 3, 4 (step 2 loads, step 4 preloads)
    // until it meets a step whose flag its loadState already has.
    updatePages(-1, 1, 0, -1, true);
  }

  public final void dropOtherPages()
  {
    // Level 8 over the whole stack removes and unloads every page except the selected one.
    updatePages(-1, 8, 0, -1, true);
  }

  public final void selectPreviousItem()
  {
    // findSelectable returns -1 when the neighbour is missing or hidden, and selectIndex ignores
    // -1, so nothing changes in that case.
    selectIndex(findSelectable(-1));
  }

  public final void selectNextItem()
  {
    selectIndex(findSelectable(1));
  }

  // Selects the page at the given index and refreshes the view.
  public final void selectIndex(int index)
  {
    // An index outside the stack changes nothing and sends no event.
    if (this.items != null && index >= 0 && index <= this.items.size() - 1)
    {
      this.selectedIndex = index;
      MessageBuffer buffer;
      // The tab bar decision is made on the displayed page, which for a tabbed page is its
      // selected sub-page. The canvas relayouts only when barMode actually changes.
      if ((buffer = currentDisplayItem()).hasTabBar())
      {
        if (setBarMode(0))
        {
          this.tabBarWidth = this.viewWidth;
          this.tabBarHeight = defaultTabBarHeight;
          this.appContext.relayout();
        }
      }
      else if (setBarMode(2))
      {
        this.appContext.relayout();
      }
      // The page refreshes its own layout first, then takes the page area size when its width or
      // height differs from it.
      buffer.updateLayout();
      if (buffer.width != this.pageWidth || buffer.height != this.pageHeight)
      {
        buffer.setWidth(this.pageWidth);
        buffer.setHeight(this.pageHeight);
      }
      // The tracker is reset only when more than two pages are stacked.
      if (this.items.size() > 2)
      {
        Tracker.reset();
      }
      // Posts the same event value that updateScroll sends to request another frame.
      this.appContext.sendEvent(112);
    }
  }

  private int findSelectable(int direction)
  {
    // Only the direct neighbour is checked: a hidden neighbour yields -1 even when a visible page
    // lies beyond it.
    int index = TextUtil.nextIndex(this.items, this.selectedIndex, direction, false);
    MessageBuffer buffer;
    if ((buffer = itemAt(index)) != null && !buffer.isHidden())
    {
      return index;
    }
    return -1;
  }

  public final void clearAll()
  {
    // Releases each page and empties the stack; selectedIndex is left unchanged.
    int length = this.items.size();
    for (int i = 0; i < length; i++)
    {
      MessageBuffer buffer;
      if ((buffer = (MessageBuffer) this.items.elementAt(i)) != null)
      {
        buffer.release();
      }
    }
    this.items.removeAllElements();
  }

  public final int indexOf(MessageBuffer buffer)
  {
    // Matches by identity, not equals; -1 when the page is not in the stack.
    int length = this.items.size();
    for (int i = 0; i < length; i++)
    {
      if (itemAt(i) == buffer)
      {
        return i;
      }
    }
    return -1;
  }

  public final void dispose()
  {
    // The cancelled task gets a Thread.yield so its thread can run before the references are
    // cleared.
    if (this.activeHandler != null)
    {
      this.activeHandler.cancel();
      Thread.yield();
    }
    this.activeHandler = null;
    this.inputHandler = null;
    // clearAll runs before items is set to null because it iterates the vector.
    clearAll();
    clearItems();
    this.appContext = null;
    this.pendingPopup = null;
    this.popup = null;
    this.homeTarget = null;
    this.fallbackTarget = null;
    this.pendingTarget = null;
    this.scrollBar = null;
    this.items = null;
    this.itemsByKey = null;
    this.titleText = null;
    // State 2 is neither active nor suspended, so isActive is false afterwards.
    this.state = 2;
    this.tag = null;
    this.payload = null;
    Context.collectGarbage();
  }

  public final MessageBuffer getCurrentItem()
  {
    MessageBuffer buffer = null;
    try
    {
      // Any exception from the lookup leaves the result null.
      buffer = itemAt(this.selectedIndex);
    }
    catch (Exception e)
    {
    }
    return buffer;
  }

  // Returns the page currently shown; for a tabbed page this is its selected sub-page.
  public final MessageBuffer currentDisplayItem()
  {
    MessageBuffer buffer;
    // Only pages in mode 1 with a non-empty pages vector resolve to a sub-page. Each pages element
    // is an Object[] holding name, icon and the sub-page at index 2.
    if ((buffer = getCurrentItem()) != null && buffer.pages != null && !buffer.pages.isEmpty()
        && buffer.mode == 1)
    {
      byte selection;
      // An out-of-range selection falls back to the first tab: selection 7 with three pages shows
      // pages[0].
      if ((selection = buffer.selection) < 0 || selection >= buffer.pages.size())
      {
        selection = 0;
      }
      return (MessageBuffer) ((Object[]) buffer.pages.elementAt(selection))[2];
    }
    return buffer;
  }

  public final boolean isActive()
  {
    // True for states 1 and 3; used to refuse navigation, menu items and tab bar moves while set.
    if (this.state != 1 && this.state != 3)
    {
      return false;
    }
    return true;
  }

  private boolean isSuspended()
  {
    // Only state 1 counts, so state 3 still lets the child view's soft commands through.
    if (this.state == 1)
    {
      return true;
    }
    return false;
  }

  public final boolean isHandlerBusy()
  {
    // False when no task is set, as well as when the task has stopped running.
    if (this.activeHandler != null && this.activeHandler.isRunning())
    {
      return true;
    }
    return false;
  }

  public final void dispatchCommand(int action)
  {
    // Starts with no handled flags, so the tab bar gets the first look at the command.
    handleCommand(action, 0, new int[]
        { 0 });
  }

  // Routes a key to the tab bar, the overlay, the page's child view or the page itself.
  public final void handleCommand(int action, int arg, int[] handled)
  {
    MessageBuffer buffer;
    // The tab bar sees the key first; when it sets flag 4 in handled, nothing else processes the
    // key.
    if ((buffer = currentDisplayItem()) != null && buffer.hasTabBar())
    {
      applyBarCommand(action, arg, handled);
    }
    if (!TextUtil.hasFlag(handled[0], 4))
    {
      // The overlay takes every remaining key and returns before the second tab bar pass.
      if (this.overlay != null)
      {
        this.overlay.onData(action, arg, handled);
        return;
      }
      if (buffer != null && buffer.hasChild())
      {
        buffer.child.onData(action, arg, handled);
      }
      else
      {
        routeCommand(action, arg, handled);
      }
      // When the page's handler leaves flag 4 set, the tab bar processes the key again with the
      // flags the page wrote into handled.
      if (TextUtil.hasFlag(handled[0], 4) && buffer.hasTabBar())
      {
        applyBarCommand(action, arg, handled);
      }
    }
  }

  // Handles navigation keys on the current page and requests the resulting repaint.
  public final void routeCommand(int action, int arg, int[] handled)
  {
    MessageBuffer buffer = currentDisplayItem();
    // Global commands are mapped to screens first; only direction keys, key 8, navigation keys and
    // -2035 then move the page.
    handleCommandFor(action, arg, buffer);
    if (buffer != null && (Keys.isDirectionKey(action) || action == 8 || Keys.isNavigationKey(action) || action == -2035))
    {
      // isRow and isCol choose one of three behaviours per key: row pages move by a fraction of
      // the page size, col pages scroll a step or defer to buffer.handle, and other pages scroll
      // and then move focus.
      boolean isRow = buffer.isRow();
      boolean isCol = buffer.isCol();
      int flags = 0;
      // The scroll target before the key is kept so that any change to it drops the saved scroll
      // position below.
      short prevX = buffer.targetX;
      int prevY = buffer.targetY;
      switch (action)
      {
        case -2035:
          // When the message bar is active, -2035 only deactivates it and leaves the page alone.
          if (this.appContext.messageBar.isActive() && action == -2035)
          {
            this.appContext.messageBar.setActive(false);
            break;
          }
          // Scroll panels and row pages bring the text area into view with adjustTouchPosition;
          // other pages activate their focused element.
          if (buffer.isScrollPanel() && action == -2035 || buffer.isRow())
          {
            adjustTouchPosition(buffer);
            flags = 2359418;
            break;
          }
          flags = buffer.activateFocused();
          break;
        case -2034:
        case 5:
        {
          // Row pages move by a sixteenth of the width for key 5 and a quarter for -2034, in page
          // units: a 240-pixel width gives 15 versus 60 before toPageUnits.
          if (isRow)
          {
            if (action == 5)
            {
              flags = buffer.moveBy(arg, action, buffer.toPageUnits(buffer.width >>> 4), 0, handled);
              break;
            }
            flags = buffer.moveBy(arg, action, buffer.toPageUnits(buffer.width >>> 2), 0, handled);
            break;
          }
          if (isCol)
          {
            // For -2034 a col page scrolls sideways when its content is wider than the view,
            // otherwise down one step; key 5 goes to buffer.handle.
            if (action == -2034)
            {
              if (buffer.contentSize > buffer.width)
              {
                flags = buffer.scrollTo(1, 0) ? 112 : 0;
                break;
              }
              flags = buffer.scrollTo(0, 1) ? 112 : 0;
              break;
            }
            flags = buffer.handle(action, arg, handled);
            break;
          }
          boolean changed;
          // Other pages try to scroll first; moveFocus receives whether that scroll failed,
          // together with the direction.
          if (changed = buffer.scrollTo(0, 1))
          {
            flags = 112;
          }
          flags |= buffer.moveFocus(!changed, 1);
          break;
        }
        case -2033:
        case 2:
        {
          // Mirror of the previous case with negative steps.
          if (isRow)
          {
            if (action == 2)
            {
              flags = buffer.moveBy(arg, action, -buffer.toPageUnits(buffer.width >>> 4), 0, handled);
              break;
            }
            flags = buffer.moveBy(arg, action, -buffer.toPageUnits(buffer.width >>> 2), 0, handled);
            break;
          }
          if (isCol)
          {
            if (action == -2033)
            {
              if (buffer.contentSize > buffer.width)
              {
                flags = buffer.scrollTo(-1, 0) ? 112 : 0;
                break;
              }
              flags = buffer.scrollTo(0, -1) ? 112 : 0;
              break;
            }
            flags = buffer.handle(action, arg, handled);
            break;
          }
          boolean changed;
          if (changed = buffer.scrollTo(0, -1))
          {
            flags = 112;
          }
          flags |= buffer.moveFocus(!changed, -1);
          break;
        }
        case -2032:
        case 6:
          // Row pages move down by a sixteenth of the height for key 6 and scroll one line for
          // -2032; col pages scroll down for -2032 and defer key 6; other pages move focus
          // forward.
          if (isRow)
          {
            if (action == 6)
            {
              flags = buffer.moveBy(arg, action, 0, buffer.toPageUnits(buffer.height >>> 4), handled);
              break;
            }
            flags = buffer.scrollLine(1) ? 112 : 0;
            break;
          }
          if (isCol)
          {
            if (action == -2032)
            {
              flags = buffer.scrollTo(0, 1) ? 112 : 0;
              break;
            }
            flags = buffer.handle(action, arg, handled);
            break;
          }
          flags = buffer.moveFocusBy(1, arg, handled);
          break;
        case -2031:
        case 1:
          // Mirror of the previous case upwards.
          if (isRow)
          {
            if (action == 1)
            {
              flags = buffer.moveBy(arg, action, 0, -buffer.toPageUnits(buffer.height >>> 4), handled);
              break;
            }
            flags = buffer.scrollLine(-1) ? 112 : 0;
            break;
          }
          if (isCol)
          {
            if (action == -2031)
            {
              flags = buffer.scrollTo(0, -1) ? 112 : 0;
              break;
            }
            flags = buffer.handle(action, arg, handled);
            break;
          }
          flags = buffer.moveFocusBy(-1, arg, handled);
          break;
        case 8:
          switch (arg)
          {
            // Argument 0 moves the shared cursor to the selection start on a col page, or to the
            // centre of the page's first rectangle, then shows it.
            case 0:
            {
              Cursor cursor = Cursor.get();
              if (buffer.isCol())
              {
                int[] position = this.appContext.getPosition(buffer, buffer.selectionStartX, buffer.selectionStartY);
                cursor.x = (short) position[0];
                cursor.y = (short) position[1];
              }
              else
              {
                Vector rects;
                if ((rects = buffer.getRects()) != null && rects.size() > 0)
                {
                  int[] rect = (int[]) ((Object[]) rects.elementAt(0))[1];
                  int[] position = this.appContext.getPosition(buffer, rect[0], rect[1]);
                  // Centre of the first rectangle: rect {10, 20, 40, 16} at view position (p0, p1)
                  // puts the cursor at (p0 + 20, p1 + 8).
                  cursor.x = (short) (position[0] + rect[2] / 2);
                  cursor.y = (short) (position[1] + rect[3] / 2);
                }
              }
              Cursor.get().show(buffer, 0);
              break;
            }
            case 2:
              // Argument 2 acts only while no touch is active. Here action is 8, so only row pages
              // adjust their position; other pages activate the focused element only when 8 is the
              // canvas fire key.
              if (!MainCanvas.touchActive)
              {
                int result;
                if (buffer.isScrollPanel() && action == -2035 || buffer.isRow())
                {
                  adjustTouchPosition(buffer);
                  result = 2359418;
                }
                else
                {
                  if (action != MainCanvas.fireKey)
                  {
                    break;
                  }
                  result = buffer.activateFocused();
                }
                flags = result;
              }
              break;
            default:
              break;
          }
          break;
        default:
          // Other navigation keys clear handled and change nothing on the page.
          handled[0] = 0;
          break;
      }
      // A moved scroll target makes the saved scroll position stale, so it is dropped.
      if (prevX != buffer.targetX || prevY != buffer.targetY)
      {
        clearScrollStart(buffer);
      }
      byte[] code;
      // A hovered entry of type 60 adds 0x70 (112) to the event flags.
      if ((code = MessageBuffer.getItem(buffer.hoverSet, buffer.hoverIndex)) != null && code[0] == 60)
      {
        flags |= 0x70;
      }
      MainCanvas.getInstance().sendEvent(flags);
    }
    // These are set and the canvas refreshed for every command, including ones this method
    // ignored.
    MainCanvas.dirtyFlag = true;
    MainCanvas.keyHandled = true;
    MainCanvas.getInstance().refresh();
  }

  // Translates a key command into a screen to open or a soft command to run.
  public final void handleCommandFor(int action, int arg, MessageBuffer buffer)
  {
    MainCanvas canvas;
    byte screen;
    // Each case may log a usage code and chooses a screen id; cases that break share the single
    // openScreen call at the end, and cases that return open nothing.
    switch (action)
    {
      case -20106:
        BackgroundTask.log(1, 74);
        canvas = this.appContext;
        screen = 122;
        break;
      case -2036:
        BackgroundTask.log(1, 8);
        canvas = this.appContext;
        screen = 23;
        break;
      case -2030:
        canvas = this.appContext;
        screen = -13;
        break;
      case -2029:
        canvas = this.appContext;
        screen = -12;
        break;
      case -2028:
        // A player child view takes command 8 instead of opening screen 31.
        if (buffer.child instanceof PlayerView)
        {
          ((PlayerView) buffer.child).command((byte) 8);
          return;
        }
        canvas = this.appContext;
        screen = 31;
        break;
      case -2027:
        BackgroundTask.log(1, 77);
        if (canNavigate(false))
        {
          canvas = this.appContext;
          screen = 62;
          break;
        }
        return;
      case -2026:
        // This case opens its screen and repaints directly instead of using the shared call.
        BackgroundTask.log(1, 29);
        if (canNavigate(false))
        {
          this.appContext.openScreen((byte) 61);
          this.appContext.repaint();
          return;
        }
        return;
      case -2025:
        BackgroundTask.log(1, 79);
        canvas = this.appContext;
        screen = 120;
        break;
      case -2024:
        BackgroundTask.log(1, 83);
        canvas = this.appContext;
        screen = 53;
        break;
      case -2023:
        BackgroundTask.log(1, 26);
        canvas = this.appContext;
        screen = 45;
        break;
      case -2022:
        BackgroundTask.log(1, 21);
        canvas = this.appContext;
        screen = 34;
        break;
      case -2021:
        BackgroundTask.log(1, 24);
        canvas = this.appContext;
        screen = 33;
        break;
      case -2020:
        // Navigates home only when homeTarget is the canvas root target or the overlay's back
        // command.
        if (this.homeTarget != this.appContext.rootTarget
            && (this.overlay == null || this.homeTarget != this.overlay.backCommand))
        {
          return;
        }
        navigateTo(this.homeTarget);
        return;
      case -2019:
        BackgroundTask.log(1, 32);
        canvas = this.appContext;
        screen = -100;
        break;
      case -2018:
        BackgroundTask.log(1, 81);
        canvas = this.appContext;
        screen = 124;
        break;
      case -2017:
        BackgroundTask.log(1, 75);
        canvas = this.appContext;
        screen = 123;
        break;
      case -2015:
        BackgroundTask.log(1, 20);
        if (canNavigate(false))
        {
          canvas = this.appContext;
          screen = 89;
          break;
        }
        return;
      case -2014:
        BackgroundTask.log(1, 6);
        if (canNavigate(false))
        {
          canvas = this.appContext;
          screen = 44;
          break;
        }
        return;
      case -2013:
        BackgroundTask.log(1, 4);
        canvas = this.appContext;
        screen = 5;
        break;
      case -2012:
        BackgroundTask.log(1, 15);
        if (canNavigate(false))
        {
          canvas = this.appContext;
          screen = 13;
          break;
        }
        return;
      case -2011:
        BackgroundTask.log(1, 13);
        // Opening screen 24 needs at least two tabs on the canvas.
        if (MainCanvas.getInstance().tabs.size() < 2)
        {
          return;
        }
        canvas = this.appContext;
        screen = 24;
        break;
      case -2010:
        // Only plain containers (kind 0 or below) open screen 21.
        if (this.kind <= 0)
        {
          BackgroundTask.log(1, 11);
          canvas = this.appContext;
          screen = 21;
          break;
        }
        return;
      case -2009:
        BackgroundTask.log(1, 85);
        canvas = this.appContext;
        screen = 22;
        break;
      case -2008:
        BackgroundTask.log(1, 2);
        if (canNavigate(false))
        {
          canvas = this.appContext;
          screen = 4;
          break;
        }
        return;
      case -2007:
        BackgroundTask.log(1, 10);
        canvas = this.appContext;
        screen = 28;
        break;
      case -2006:
        BackgroundTask.log(1, 3);
        canvas = this.appContext;
        screen = 2;
        break;
      case -2005:
        // canNavigate(true) checks the selected page rather than its displayed sub-page, and the
        // log runs only after the check passes.
        if (canNavigate(true))
        {
          BackgroundTask.log(1, 17);
          canvas = this.appContext;
          screen = 12;
          break;
        }
        return;
      case -2004:
        if (canNavigate(true))
        {
          BackgroundTask.log(1, 16);
          canvas = this.appContext;
          screen = 11;
          break;
        }
        return;
      case -2003:
        BackgroundTask.log(1, 19);
        canvas = this.appContext;
        screen = 102;
        break;
      case -2002:
        if (canNavigate(false))
        {
          BackgroundTask.log(1, 18);
          canvas = this.appContext;
          screen = 14;
          break;
        }
        return;
      case -2001:
        // goBack needs a plain container, an unlocked page and a canvas that is not hidden.
        if (this.kind <= 0 && !buffer.isLocked() && !MainCanvas.isHidden())
        {
          BackgroundTask.log(1, 1);
          goBack();
          return;
        }
        return;
      case -11:
        // Opens screen 12 only with argument 2 and when command target slot 3 holds the canvas
        // option command.
        if (this.appContext.getCommandTarget(3) == this.appContext.optionCommand && arg == 2)
        {
          BackgroundTask.log(1, 17);
          canvas = this.appContext;
          screen = 12;
          break;
        }
        return;
      case -8:
        BackgroundTask.log(1, 13);
        if (MainCanvas.getInstance().tabs.size() < 2)
        {
          return;
        }
        canvas = this.appContext;
        screen = 24;
        break;
      case -7:
        // Keys -7, -6 and 8 with argument 2 navigate to the command targets of slots 3, 1 and 2.
        navigateTo(this.appContext.getCommandTarget(3));
        return;
      case -6:
        navigateTo(this.appContext.getCommandTarget(1));
        return;
      case 8:
        if (arg != 2)
        {
          return;
        }
        navigateTo(this.appContext.getCommandTarget(2));
        return;
      default:
        return;
    }
    canvas.openScreen(screen);
  }

  // Routes a soft command to the overlay, the page's child view or this container.
  private void navigateTo(SoftCommand target)
  {
    // A null target is ignored.
    if (target == null)
    {
      return;
    }
    MessageBuffer buffer = currentDisplayItem();
    // While the canvas is hidden it handles the target itself. Otherwise the order is this
    // overlay, the parent's overlay, the page's child view, then navigateToTarget.
    if (MainCanvas.isHidden())
    {
      this.appContext.navigate(target);
      return;
    }
    if (this.overlay != null)
    {
      this.overlay.attach(target);
      return;
    }
    if (this.parentContainer != null && this.parentContainer.overlay != null)
    {
      this.parentContainer.overlay.attach(target);
      return;
    }
    if (buffer != null && buffer.hasChild())
    {
      buffer.child.attach(target);
      return;
    }
    navigateToTarget(target);
  }

  // Runs the action bound to a soft command.
  public final void navigateToTarget(SoftCommand target)
  {
    // The menu is read before dispatch so the root, menu and select targets can show it.
    Menu popupMenu = getActiveMenu();
    // Text selection gets the first chance; when it consumes the target none of the branches run,
    // but the repaint at the end still happens.
    if (!TextSelection.getInstance().handleCommand(target))
    {
      // With no menu set, the root target is compared against the remaining targets.
      if (popupMenu != null && target == this.appContext.rootTarget)
      {
        showMenu(popupMenu);
      }
      else if (target == this.appContext.focusTarget)
      {
        // The focus target runs the focus menu's current selection only while that menu is in mode
        // 0.
        if (this.appContext.focusMenu.mode == 0)
        {
          this.appContext.focusMenu.select(this.appContext.focusMenu.selection);
        }
      }
      else if (target == this.appContext.menuTarget)
      {
        showMenu(popupMenu);
      }
      else if (target == this.appContext.upTarget)
      {
        this.appContext.closeScreens(2);
      }
      else if (target == this.appContext.selectTarget)
      {
        showMenu(popupMenu);
      }
      else if (target == this.appContext.closeTarget)
      {
        this.appContext.closeCurrent();
      }
      else if (target == this.appContext.backTarget)
      {
        refreshCurrent();
      }
      else if (target == this.appContext.editTarget)
      {
        applyListSelection(currentDisplayItem());
      }
      else if (target == this.appContext.playTarget)
      {
        this.appContext.handleAction((byte) 100, (byte) -128, currentDisplayItem());
        // Play and stop set confirmState to 1; the exit target quits only when confirmState is
        // still 0.
        MainCanvas.getInstance().confirmState = 1;
      }
      else if (target == this.appContext.stopTarget)
      {
        this.appContext.closeCurrent();
        MainCanvas.getInstance().confirmState = 1;
      }
      else if (target == this.appContext.previewTarget)
      {
        // Moves the tab selection of the selected (not displayed) page one step forward.
        moveTabSelection(getCurrentItem(), 1);
      }
      else if (target == this.appContext.moreTarget)
      {
        this.appContext.showMore();
      }
      else if (target == this.appContext.moreTarget)
      {
        this.appContext.closeCurrent();
      }
      else if (target == Controller.get().exitCommand)
      {
        this.appContext.handleAction((byte) -126, (byte) 8, null);
      }
      else if (target == this.appContext.cancelTarget)
      {
        refresh();
      }
      else if (target == this.appContext.primaryTarget)
      {
        MainCanvas canvas;
        int messageId;
        // Actions.run results: -2 and -1 show string-table messages 261 and 262, 0 closes the
        // current screen, and any other value does nothing.
        switch (Actions.getInstance().run(currentDisplayItem(), 0))
        {
          case -2:
            canvas = this.appContext;
            messageId = 261;
            canvas.showMessage(StringTable.get(messageId));
            break;
          case -1:
            canvas = this.appContext;
            messageId = 262;
            canvas.showMessage(StringTable.get(messageId));
            break;
          case 0:
            this.appContext.closeCurrent();
            break;
          default:
            break;
        }
      }
      else if (target == this.appContext.secondaryTarget)
      {
        MainCanvas canvas;
        int messageId;
        switch (Actions.getInstance().run(currentDisplayItem(), 1))
        {
          case -2:
            canvas = this.appContext;
            messageId = 261;
            canvas.showMessage(StringTable.get(messageId));
            break;
          case -1:
            canvas = this.appContext;
            messageId = 262;
            canvas.showMessage(StringTable.get(messageId));
            break;
          case 0:
            this.appContext.closeCurrent();
            break;
          default:
            break;
        }
      }
      else if (target == this.appContext.mediaTarget)
      {
        this.appContext.getMediaBar().toggle();
      }
      else if (target == this.appContext.deleteTarget)
      {
        this.appContext.openScreen((byte) 24);
      }
      else if (target == this.appContext.settingsTarget)
      {
        // settings[0] holds field names and settings[1] their values. Each of the six named fields
        // sets its clear flag to whether its value is non-empty: "ext:cookies" with value "on"
        // sets clearFlags[4] true. Fields not present keep their previous flag.
        String[][] settings = currentDisplayItem().document.getSettings();
        for (int i = 0; i < settings[0].length; i++)
        {
          if ("ext:page_cache".equals(settings[0][i]))
          {
            Settings.clearFlags[0] = !settings[1][i].equals("");
          }
          else if ("ext:input_history".equals(settings[0][i]))
          {
            Settings.clearFlags[1] = !settings[1][i].equals("");
          }
          else if ("ext:access_history".equals(settings[0][i]))
          {
            Settings.clearFlags[2] = !settings[1][i].equals("");
          }
          else if ("ext:access_flow_rate".equals(settings[0][i]))
          {
            Settings.clearFlags[3] = !settings[1][i].equals("");
          }
          else if ("ext:cookies".equals(settings[0][i]))
          {
            Settings.clearFlags[4] = !settings[1][i].equals("");
          }
          else if ("ext:form_password".equals(settings[0][i]))
          {
            Settings.clearFlags[5] = !settings[1][i].equals("");
          }
        }
        MainCanvas.getInstance().applyClearFlags(Settings.clearFlags);
        this.appContext.closeCurrent();
      }
      else if (target == this.appContext.aboutTarget)
      {
        this.appContext.closeCurrent();
      }
      else if (target == this.appContext.exitTarget)
      {
        this.appContext.closeCurrent();
        MainCanvas canvas;
        if ((canvas = MainCanvas.getInstance()).confirmState == 0)
        {
          canvas.quit();
        }
      }
      else if (target.id != -1 && target.id != -128)
      {
        this.appContext.openScreen((byte) target.id);
      }
    }
    MainCanvas.getInstance().repaint();
  }

  public final void refresh()
  {
    MessageBuffer buffer;
    // Requires a displayed page; only page-type pages reset their scroll before the repaint.
    if ((buffer = currentDisplayItem()).isPage())
    {
      buffer.resetScroll();
    }
    requestRepaint();
  }

  public final void goBack()
  {
    // Opens screen 1 with no checks; callers such as handleCommandFor do the checking.
    this.appContext.openScreen((byte) 1);
  }

  // Moves the tab selection of a tabbed page one step in the given direction.
  public final void moveTabSelection(MessageBuffer buffer, int direction)
  {
    // A null buffer means the selected page.
    MessageBuffer messageBuffer = buffer == null ? getCurrentItem() : buffer;
    byte newSelection = 0;
    int tabCount = this.appContext.order.length;
    int itemCount = messageBuffer.pages.size();
    // Finds the position of the current selection in the canvas order; if it is absent the new
    // selection stays 0.
    for (int i = 0; i < tabCount; i++)
    {
      if (this.appContext.order[i] != messageBuffer.selection)
      {
        continue;
      }
      // The step wraps around the order: with five slots, moving forward from position 4 lands on
      // position 0. A slot naming a tab past the last page jumps back itemCount - 1 positions:
      // three pages, position 2, forward gives order[0].
      if ((newSelection = this.appContext.order[(i + direction + tabCount) % tabCount]) > itemCount - 1)
      {
        newSelection = this.appContext.order[i - direction * (itemCount - 1)];
      }
      break;
    }
    confirmOption(messageBuffer, newSelection);
    requestRepaint();
  }

  public final void confirmOption(MessageBuffer buffer, int value)
  {
    // After setOption changes the selection, currentDisplayItem resolves to the newly selected
    // sub-page, and openSubpage loads that page.
    setOption(buffer, value);
    openSubpage(currentDisplayItem());
    this.appContext.repaintAll();
  }

  // Selects a tab of a tabbed page and keeps the selected tab inside the visible strip.
  public final void setOption(MessageBuffer buffer, int value)
  {
    // Null buffers, pages without tabs and values past the last tab are ignored.
    if (buffer == null || buffer.pages == null || value > buffer.pages.size() - 1)
    {
      return;
    }
    buffer.selection = (byte) value;
    byte firstVisibleTab;
    // Strips with more than five tabs scroll from the first visible tab, and the
    // strip keeps the new tab within five slots.
    if ((firstVisibleTab = buffer.firstVisibleTab) >= 0 && buffer.isScrollable()
        && buffer.pages.size() > 5)
    {
      // Finds where the new tab and the first visible tab sit in the canvas order; the scan stops
      // once both are found.
      int tabCount = this.appContext.order.length;
      int oldIdx = -1;
      int newIdx = -1;
      for (int i = 0; i < tabCount; i++)
      {
        if (this.appContext.order[i] == value)
        {
          newIdx = i;
        }
        else if (this.appContext.order[i] == firstVisibleTab)
        {
          oldIdx = i;
        }
        if (oldIdx != -1 && newIdx != -1)
        {
          break;
        }
      }
      // Keeps the strip covering oldIdx to oldIdx + 4: a tab before the strip becomes its first
      // tab, and one more than four positions after makes the strip end on it. oldIdx 2 and newIdx
      // 7 give order[3], so positions 3 to 7 are shown.
      if (newIdx < oldIdx)
      {
        buffer.firstVisibleTab = this.appContext.order[newIdx];
      }
      else if (newIdx - 4 > oldIdx)
      {
        buffer.firstVisibleTab = this.appContext.order[newIdx - 4];
      }
    }
    // Sends the value that paint tests before drawing the tab bar.
    this.appContext.sendEvent(32);
    // With layoutFlag 1 the newly selected tab's page starts with no focused element.
    if (buffer.layoutFlag == 1)
    {
      MessageBuffer messageBuffer = (MessageBuffer) ((Object[]) buffer.pages
          .elementAt(buffer.selection))[2];
      messageBuffer.focusSet = null;
      messageBuffer.focusIndex = -1;
    }
  }

  // Loads the first sub-page of the page through a "t:slp:" request.
  public final boolean openSubpage(MessageBuffer record)
  {
    // A null record means the displayed page; the player view is prepared before the sub-page
    // check.
    MessageBuffer buffer = record == null ? currentDisplayItem() : record;
    PlayerView.prepare(buffer);
    if (buffer.subpages == null || buffer.subpages.size() == 0)
    {
      return false;
    }
    // Only the first sub-page URL is used, prefixed with "t:slp:".
    String baseURL = (String) buffer.subpages.elementAt(0);
    // The load goes to the page's owner, or to the canvas's active container when the page has no
    // owner.
    TabContainer tabContainer = buffer.owner == null ? this.appContext.activeContainer() : buffer.owner;
    this.appContext.loadUrl(new StringBuffer().append("t:slp:").append(baseURL).toString(), 0, 0, tabContainer);
    return true;
  }

  private boolean canNavigate(boolean checkCurrent)
  {
    boolean canNavigate = true;
    // checkCurrent picks the selected page rather than its displayed sub-page; either must be
    // non-null.
    MessageBuffer buffer = checkCurrent ? getCurrentItem() : currentDisplayItem();
    // Navigation is refused for non-plain containers, while the container is active, on a locked
    // page or while the canvas is hidden.
    if (this.kind > 0 || isActive() || buffer.isLocked() || MainCanvas.isHidden())
    {
      canNavigate = false;
    }
    return canNavigate;
  }

  public final boolean canGoBack()
  {
    return canNavigate(false);
  }

  private static int handleCode(byte[] update)
  {
    try
    {
      // Code 52 opens screen 2 and code 61 opens screen 5. The result is 0 in every case, so
      // handleMessage gets no repaint flags from these entries.
      if (update[0] == 52)
      {
        MainCanvas.getInstance().openScreen((byte) 2);
      }
      else if (update[0] == 61)
      {
        MainCanvas.getInstance().openScreen((byte) 5);
      }
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  public final boolean containsText(String text)
  {
    // Requires a displayed page.
    return currentDisplayItem().containsText(text);
  }

  public final void setInputText(String text)
  {
    // The text's characters become the displayed page's selection.
    currentDisplayItem().setSelection(text.toCharArray());
  }

  // Paints the active menu when it is visible.
  public final void paintPopup(Graphics2 graphics)
  {
    Menu menu;
    // Nothing is painted unless the active menu is visible; the default font is set before the
    // menu paints itself.
    if ((menu = getActiveMenu()) != null && menu.visible)
    {
      graphics.save();
      graphics.pushClip();
      graphics.setFont(MainCanvas.defaultFont);
      menu.paint(graphics);
      graphics.restore();
      graphics.popClip();
      return;
    }
  }

  // Paints the popup menu when it is visible.
  public final void paintOverlay(Graphics2 graphics)
  {
    // Only the positioned popup is painted here, inside its own save/restore.
    if (this.popup != null && this.popup.visible)
    {
      graphics.save();
      graphics.setFont(MainCanvas.defaultFont);
      this.popup.paint(graphics);
      graphics.restore();
      return;
    }
  }

  // Schedules a full repaint when this container is the active one.
  public final void requestRepaint()
  {
    // Safe to call after dispose; containers not on screen request nothing.
    if (this.appContext != null && this.appContext.activeContainer() == this)
    {
      this.appContext.postEvent(2359418);
    }
  }

  // Paints the title, the tab bar, the page content and the status indicators.
  public final boolean paint(Graphics2 graphics, int updateFlags)
  {
    graphics.pushClip();
    // The view is clipped and translated to its origin; clipX and clipY keep the previous
    // translation so the end of paint can restore it.
    graphics.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    int clipX = graphics.translateX;
    int clipY = graphics.translateY;
    graphics.translate(this.viewX, this.viewY);
    // The title bar is drawn only in layoutMode 0, using the displayed page's title.
    if (this.layoutMode == 0 && currentDisplayItem() != null)
    {
      paintTitle(graphics, this.titleBarWidth, this.titleBarHeight, currentDisplayItem().getTitle());
    }
    MessageBuffer page;
    // The tab bar is drawn only when the flags include 32 and the selected page, not its sub-page,
    // shows tabs.
    if (TextUtil.hasFlag(updateFlags, 32) && (page = getCurrentItem()) != null && page.showsTabs())
    {
      graphics.save();
      graphics.pushClip();
      graphics.clipRect(0, this.tabBarY, this.tabBarWidth, this.tabBarHeight);
      int barClipX = graphics.translateX;
      int barClipY = graphics.translateY;
      graphics.translate(0, this.tabBarY);
      try
      {
        short barY = this.tabBarY;
        short barWidth = this.tabBarWidth;
        short barHeight = this.tabBarHeight;
        // A zero-sized bar paints nothing.
        if (barWidth != 0 && barHeight != 0)
        {
          // The tab bar background is built once per bar height and then tiled.
          if (this.appContext.images[9] == null || this.appContext.images[9].getHeight() != barHeight)
          {
            // Both colour sources are the shared palette; the gradient and lines below pick
            // entries by index.
            int[] colors = Settings.rgb;
            int[] lineColors = Settings.rgb;
            Image topImage = StringTable.getImage(11);
            Image bottomImage = StringTable.getImage(12);
            int tileWidth;
            // The tile width works out to the screen width: on a 240-pixel screen max(image
            // widths, 1920) is capped to 240.
            Image background = Image.createImage(tileWidth = Math.min(Math.max(Math.max(topImage.getWidth(),
                bottomImage.getWidth()), MainCanvas.getInstance().getWidth() << 3), MainCanvas.getInstance().getWidth()), barHeight);
            Graphics2 tileGraphics;
            (tileGraphics = new Graphics2(background.getGraphics())).fillGradient(colors, 0, 0, tileWidth, barHeight, 67, 10);
            if (lineColors != null)
            {
              // Two one-pixel lines along the bottom two rows, from palette entries 77 and 78.
              for (int k = 0; k < 2; k++)
              {
                tileGraphics.setColor(lineColors[k + 77]);
                tileGraphics.drawLine(0, barHeight - 2 + k, tileWidth, barHeight - 2 + k);
              }
            }
            if (topImage != null)
            {
              int width = topImage.getWidth();
              for (int x = 0; x < tileWidth; x += width)
              {
                // Anchor 20 is TOP|LEFT in MIDP graphics; the top image is repeated across the
                // tile, and the bottom image is repeated along the tile's bottom edge.
                tileGraphics.drawImage(topImage, x, 0, 20);
              }
            }
            if (bottomImage != null)
            {
              int height = bottomImage.getHeight();
              int width = bottomImage.getWidth();
              for (int x = 0; x < tileWidth; x += width)
              {
                tileGraphics.drawImage(bottomImage, x, barHeight - height, 20);
              }
            }
            this.appContext.images[9] = background;
          }
          if (this.appContext.images[9] != null)
          {
            int width = this.appContext.images[9].getWidth();
            // The cached tile is repeated across the bar width.
            for (int x = 0; x < barWidth; x += width)
            {
              graphics.drawImage(this.appContext.images[9], x, barY, 20);
            }
          }
          // The bar keeps 12 pixels on each side for the arrows and splits the rest into five
          // cells, the middle one taking the remainder. A 240-pixel bar gives inner width 216,
          // cells of 43 and a middle of 44.
          int top = barY + 2;
          int innerWidth = barWidth - 24;
          int innerHeight = barHeight - 3;
          int cellWidth;
          int middleWidth = (cellWidth = innerWidth / 5) + innerWidth % 5;
          Image selector;
          // Image 14 is used as the selector when layoutFlag is 1, otherwise image 13.
          if ((selector = StringTable.getImage(page.layoutFlag == 1 ? 14 : 13)) != null)
          {
            int selectorWidth = selector.getWidth();
            int selectorHeight = selector.getHeight();
            int pageCount = 0;
            if (page.pages != null)
            {
              pageCount = page.pages.size();
              int cellX = 12;
              int tab = page.firstVisibleTab;
              // Cells run left to right from firstVisibleTab in a centre-out pattern: starting at
              // 3 the cells show tabs 3, 1, 0, 2 and 4.
              for (int cell = 0; cell < 5; cell++)
              {
                int cellW = 2 == cell ? middleWidth : cellWidth;
                int highlightWidth = Math.min(selectorWidth, cellW);
                int highlightX = cellX + (cellW - highlightWidth >> 1);
                // Only the cell of the selected tab gets the highlight, drawn under its icon.
                if (page.selection == tab)
                {
                  int selectorY = barY + barHeight - selectorHeight - 1;
                  graphics.pushClip();
                  if (Context.useSkin())
                  {
                    // With a skin the selector is drawn in two clipped halves: the left half
                    // anchored TOP|LEFT at the cell start and the right half anchored TOP|RIGHT
                    // (24) at the cell end, so both edges of the image frame a cell of any width.
                    graphics.clipRect(highlightX, barY, highlightWidth >> 1, barHeight);
                    graphics.drawImage(selector, highlightX, selectorY, 20);
                    graphics.clipRect(highlightX + (highlightWidth >> 1), barY, highlightWidth + 1 >> 1, barHeight);
                    graphics.drawImage(selector, highlightX + highlightWidth - 1, selectorY, 24);
                  }
                  else
                  {
                    // Without a skin the cell is filled from palette 65 or 64 and edged with two
                    // vertical lines on each side from palettes 62 and 63.
                    graphics.clipRect(highlightX, barY + 1, highlightWidth, barHeight - 2);
                    int[] colors;
                    int colorIndex;
                    if (page.layoutFlag == 1)
                    {
                      colors = Settings.rgb;
                      colorIndex = 65;
                    }
                    else
                    {
                      colors = Settings.rgb;
                      colorIndex = 64;
                    }
                    graphics.setColor(colors[colorIndex]);
                    graphics.fillRect(highlightX, barY, highlightWidth, barHeight);
                    graphics.setColor(Settings.rgb[62]);
                    graphics.drawLine(highlightX, barY, highlightX, barY + barHeight - 1);
                    graphics.drawLine(highlightX + highlightWidth - 1, barY, highlightX + highlightWidth - 1, barY + barHeight - 1);
                    graphics.setColor(Settings.rgb[63]);
                    graphics.drawLine(highlightX + 1, barY, highlightX + 1, barY + barHeight - 1);
                    graphics.drawLine(highlightX + highlightWidth - 2, barY, highlightX + highlightWidth - 2, barY + barHeight - 1);
                  }
                  graphics.popClip();
                }
                // Cells whose tab index is past the last page stay empty. The icon comes from the
                // canvas image cache by tab name, else from the entry itself, and is centred in
                // the cell.
                if (tab < pageCount)
                {
                  Object[] entry;
                  String name = (String) (entry = (Object[]) page.pages.elementAt(tab))[0];
                  Image icon;
                  int iconHeight = (icon = (Image) (this.appContext.imageCache != null && this.appContext.imageCache.containsKey(name)
                      ? this.appContext.imageCache.get(name) : entry[1])) != null ? icon.getHeight() : 0;
                  int iconWidth = icon != null ? icon.getWidth() : 0;
                  int iconY = top + (Math.max(innerHeight - iconHeight, 0) >> 1);
                  int iconX = cellX + (Math.max(cellW - iconWidth, 0) >> 1);
                  if (icon != null)
                  {
                    graphics.drawImage(icon, iconX, iconY, 20);
                  }
                }
                // The x advance uses the same width as the cell just drawn, so the middle cell
                // keeps the remainder.
                cellX += 2 == cell ? middleWidth : cellWidth;
                // Tabs are laid out from the centre outwards: odd indexes on one side, even on the other.
                tab = (tab & 1) == 1 && tab != 1 ? tab - 2 : tab == 1 ? 0 : tab + 2;
              }
            }
            // Arrows at both ends appear only when there are more than five tabs, since five cells
            // cannot show them all.
            if (pageCount > 5)
            {
              graphics.setColor(Settings.rgb[66]);
              int arrowY = barY + (barHeight >> 1);
              int arrowX = barWidth - 4;
              graphics.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
              graphics.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
            }
          }
          // The canvas background and mask are applied over the whole bar after the tabs.
          graphics.drawBackground(MainCanvas.getInstance().getBackground(), 0, barY, barWidth, barHeight, 20);
          MainCanvas.getInstance().paintMask(graphics, 0, barY, barWidth, barHeight);
        }
      }
      catch (Exception e)
      {
      }
      finally
      {
        // Translation, clip and graphics state are restored even when the bar painting fails.
        graphics.setTranslation(barClipX, barClipY);
        graphics.popClip();
        graphics.restore();
      }
    }
    int flags = updateFlags;
    // dirty reports whether this call painted the content area.
    this.dirty = false;
    // Content is painted only when the flags include 256, 2048 or 64.
    if (TextUtil.hasFlag(flags, 256) || TextUtil.hasFlag(flags, 2048) || TextUtil.hasFlag(flags, 64))
    {
      this.dirty = true;
      MessageBuffer buffer = currentDisplayItem();
      try
      {
        graphics.pushClip();
        graphics.clipRect(0, this.pageY, this.pageWidth, this.pageHeight);
        int contentClipX = graphics.translateX;
        int contentClipY = graphics.translateY;
        graphics.translate(0, this.pageY);
        // Painting goes through the off-screen image when the container is plain, the device
        // supports it and no text selection is running; the choice is kept in
        // MainCanvas.bufferedPaint, which collectRects may also set.
        boolean useBuffer = MainCanvas.bufferedPaint = !hasNavigation() && Context.supportsBuffer()
            && !TextSelection.getInstance().isActive();
        // The fade and scroll step run before the dirty rectangles are collected, so the
        // rectangles use this frame's positions.
        adjustFade(buffer);
        updateScroll(buffer);
        collectPaintRects(buffer, this.appContext.dirtyRects, flags);
        if (useBuffer)
        {
          paintItems(graphics, buffer, this.appContext.dirtyRects);
        }
        else
        {
          // Unbuffered painting of a plain container frees the two off-screen images.
          if (this.appContext.images[16] != null && !hasNavigation())
          {
            this.appContext.images[16] = null;
            this.appContext.images[17] = null;
          }
          // Touch and press rectangles are added only when neither 64 nor 2048 is set.
          if (!TextUtil.hasFlag(flags, 64) && !TextUtil.hasFlag(flags, 2048))
          {
            collectRects(buffer, this.appContext.dirtyRects);
          }
          buffer.paintRects(graphics, this.appContext.dirtyRects, true);
        }
        buffer.paintExtras(graphics, flags);
        // The page scroll bar is drawn for flag 64 or for buffered painting; the container scroll
        // bar is drawn whenever present.
        if (TextUtil.hasFlag(flags, 64) || MainCanvas.bufferedPaint)
        {
          buffer.paintScrollbar(graphics);
        }
        if (this.scrollBar != null)
        {
          this.scrollBar.paint(graphics);
        }
        graphics.setTranslation(contentClipX, contentClipY);
        graphics.popClip();
      }
      catch (Throwable e)
      {
      }
      finally
      {
        // With animations on, another frame is requested while the scroll has not reached its
        // target or a fade runs; a running fade also bumps the page version so paintItems redraws
        // instead of copying.
        if (buffer != null && (buffer.curY != buffer.targetY || buffer.curX != buffer.targetX) && Settings.animations)
        {
          this.appContext.sendEvent(112);
        }
        if (buffer != null && buffer.fadeDir != 0 && Settings.animations)
        {
          buffer.version++;
          this.appContext.sendEvent(112);
        }
        Tracker.flush();
      }
    }
    // The indicator and hint are drawn in the previous translation but still inside the view clip.
    graphics.setTranslation(clipX, clipY);
    paintIndicator(graphics);
    paintHint(graphics);
    graphics.popClip();
    return true;
  }

  // Draws the loading hint text next to the indicator.
  private void paintHint(Graphics2 graphics)
  {
    if (isActive())
    {
      byte font;
      int lineHeight = TextUtil.fontHeight(font = TextUtil.getFont(0, 0));
      // The hint box starts one pixel below the indicator's bounds.
      int rectTop = this.appContext.indicator.bounds[1] + this.appContext.indicator.bounds[3] + 1;
      String hint = null;
      int hintWidth = 0;
      // The hint shows only while a background task is set; with none, the empty check returns
      // without drawing.
      if (this.activeHandler != null)
      {
        hint = this.titleText;
        hintWidth = TextUtil.stringWidth(font, hint) + 6;
      }
      if (TextUtil.isEmpty(hint))
      {
        return;
      }
      // The box is right-aligned with a 5-pixel margin and is the text width plus 6.
      int rectX = this.viewWidth - hintWidth - 5;
      int hintBgColor = Settings.isNightMode() ? 4813332 : 7979292;
      int textColor = Settings.isNightMode() ? 12698049 : 16777215;
      graphics.setColor(hintBgColor);
      graphics.fillRect(rectX, rectTop, hintWidth, lineHeight - 1);
      graphics.setColor(hintBgColor);
      graphics.drawRect(rectX - 1, rectTop - 1, hintWidth + 2, lineHeight + 1, 0);
      graphics.setColor(textColor);
      graphics.setFont(font);
      graphics.drawString(hint, rectX, rectTop, hintWidth, lineHeight, 2, 2);
    }
  }

  // Draws the progress indicator below the title and ticker.
  private void paintIndicator(Graphics2 graphics)
  {
    if (isActive())
    {
      Indicator indicator = this.appContext.indicator;
      // The indicator sits below the canvas title (unless menuMode is 2), the title bar (unless
      // layoutMode is 2) and a ticker in state 0: heights 20, 24 and 16 give y = 60. Kind 2 uses
      // only the title bar height.
      int indicatorY = (this.appContext.menuMode != 2 ? this.appContext.titleHeight : 0)
          + (this.layoutMode != 2 ? this.titleBarHeight : 0);
      if (this.appContext.ticker != null && this.appContext.ticker.state == 0)
      {
        indicatorY += this.appContext.ticker.getHeight();
      }
      if (this.kind == 2)
      {
        indicatorY = this.titleBarHeight;
      }
      indicator.setY(indicatorY);
      indicator.value = this.progress;
      indicator.color = Settings.rgb[18];
      indicator.paint(graphics);
    }
  }

  // Moves the page's scroll position towards its target, with momentum or easing.
  private void updateScroll(MessageBuffer buffer)
  {
    if (buffer.isRow())
    {
      // Row pages copy the text scroll and skip the easing entirely.
      buffer.textY = buffer.textScroll;
      return;
    }
    buffer.textY = buffer.textScroll;
    // flingMode 1 means a fling is running; both axes decay momentum and the scroll snaps to
    // the target.
    if (flingMode == 1)
    {
      // Elapsed time between fling frames; lastScrollTime is updated so the next frame measures
      // from now.
      int elapsed = (int) (System.currentTimeMillis() - MainCanvas.lastScrollTime);
      MainCanvas.lastScrollTime = System.currentTimeMillis();
      // While an axis still has velocity, adjustSpeed has already scrolled it, and the current
      // position jumps to the target.
      if (adjustSpeed(buffer, 0, elapsed))
      {
        buffer.curX = buffer.targetX;
      }
      if (adjustSpeed(buffer, 1, elapsed))
      {
        buffer.curY = buffer.targetY;
      }
      // Every fling frame requests the next one; the fling ends when adjustSpeed clears flingMode.
      this.appContext.sendEvent(112);
      return;
    }
    // Easing moves half the remaining distance per frame, plus a quarter when scrollSpeed exceeds
    // 100, and never less than the threshold. dy 100 gives a step of 50 (75 when faster); dy 10
    // gives 6, then the remaining 4 is within the threshold and snaps.
    int dy = buffer.targetY - buffer.curY;
    int dx = buffer.targetX - buffer.curX;
    int signY = dy < 0 ? -1 : 1;
    int signX = dx < 0 ? -1 : 1;
    short h = buffer.height;
    short w = buffer.width;
    int absDy = Math.abs(dy);
    int absDx = Math.abs(dx);
    int threshold = 6;
    // On col pages the threshold grows to the selection's extent plus 2, so larger selections snap
    // sooner.
    if (buffer.isCol())
    {
      threshold = Math.max(Math.max(6, Math.abs(buffer.selectionEndX - buffer.selectionStartX)),
          Math.abs(buffer.selectionEndY - buffer.selectionStartY));
      threshold += 2;
    }
    int stepY = Math.max((absDy >> 1) + (this.appContext.scrollSpeed > 100 ? absDy >> 2 : 0), threshold);
    int stepX = Math.max((absDx >> 1) + (this.appContext.scrollSpeed > 100 ? absDx >> 2 : 0), threshold);
    // An axis animates only without text selection, with scrollMode not 1, with animations on and
    // a distance above the threshold; with scrollSpeed above 200 it must also exceed half the
    // view. Otherwise it snaps to the target.
    if (!TextSelection.getInstance().isActive() && MainCanvas.scrollMode != 1 && Settings.animations
        && Math.abs(absDy) > threshold
        && (this.appContext.scrollSpeed <= 200 || Math.abs(absDy) > h >> 1))
    {
      buffer.curY = buffer.curY + stepY * signY;
    }
    else
    {
      buffer.curY = buffer.targetY;
    }
    if (!TextSelection.getInstance().isActive() && MainCanvas.scrollMode != 1 && Settings.animations
        && Math.abs(absDx) > threshold
        && (this.appContext.scrollSpeed <= 200 || Math.abs(absDx) > w >> 1))
    {
      buffer.curX = (short) (buffer.curX + stepX * signX);
    }
    else
    {
      buffer.curX = buffer.targetX;
    }
  }

  // Advances the fade-in or fade-out of the page's text scroll.
  private static void adjustFade(MessageBuffer buffer)
  {
    if (buffer.fadeDir != 0)
    {
      // The view-to-content ratio in 1/256ths: width 240 and content 960 give 64. Requires a
      // non-zero contentSize.
      short newProgress = (short) (256 * buffer.width / buffer.contentSize);
      if (Settings.animations)
      {
        // Each fade frame changes alpha by a third of the range left above that ratio: (255 - 64)
        // / 3 = 63.
        int threshold = (255 - newProgress) / 3;
        int alpha;
        if (buffer.fadeDir == 1)
        {
          // Direction 1 rises by the threshold each frame and finishes within one threshold of
          // 255, resetting the text scroll to its rest position and the alpha to the ratio.
          if (255 - buffer.fadeAlpha <= threshold)
          {
            buffer.textScroll = buffer.restScroll;
            buffer.fadeAlpha = (byte) newProgress;
            buffer.fadeDir = 0;
            buffer.textX = 0;
            return;
          }
          // The text scroll moves a third of the gap between curY and the rest position per frame,
          // and textX scales curX by the same fraction; the max(1, …) terms keep the division off
          // zero.
          buffer.textScroll += (buffer.curY - buffer.restScroll) / 3;
          buffer.textX = (short) (buffer.curX * Math.max(1, buffer.textScroll - buffer.restScroll)
              / Math.max(1, buffer.curY - buffer.restScroll));
          alpha = buffer.fadeAlpha + threshold;
        }
        else
        {
          // The other direction first jumps from the ratio to 255 with the text at curY, then
          // falls back by the threshold each frame.
          if (buffer.fadeAlpha == newProgress)
          {
            buffer.fadeAlpha = 255;
            buffer.textScroll = buffer.curY;
          }
          if (buffer.fadeAlpha - newProgress <= threshold)
          {
            buffer.textScroll = buffer.restScroll;
            buffer.fadeAlpha = (byte) newProgress;
            buffer.fadeDir = 0;
            buffer.textX = 0;
            return;
          }
          buffer.textScroll -= (buffer.curY - buffer.restScroll) / 3;
          buffer.textX = (short) (buffer.curX * Math.max(1, buffer.textScroll - buffer.restScroll)
              / Math.max(1, buffer.curY - buffer.restScroll));
          alpha = buffer.fadeAlpha - threshold;
        }
        buffer.fadeAlpha = (short) alpha;
        return;
      }
      buffer.fadeDir = (byte) newProgress;
      buffer.fadeDir = 0;
    }
  }

  // Adds the touch rectangles to the dirty list when they need a repaint.
  private static void collectRects(MessageBuffer buffer, Vector rectList)
  {
    boolean touchHit = false;
    boolean pressHit = false;
    Vector highlightRects = new Vector();
    // Candidates are the current dirty rectangles plus the focused element's rectangles.
    TextUtil.copyRects(rectList, highlightRects);
    Vector selectedRects;
    if ((selectedRects = buffer.getElementRects(buffer.focusSet, buffer.focusIndex)) != null)
    {
      int size = selectedRects.size();
      for (int i = 0; i < size; i++)
      {
        highlightRects.addElement(((Object[]) selectedRects.elementAt(i))[1]);
      }
    }
    int size = highlightRects.size();
    // The scan stops once both the touch and the press rectangle have been found.
    for (int i = 0; i < size && (!touchHit || !pressHit); i++)
    {
      int[] rect;
      if ((rect = (int[]) highlightRects.elementAt(i)) != null)
      {
        if (MainCanvas.touchRect != null && !touchHit
            && TextUtil.intersects(rect[0], rect[1], rect[2], rect[3],
                MainCanvas.touchRect[0], MainCanvas.touchRect[1], MainCanvas.touchRect[2], MainCanvas.touchRect[3]))
        {
          touchHit = true;
        }
        if (MainCanvas.pressRect != null && !pressHit
            && TextUtil.intersects(rect[0], rect[1], rect[2], rect[3],
                MainCanvas.pressRect[0], MainCanvas.pressRect[1], MainCanvas.pressRect[2], MainCanvas.pressRect[3]))
        {
          pressHit = true;
        }
      }
    }
    // Each hit rectangle is appended once and forces buffered painting for this frame.
    if (touchHit)
    {
      rectList.addElement(MainCanvas.touchRect);
    }
    if (pressHit)
    {
      rectList.addElement(MainCanvas.pressRect);
    }
    if (touchHit || pressHit)
    {
      MainCanvas.bufferedPaint = true;
    }
  }

  // Applies one frame of momentum scrolling on the given axis; returns true while moving.
  private static boolean adjustSpeed(MessageBuffer buffer, int axis, int elapsed)
  {
    // Local copy of both velocities; only the axis being worked on is written back.
    int[] speed =
        {
            TextUtil.velocityX, TextUtil.velocityY
        };
    // A zero interval is treated as 15 ms.
    if (elapsed == 0)
    {
      elapsed = 15;
    }
    if (speed[axis] != 0)
    {
      boolean positive = speed[axis] > 0;
      int acceleration = 1;
      // Speeds are capped at ±2500 and decelerate three times faster beyond that.
      if (Math.abs(speed[axis]) > 2500)
      {
        speed[axis] = 2500 * (speed[axis] > 0 ? 1 : -1);
        acceleration = 3;
      }
      // The velocity drops toward zero by acceleration × elapsed: speed 1000, 20 ms, acceleration
      // 1 gives 980.
      int delta = speed[axis] + acceleration * (positive ? -1 : 1) * elapsed;
      int moveSteps;
      // A sign change means the fling stopped within this frame: the remaining distance is delta²
      // / (2,000,000 × acceleration), at least one step, and the velocity becomes 0.
      if (positive && delta < 0 || !positive && delta > 0)
      {
        if ((moveSteps = delta * delta / (acceleration * 1000000 << 1)) == 0)
        {
          moveSteps = positive ? -1 : 1;
        }
        delta = 0;
      }
      else if ((moveSteps = -(speed[axis] + delta) * elapsed / 2000) == 0)
      {
        moveSteps = positive ? -1 : 1;
        speed[axis] = -2000 / elapsed - delta;
      }
      // Hitting an edge stops that axis.
      if (!buffer.scrollBy(axis == 0 ? moveSteps : 0, axis == 1 ? moveSteps : 0))
      {
        delta = 0;
      }
      if (axis == 0)
      {
        TextUtil.velocityX = delta;
      }
      else
      {
        TextUtil.velocityY = delta;
      }
      // True whenever this axis had velocity at the start of the call.
      return true;
    }
    // flingMode is cleared only on a call where this axis is still and both stored velocities are
    // zero.
    if (TextUtil.velocityX == 0 && TextUtil.velocityY == 0)
    {
      flingMode = 0;
    }
    return false;
  }

  // Collects the rectangles of the page to repaint for the given update flags.
  private void collectPaintRects(MessageBuffer buffer, Vector rectList, int updateFlags)
  {
    // Row pages repaint the whole text area in page units when the flags include 112, otherwise
    // the current view rectangle.
    boolean textView = buffer.isRow();
    int expand = 0;
    if (textView)
    {
      if (TextUtil.hasFlag(updateFlags, 112))
      {
        rectList.addElement(new int[]
            {
                buffer.textX, buffer.textY, buffer.toPageUnits(buffer.width),
                buffer.toPageHeight(buffer.height)
            });
      }
      else
      {
        rectList.addElement(new int[]
            { buffer.curX, buffer.curY, buffer.width, buffer.height });
      }
    }
    else if (TextUtil.hasFlag(updateFlags, 112))
    {
      // Other pages with 112 repaint the whole page area at the current scroll.
      rectList.addElement(new int[]
          { buffer.curX, buffer.curY, this.pageWidth, this.pageHeight });
    }
    else if (TextSelection.getInstance().isActive())
    {
      TextSelection.getInstance().addRects(rectList);
    }
    else
    {
      // Without a scroll flag or text selection, col pages add their caret, and flag 256 adds
      // every rectangle of the hovered element.
      if (buffer.isCol())
      {
        rectList.addElement(buffer.getCaretRect());
      }
      if (TextUtil.hasFlag(updateFlags, 256))
      {
        RecordSet hoverSet = buffer.hoverSet;
        int hoverIndex = buffer.hoverIndex;
        int hoverCount;
        if (hoverSet != null && hoverIndex >= 0 && hoverIndex < hoverSet.count)
        {
          Vector hoverRects;
          if ((hoverRects = buffer.getElementRects(hoverSet, hoverIndex)) != null && hoverRects.size() > 0)
          {
            int size = hoverRects.size();
            for (int k = 0; k < size; k++)
            {
              rectList.addElement((int[]) ((Object[]) hoverRects.elementAt(k))[1]);
            }
            hoverCount = size;
          }
          else
          {
            hoverCount = 0;
          }
        }
        else
        {
          hoverCount = 0;
        }
        // Rectangles grow by 2 pixels on each side, or 3 when the hovered element spans several
        // rectangles.
        expand = hoverCount > 1 ? 3 : 2;
      }
    }
    // The growth is applied in place to every array in the list, including rectangles already
    // there: {10, 20, 30, 12} with 2 becomes {8, 18, 34, 16}.
    int rectCount = rectList.size();
    for (int i = 0; i < rectCount; i++)
    {
      int[] rect = (int[]) rectList.elementAt(i);
      if (!buffer.isRow() && !TextUtil.hasFlag(updateFlags, 112))
      {
        rect[0] -= expand;
        rect[1] -= expand;
        rect[2] += expand << 1;
        rect[3] += expand << 1;
      }
    }
  }

  // Paints the page through an off-screen image, reusing the scrolled part where possible.
  private void paintItems(Graphics2 graphics, MessageBuffer buffer, Vector rects)
  {
    Graphics2 screenGraphics = null;
    // One clip array is reused for each dirty rectangle: it starts as a copy and may be narrowed
    // to a strip below.
    Vector rectsToRedraw = new Vector(1);
    int[] clip = new int[4];
    rectsToRedraw.addElement(clip);
    for (int i = 0; i < rects.size(); i++)
    {
      int[] rect;
      System.arraycopy(rect = (int[]) rects.elementAt(i), 0, clip, 0, 4);
      try
      {
        // A missing or wrongly sized off-screen image is recreated; the version bump and full-page
        // clip make this frame redraw everything.
        if (this.appContext.images[16] == null
            || this.appContext.images[16].getHeight() != buffer.height
            || this.appContext.images[16].getWidth() != buffer.width)
        {
          buffer.version++;
          this.appContext.images[16] = null;
          this.appContext.images[16] = Image.createImage(buffer.width, buffer.height);
          if (buffer.isRow())
          {
            clip[0] = buffer.textX;
            clip[1] = buffer.textY;
            clip[2] = buffer.toPageUnits(buffer.width);
            clip[3] = buffer.toPageHeight(buffer.height);
          }
          else
          {
            clip[0] = buffer.curX;
            clip[1] = buffer.curY;
            clip[2] = buffer.width;
            clip[3] = buffer.height;
          }
          // The second image, used as copyArea scratch space, is created only when the device
          // fails any of these checks.
          boolean fastCopy = !Context.isLowMemory() && !Context.isSlowDevice() && !Context.isOldFirmware()
              && Context.supportsDoubleBuffer();
          try
          {
            if (!fastCopy)
            {
              this.appContext.images[17] = Image.createImage(buffer.width, buffer.height);
            }
          }
          catch (Throwable e)
          {
          }
        }
        screenGraphics = graphics;
        // Drawing now goes to the off-screen image; screenGraphics keeps the real target for the
        // final blit.
        graphics = new Graphics2(this.appContext.images[16].getGraphics());
        // A different page (by hash code) or a changed version only records the new values and
        // repaints the dirty rectangle; reuse of old pixels needs the same page and version with a
        // moved scroll.
        if (this.appContext.cachedHash != buffer.hashCode())
        {
          this.appContext.cachedHash = buffer.hashCode();
          this.appContext.cachedVersion = buffer.version;
        }
        else if (buffer.version != this.appContext.cachedVersion)
        {
          this.appContext.cachedVersion = buffer.version;
        }
        else if ((this.appContext.lastScroll[0] != buffer.curX || this.appContext.lastScroll[1] != buffer.curY)
            && !buffer.isRow())
        {
          // A shift no larger than the view copies the still-valid part and repaints only the
          // uncovered strip; a larger jump repaints the whole view.
          if (Math.abs(buffer.curX - this.appContext.lastScroll[0]) <= buffer.width
              && Math.abs(buffer.curY - this.appContext.lastScroll[1]) <= buffer.height)
          {
            // Only a horizontal or only a vertical shift is copied; the uncovered strip is repainted.
            if (this.appContext.lastScroll[0] != buffer.curX && this.appContext.lastScroll[1] == buffer.curY)
            {
              try
              {
                // Width 240 with curX moving from 100 to 130: shift 30, pixels 30..239 copy to 0,
                // and the clip becomes x 340, width 30.
                int shift = Math.abs(buffer.curX - this.appContext.lastScroll[0]);
                int direction = buffer.curX - this.appContext.lastScroll[0] > 0 ? 1 : -1;
                int srcX = direction == 1 ? shift : 0;
                int dstX = direction == 1 ? 0 : shift;
                int copyWidth = buffer.width - shift;
                graphics.copyArea(srcX, 0, copyWidth, buffer.height, dstX, 0,
                    this.appContext.images[16], this.appContext.images[17]);
                clip[0] = buffer.curX + (direction == 1 ? copyWidth : 0);
                clip[2] = shift;
              }
              catch (Throwable e)
              {
              }
            }
            else if (this.appContext.lastScroll[0] == buffer.curX && this.appContext.lastScroll[1] != buffer.curY)
            {
              try
              {
                // Vertical moves pad the uncovered strip by 2 pixels above and 4 in total.
                int shift = Math.abs(buffer.curY - this.appContext.lastScroll[1]);
                int direction = buffer.curY - this.appContext.lastScroll[1] > 0 ? 1 : -1;
                int srcY = direction == 1 ? shift : 0;
                int dstY = direction == 1 ? 0 : shift;
                int copyHeight = buffer.height - shift;
                graphics.copyArea(0, srcY, buffer.width, copyHeight, 0, dstY,
                    this.appContext.images[16], this.appContext.images[17]);
                clip[1] = buffer.curY + (direction == 1 ? copyHeight : 0) - 2;
                clip[3] = shift + 4;
              }
              catch (Throwable e)
              {
              }
            }
          }
          else
          {
            clip[0] = buffer.curX;
            clip[1] = buffer.curY;
            clip[2] = buffer.width;
            clip[3] = buffer.height;
          }
        }
      }
      catch (Throwable e)
      {
      }
      // The clip is in page coordinates and is painted into the off-screen image.
      buffer.paintRects(graphics, rectsToRedraw, true);
      // lastScroll remembers the offset the image now matches, for the next frame's copy test.
      if (buffer.isRow())
      {
        this.appContext.lastScroll[0] = buffer.textX;
        this.appContext.lastScroll[1] = buffer.textY;
      }
      else
      {
        this.appContext.lastScroll[0] = buffer.curX;
        this.appContext.lastScroll[1] = buffer.curY;
      }
      if (this.appContext.images[16] != null)
      {
        graphics = screenGraphics;
        int clipX = screenGraphics.translateX;
        int clipY = graphics.translateY;
        // The dirty rectangle is converted to view coordinates (page rects by -curX and -curY,
        // others through the toView conversions and -textY) and only that part of the image is
        // drawn to the screen.
        graphics.translate(MessageBuffer.originX(), MessageBuffer.originY());
        int rectX;
        int rectY;
        int rectW;
        int rectH;
        if (buffer.isPage())
        {
          int deltaX = -buffer.curX;
          int deltaY = -buffer.curY;
          rectX = rect[0] + deltaX;
          rectY = rect[1] + deltaY;
          rectW = rect[2];
          rectH = rect[3];
        }
        else
        {
          int deltaY = -buffer.textY;
          rectX = buffer.toViewX(rect[0]);
          rectY = buffer.toViewY(rect[1]) + deltaY;
          rectW = buffer.toViewWidth(rect[2]);
          rectH = buffer.toViewHeight(rect[3]);
        }
        graphics.pushClip();
        graphics.clipRect(rectX, rectY, rectW, rectH);
        graphics.drawImage(this.appContext.images[16], 0, 0, 20);
        graphics.popClip();
        graphics.setTranslation(clipX, clipY);
      }
    }
  }

  // Paints the media history or player entry with its icon and label.
  private static boolean paintMediaEntry(Graphics2 graphic, int[] r, byte[] opcode, MessageBuffer record)
  {
    // False when any argument is null; true otherwise, even when painting throws.
    if (opcode != null && graphic != null && record != null)
    {
      graphic.save();
      try
      {
        int x = r[0];
        int y = r[1];
        int w = r[2];
        int h = r[3];
        String text = null;
        Image icon = null;
        int textId;
        // Code 52 uses image 8 and string 36; code 61 shows the media cover when a cover and a
        // title exist, otherwise image 7, with string 39.
        if (opcode[0] == 52)
        {
          icon = StringTable.getImage(8);
          textId = 36;
          text = StringTable.get(textId);
        }
        else if (opcode[0] == 61)
        {
          Image cover;
          icon = (cover = MainCanvas.getInstance().getMediaBar().getCoverImage()) != null
              && !TextUtil.isEmpty(MainCanvas.getInstance().getMediaBar().title) ? cover : StringTable.getImage(7);
          textId = 39;
          text = StringTable.get(textId);
        }
        // The label helper returns where the text may start, and the text is clipped with "..." to
        // the rest of the width.
        int textX = drawLabel(graphic, icon, x, y, w, h, Settings.rgb[294]);
        graphic.setColor(Settings.rgb[293]);
        graphic.setFont(record.font);
        graphic.drawClipped(text, textX, y, w - (textX - x), h, 1, 2, "...", true, 0);
      }
      catch (Exception e)
      {
        return true;
      }
      finally
      {
        graphic.restore();
      }
      return true;
    }
    return false;
  }

  // Fills the label background, draws the icon and returns the x position for the text.
  private static int drawLabel(Graphics2 graphic, Image icon, int x, int y, int w,
                               int h, int bgColor)
  {
    graphic.save();
    graphic.setColor(bgColor);
    // The background is inset 1 pixel horizontally and 2 vertically.
    graphic.fillRect(x + 1, y + 2, w - 2, h - 4);
    int paddingX = x;
    try
    {
      if (icon != null)
      {
        graphic.pushClip();
        graphic.clipRect(x, y, w, h);
        // The icon sits 5 pixels in and is centred vertically; text starts 5 pixels past it: x 0
        // with a 16-pixel icon returns 26, and no icon returns x + 5.
        int iconY = y + (h - icon.getHeight() >> 1);
        graphic.drawImageWithBackground(icon, MainCanvas.getInstance().getBackground(), x + 5, iconY, 20);
        paddingX = x + (icon.getWidth() + 5);
        icon.getWidth();
        graphic.popClip();
      }
    }
    catch (Exception e)
    {
    }
    graphic.drawBorder(x, y, w, h, Settings.rgb, 295);
    graphic.restore();
    return paddingX + 5;
  }

  public static void drawFrame(Graphics2 graphic, int[] r)
  {
    graphic.save();
    int x = r[0];
    int y = r[1];
    int w = r[2];
    int h = r[3];
    // Gradient from palette entry 269 with a top line from entry 279 and a bottom line from entry
    // 291.
    graphic.fillGradient(Settings.rgb, x, y, w, h, 269, 10);
    graphic.setColor(Settings.rgb[279]);
    graphic.drawLine(x, y, x + w - 1, y);
    graphic.setColor(Settings.rgb[291]);
    graphic.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    graphic.restore();
  }

  private boolean isNavigating()
  {
    // True for any kind above 0; hasNavigation returns the same value.
    if (this.kind > 0)
    {
      return true;
    }
    return false;
  }

  public final boolean hasNavigation()
  {
    return isNavigating();
  }

  public static void markScrollStart(MessageBuffer buffer)
  {
    // Only pages with an anchor save their scroll; savedY of -1 means nothing is saved.
    if (buffer != null && buffer.anchor != null)
    {
      buffer.savedX = buffer.curX;
      buffer.savedY = buffer.curY;
      return;
    }
  }

  private static void clearScrollStart(MessageBuffer buffer)
  {
    // Clears the saved position by setting savedY to -1, which applyScrollEnd treats as nothing
    // saved.
    if (buffer != null && buffer.anchor != null)
    {
      buffer.savedY = -1;
      return;
    }
  }

  public final void applyScrollEnd(MessageBuffer buffer)
  {
    // Restores a saved position once, repaints, then clears it.
    if (buffer != null && buffer.savedY >= 0)
    {
      buffer.restoreScroll(buffer.savedX, buffer.savedY);
      this.appContext.repaint();
      buffer.savedY = -1;
      return;
    }
  }

  public static boolean scrollItem(MessageBuffer buffer, int delta)
  {
    // Only scroll panels scroll; the text scroll is clamped to 0..max(totalHeight, visible) -
    // visible.
    if (buffer.isScrollPanel())
    {
      int previousY = buffer.textScroll;
      int visibleHeight = buffer.toPageHeight(buffer.height);
      int maxScrollY = Math.max(buffer.totalHeight, buffer.toPageHeight(buffer.height));
      buffer.textScroll += delta;
      int limit;
      // Total 1000, visible 300, scroll 650 and delta 100 give 750, clamped to 700. Content
      // shorter than the view gives a limit of 0. The result is true only when the value changed.
      if (buffer.textScroll > (limit = maxScrollY - visibleHeight))
      {
        buffer.textScroll = limit;
      }
      else if (buffer.textScroll < 0)
      {
        buffer.textScroll = 0;
      }
      if (previousY != buffer.textScroll)
      {
        return true;
      }
      return false;
    }
    return false;
  }

  // Handles keys on the tab bar; bit 4 in handled marks the key as consumed.
  private void applyBarCommand(int action, int arg, int[] handled)
  {
    MessageBuffer buffer = getCurrentItem();
    // The bar takes no keys unless it is shown.
    if (this.barMode != 0)
    {
      return;
    }
    switch (action)
    {
      case -2035:
      case -2003:
      case 8:
        // Key 8 counts only with argument 2; -2035 never opens the menu. The tab menu opens only
        // while the container is idle and layoutFlag is 1.
        if (action == 8 && arg != 2)
        {
          return;
        }
        if (!isActive() && buffer.layoutFlag == 1 && action != -2035)
        {
          // selectedPos counts order positions from the first visible tab up to the selection; it
          // stays -1 when the first visible tab is not reached first.
          int segmentWidth = (MainCanvas.getInstance().getWidth() - 24) / 5;
          int selectedPos = -1;
          for (int i = 0; i < this.appContext.order.length; i++)
          {
            if (this.appContext.order[i] == buffer.firstVisibleTab)
            {
              selectedPos = 0;
            }
            if (this.appContext.order[i] == buffer.selection)
            {
              break;
            }
            if (selectedPos >= 0)
            {
              selectedPos++;
            }
          }
          int remainder = segmentWidth + MainCanvas.getInstance().getWidth() % 5;
          // Screen 240: segment 43, remainder 43; selectedPos 2 gives 86 + 21 + 21 = 128. The menu
          // opens at the bottom of the bar and the key is marked consumed.
          int menuX = 0 + selectedPos * segmentWidth + remainder / 2 + (remainder > 0 ? remainder >> 1 : 0);
          int menuY = 0 + this.tabBarHeight;
          showMenuAt(this.appContext.tabMenu, menuX, menuY);
          handled[0] = TextUtil.setFlag(handled[0], 4);
          this.appContext.repaint();
          return;
        }
        return;
      case -2034:
      case -2033:
      case 2:
      case 5:
        // With the bar focused (layoutFlag 1) and the container idle, keys 2 and -2033 move the
        // tab selection back and keys 5 and -2034 forward.
        if (buffer.layoutFlag == 1 && !isActive())
        {
          moveTabSelection(buffer, action != 5 && action != -2034 ? -1 : 1);
          handled[0] = TextUtil.setFlag(handled[0], 4);
          this.appContext.repaint();
          return;
        }
        return;
      case -2032:
      case 6:
        // Down with layoutFlag 0: if flag 2 is set it is swapped for flag 4 and layoutFlag becomes
        // 1; otherwise flag 1 is set and the page gets the key. With layoutFlag 1 the key sets
        // flag 2, layoutFlag becomes 0 and event 32 is sent.
        if (buffer.layoutFlag == 0)
        {
          if (TextUtil.hasFlag(handled[0], 2))
          {
            handled[0] = TextUtil.clearFlag(handled[0], 2);
            handled[0] = TextUtil.setFlag(handled[0], 4);
            buffer.layoutFlag = 1;
            this.appContext.repaint();
            return;
          }
          handled[0] = TextUtil.setFlag(handled[0], 1);
          return;
        }
        handled[0] = TextUtil.setFlag(handled[0], 2);
        buffer.layoutFlag = 0;
        break;
      case -2031:
      case 1:
        // Up with layoutFlag 0 mirrors down. With layoutFlag 1, flag 1 sets flag 2 and clears
        // layoutFlag; without it flag 2 is cleared; either way flag 4 consumes the key.
        if (buffer.layoutFlag == 0)
        {
          if (TextUtil.hasFlag(handled[0], 2))
          {
            handled[0] = TextUtil.clearFlag(handled[0], 2);
            handled[0] = TextUtil.setFlag(handled[0], 4);
            buffer.layoutFlag = 1;
            return;
          }
          handled[0] = TextUtil.setFlag(handled[0], 1);
          break;
        }
        if (TextUtil.hasFlag(handled[0], 1))
        {
          handled[0] = TextUtil.setFlag(handled[0], 2);
          buffer.layoutFlag = 0;
          this.appContext.repaint();
        }
        else
        {
          handled[0] = TextUtil.clearFlag(handled[0], 2);
        }
        handled[0] = TextUtil.setFlag(handled[0], 4);
        return;
      default:
        return;
    }
    this.appContext.sendEvent(32);
  }

  // Brings the visible text area into view, or resets the scroll position.
  private static void adjustTouchPosition(MessageBuffer buffer)
  {
    // A row page whose view starts above the text area targets textY plus a sixteenth of the
    // height; one whose view ends below it is pulled back; anything else resets the scroll.
    if (buffer.isRow() && buffer.curY < buffer.textY)
    {
      buffer.targetY = buffer.textY + buffer.toPageUnits(buffer.height >>> 4);
      return;
    }
    if (buffer.isRow() && buffer.curY + buffer.height > buffer.textY + buffer.toPageHeight(buffer.height))
    {
      buffer.targetY = buffer.offsetTarget(buffer.height - (buffer.height >>> 4) - buffer.toViewHeight(buffer.height));
      return;
    }
    buffer.resetScroll();
  }

  public final void replaceCurrent(MessageBuffer buffer)
  {
    // Replaces the selected slot, so selectedIndex must be valid.
    setItemAt(this.selectedIndex, buffer);
  }

  public final void openItem(MessageBuffer buffer)
  {
    addItem(buffer);
  }

  // Appends a page after the current one, dropping the pages that follow and the oldest when full.
  public final void addItem(MessageBuffer buffer)
  {
    // Null pages and pages with a negative pageId are ignored.
    if (buffer != null && buffer.pageId >= 0)
    {
      buffer.owner = this;
      // Stack limit: maxTabs + 1, or 3 for a container with kind above 0.
      int limit = TextUtil.maxTabs() + 1;
      if (isNavigating())
      {
        limit = 3;
      }
      // Pages after the selected one are removed first, then the oldest page when the stack is
      // full. With A, B, C and B selected, C goes and D is appended: A, B, D with D selected.
      updatePages(-1, 8, this.selectedIndex + 1, -1, true);
      if (this.items.size() == limit)
      {
        updatePages(-1, 8, 0, 1, true);
      }
      this.items.addElement(buffer);
      if (this.kind == 2)
      {
        // Pages added to a kind-2 container get bit 2 in their page flags.
        buffer.pageFlags |= 2;
      }
      selectIndex(this.items.size() - 1);
      return;
    }
  }

  // Advances the load state of the pages in range, or with level 8 removes them.
  public final boolean updatePages(int action, int level, int from, int to, boolean checkOnly)
  {
    boolean refused = false;
    // to = -1 means the end of the stack.
    int end = to == -1 ? this.items.size() : to;
    int index = from;
    scan:
    while (level != 8 && index < end)
    {
      MessageBuffer buffer = itemAt(index);
      int step = level;
      while (true)
      {
        // A step runs only when the page lacks that flag, and for the selected page only when the
        // step is not 4 and the container is idle and not on screen; a page meeting a step it
        // already has is finished.
        if (buffer != null && !TextUtil.hasFlag(buffer.loadState, step)
            && (index != this.selectedIndex || step != 4 && !isActive() && this.appContext.activeContainer() != this))
        {
          switch (step)
          {
            case 2:
              if (buffer.loadIfNeeded())
              {
                Context.collectGarbage();
              }
              break;
            case 4:
              if (buffer.preload())
              {
                Context.collectGarbage();
                buffer.stateFlags |= 2;
              }
              break;
            default:
              break;
          }
          // When checkOnly is false and the context refuses the action, both loops stop and true
          // is returned.
          if (!checkOnly && (refused = !Context.getInstance().canHandle(action)))
          {
            break;
          }
          // Steps continue up to 4; step 5 ends the page.
          if (++step != 5)
          {
            continue;
          }
        }
        index++;
        continue scan;
      }
      break;
    }
    if (level == 8)
    {
      // Removal runs from the end backwards so lower indexes stay valid, skipping the selected
      // page; selectedIndex is changed only when it now points past the end.
      for (int i = end - 1; i >= from; i--)
      {
        if (i != this.selectedIndex)
        {
          MessageBuffer buffer;
          if ((buffer = itemAt(i)) != null)
          {
            buffer.unload();
          }
          this.items.removeElementAt(i);
        }
      }
      if (this.selectedIndex > this.items.size() - 1)
      {
        selectIndex(this.items.size() - 1);
      }
    }
    return refused;
  }

  public static final byte[] createMessage(MessageBuffer record, int messageType, int x, int y, Object messageData)
  {
    byte[] data;
    (data = record.allocateEntry(2, record.indexBuffer))[0] = (byte) messageType;
    // The index is taken before addElement, so it equals the index the data will have in
    // entryData; it is written into the entry for readInt to find later.
    int entryPos = record.entryData.size();
    MessageBuffer.writeShort(data, record.indexBuffer[0], (short) entryPos);
    record.addEntry(data, x, y);
    record.entryData.addElement(messageData);
    return data;
  }

  public static final void addInfoRow(MessageBuffer row)
  {
    // View mode 2 skips the row, as do categories outside 1..3.
    if (Settings.viewMode != 2)
    {
      int category;
      if ((category = Catalog.getCategory(row.url)) <= 0 || category > 3)
      {
        return;
      }
      String tip = Catalog.getLabel(category);
      int infoHeight;
      // Height is the lines the label needs at width - 15 times the font height plus 2, at least
      // 19: label 300 wide on a 215-wide row gives 2 lines × 14 + 2 = 30.
      if ((infoHeight = (TextUtil.stringWidth(row.font, tip) / (row.width - 15) + 1) * TextUtil.fontHeight(row.font) + 2) < 19)
      {
        infoHeight = 19;
      }
      createMessage(row, 58, row.width, infoHeight, new Object[]
          {
              tip, row.url, new Integer(category)
          });
    }
  }

  public static final void setBadge(MessageBuffer row, int width, int height, int style)
  {
    // A row keeps its first badge; later calls do nothing.
    if (row.badge != null)
    {
      return;
    }
    row.badge = createMessage(row, 47, width, height, new byte[]
        { (byte) style });
  }

  private static final void drawDivider(Graphics2 g, int x, int y, int width, int height)
  {
    // Two one-pixel lines at the top, then a fill from y + 2, each from its own palette entry.
    g.setColor(Settings.rgb[409]);
    g.fillRect(x, y, width, 1);
    g.setColor(Settings.rgb[410]);
    g.fillRect(x, y + 1, width, 1);
    g.setColor(Settings.rgb[411]);
    g.fillRect(x, y + 2, width, height - 2);
  }

  // Paints an embedded message entry of a page; returns true when it was painted.
  public static final boolean paintMessage(Graphics2 g, byte[] entry, int[] rcText, MessageBuffer record)
  {
    // Recovers the entryData index that createMessage stored in the entry.
    int opIndex = RecordSet.readInt(entry, defaultFlags, 0);
    Object message = record.entryData.elementAt(opIndex);
    switch (entry[0])
    {
      case 47:
      {
        int x = rcText[0];
        int y = rcText[1];
        int w = rcText[2];
        int h = rcText[3];
        // With footerMode 0 every badge shows string 646 whatever its style.
        if (Settings.footerMode == 0)
        {
          g.save();
          drawDivider(g, x, y, w, h);
          g.setFont(record.font);
          g.setColor(Settings.rgb[412]);
          g.drawTextBlock(StringTable.get(646), x, y, w, h, 2, 2);
          g.restore();
          return true;
        }
        byte type = ((byte[]) message)[0];
        g.save();
        g.setFont(record.font);
        // Styles 0, 1 and 3 show strings 638, 639 and 640; style 2 paints the record's footer
        // under a 7-pixel divider, only in footerMode 1.
        switch (type)
        {
          case 0:
            drawDivider(g, x, y, w, h);
            g.setColor(Settings.rgb[412]);
            g.drawTextBlock(StringTable.get(638), x, y, w, h, 2, 2);
            break;
          case 1:
            drawDivider(g, x, y, w, h);
            g.setColor(Settings.rgb[412]);
            g.drawTextBlock(StringTable.get(639), x, y, w, h, 2, 2);
            break;
          case 2:
            if (Settings.footerMode == 1 && record.footer != null)
            {
              drawDivider(g, x, y, w, 7);
              g.save();
              // The footer paints in its own coordinates, starting 7 pixels below the badge top.
              g.setTranslation(0, y + g.translateY + 7);
              Vector rects;
              (rects = new Vector(1)).addElement(new int[]
                  {
                      0, 0, w, h - 7
                  });
              record.footer.paintRects(g, rects, false);
              g.restore();
            }
            break;
          case 3:
            drawDivider(g, x, y, w, h);
            g.setColor(Settings.rgb[412]);
            g.drawTextBlock(StringTable.get(640), x, y, w, h, 2, 2);
            break;
          default:
            break;
        }
        g.restore();
        return true;
      }
      case 49:
      {
        Keys keys = Keys.getInstance();
        int x = rcText[0];
        int y = rcText[1];
        int w = rcText[2];
        int h = rcText[3];
        int id = (Integer) message;
        Image image = Settings.imageAt(59);
        // The selected key entry gets a gradient and image 61 when the keys' code is 49, otherwise
        // image 59.
        if (keys.selectedId == id)
        {
          g.fillGradient(Settings.rgb, x, y, w, h, 327, 8);
          image = Settings.imageAt(keys.getCode()[0] == 49 ? 61 : 59);
        }
        int iconX = x + (w - image.getWidth() >> 1);
        int iconY = y + (h - image.getHeight() >> 1);
        g.drawImage(image, iconX, iconY, 20);
        g.drawBackground(MainCanvas.getInstance().getBackground(), iconX, iconY, image.getWidth(), image.getHeight(), 20);
        return true;
      }
      case 50:
      {
        Keys keys = Keys.getInstance();
        int x = rcText[0];
        int y = rcText[1];
        int w = rcText[2];
        int h = rcText[3];
        Object[] data;
        int id = (Integer) (data = (Object[]) message)[0];
        String text = (String) data[1];
        int foreColor = Settings.rgb[325];
        if (keys.selectedId == id)
        {
          g.fillGradient(Settings.rgb, x, y, w, h, 327, 8);
          foreColor = Settings.rgb[326];
        }
        Image icon;
        int iconW = (icon = Settings.imageAt(62)).getWidth();
        x += 4;
        // The active entry shows icon 62; the text starts after the icon width plus 6 either way:
        // x 0 and a 12-pixel icon give text at 22.
        if (id == keys.activeId)
        {
          int iconY = y + (h - icon.getHeight() >> 1);
          g.drawImage(icon, x, iconY, 20);
          g.drawBackground(MainCanvas.getInstance().getBackground(), x, iconY, icon.getWidth(), icon.getHeight(), 20);
        }
        int textX = x + (iconW + 6);
        g.setFont(record.font);
        g.setColor(foreColor);
        g.drawClipped(text, textX, y, w - (iconW << 1) - 4, h, 1, 2, "...", true, 0);
        return true;
      }
      case 52:
      case 61:
        return paintMediaEntry(g, rcText, entry, record);
      case 53:
        return Actions.paintPrompt(g, rcText, record, message);
      case 54:
        return Actions.getInstance().paintPointer(g, rcText, record, message);
      case 55:
      case 56:
        Preferences.paintEntry(g, record, entry, rcText, message);
        return false;
      case 57:
        return FileBrowser.paintItem(g, record, rcText, message);
      case 58:
      {
        String text = (String) ((Object[]) message)[0];
        g.save();
        int x = rcText[0];
        int y = rcText[1];
        int w = rcText[2];
        int h = rcText[3];
        byte font = record.font;
        g.setColor(Settings.rgb[405]);
        g.fillRect(x, y, w, h);
        Image icon = StringTable.getImage(45);
        int iconX = x + 2;
        int textY = y;
        g.drawImage(icon, iconX, y + 2, 20);
        if (Settings.isNightMode())
        {
          RecordSet.drawNightMask(g, iconX, y + 2, 18, 123);
        }
        int textX = iconX + (icon.getWidth() + 1);
        textY += 2;
        g.setFont(font);
        g.setColor(Settings.rgb[404]);
        g.drawChars(text.toCharArray(), textX, textY, w, h);
        g.restore();
        return false;
      }
      case 59:
        return PlayerView.paintEntry(g, record, rcText, message);
      case 60:
        return MainCanvas.getInstance().getMediaBar().paintEntry(g, record, entry, rcText, message);
      case 62:
      {
        // The message holds the record set at 0, the item index at 1, the text at 2 and the icon
        // at 4; a type-25 item that is not expanded draws as collapsed.
        if (rcText != null && g != null && message != null)
        {
          String text = (String) ((Object[]) message)[2];
          Image icon = (Image) ((Object[]) message)[4];
          RecordSet set = (RecordSet) ((Object[]) message)[0];
          int index = (Integer) ((Object[]) message)[1];
          boolean collapsed = false;
          byte[] item;
          if ((item = MessageBuffer.getItem(set, index)) != null && item[0] == 25)
          {
            collapsed = !RecordSet.isExpanded(item);
          }
          return drawTextRow(g, rcText, icon, text, collapsed, record);
        }
        return false;
      }
      case 63:
      {
        // Option rows from showOptionList: a checkbox (image 18 when checked, else 17) appears
        // only when the list has flag 5, and the label is indented past it.
        g.save();
        int x = rcText[0];
        int y = rcText[1] + 2;
        int w = rcText[2];
        int h = rcText[3];
        Object[] data;
        int[] checked = (int[]) (data = (Object[]) message)[2];
        String label = (String) data[0];
        boolean multiple;
        int iconW = (multiple = record.hasFlag(5)) ? 18 : 0;
        int iconY = y + (h - (multiple ? 18 : 0) >> 1);
        if (multiple)
        {
          g.drawImage(StringTable.getImage(checked[0] == 1 ? 18 : 17), x, iconY, 20);
        }
        g.setColor(Settings.rgb[222]);
        g.drawTextBlock(label, x + iconW + 4, y, w - iconW - 6, h, 1, 2);
        g.restore();
        return true;
      }
      default:
        return false;
    }
  }

  // Draws a collapsible row with its icon, text and expand arrow.
  public static final boolean drawTextRow(Graphics2 graphics, int[] rcText, Image tagImage, String text, boolean collapsed, MessageBuffer record)
  {
    // False when the rectangle or graphics is null; true otherwise, even when painting throws.
    if (rcText != null && graphics != null)
    {
      graphics.save();
      try
      {
        int x = rcText[0];
        int y = rcText[1];
        int w = rcText[2];
        int h = rcText[3];
        int topColor = Settings.rgb[251];
        int bottomColor = Settings.rgb[252];
        Image arrow = StringTable.getImage(collapsed ? 34 : 36);
        byte font = record.font;
        // Text width leaves room for "  .." and the arrow, which is image 34 when collapsed, else
        // 36, right-aligned 4 pixels from the edge.
        int textWidth = w - TextUtil.stringWidth(font, "  ..");
        if (arrow != null)
        {
          textWidth -= arrow.getWidth();
        }
        graphics.fillGradient(Settings.rgb, x, y, w, h, 253, 7);
        graphics.setColor(topColor);
        graphics.drawLine(x, y, x + w - 1, y);
        graphics.setColor(bottomColor);
        graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        graphics.setColor(Settings.rgb[267]);
        if (text != null)
        {
          int indent;
          if (tagImage != null)
          {
            graphics.drawImage(tagImage, x + 4, y + (h - tagImage.getHeight() >> 1), 20);
            indent = tagImage.getWidth() + 8;
          }
          else
          {
            // Without a tag image a 2×2 dot marks the row and the text is indented 10 pixels.
            graphics.fillDot(x + 4, y + (h - 2 >> 1), 2, 2);
            indent = 10;
          }
          graphics.setFont(font);
          graphics.drawClipped(text, x + indent, y, textWidth, h, 1, 2, "...", true, 0);
        }
        if (arrow != null)
        {
          graphics.drawImage(arrow, x + w - 4, y + (h - arrow.getHeight() >> 1), 24);
        }
      }
      catch (Exception e)
      {
        return true;
      }
      finally
      {
        graphics.restore();
      }
      return true;
    }
    return false;
  }

  // Runs the action of a message entry and returns the repaint flags.
  public final int handleMessage(byte[] entry, MessageBuffer record)
  {
    int opIndex = RecordSet.readInt(entry, defaultFlags, 0);
    Object message = record.entryData.elementAt(opIndex);
    int updateFlags = 0;
    switch (entry[0])
    {
      case 49:
      {
        Keys keys = Keys.getInstance();
        MainCanvas.getInstance().selectItem(((Integer) message).intValue());
        keys.refresh();
        updateFlags = 2359418;
        break;
      }
      case 50:
      {
        Keys keys = Keys.getInstance();
        int id = (Integer) ((Object[]) message)[0];
        keys.select(id);
        keys.close();
        MainCanvas.getInstance().refreshContainer(MainCanvas.getInstance().activeContainer());
        updateFlags = 2359418;
        break;
      }
      case 52:
      case 61:
        // Media entries open a screen but return 0, and info rows launch their catalog entry with
        // no flags.
        updateFlags = handleCode(entry);
        break;
      case 53:
        updateFlags = Actions.handlePrompt(record, message);
        break;
      case 54:
        updateFlags = Actions.getInstance().handlePointer(message);
        break;
      case 58:
        Catalog.launch(message);
        break;
      case 60:
        updateFlags = MainCanvas.getInstance().getMediaBar().handleEntry(record, entry, message);
        break;
      case 62:
      {
        MainCanvas.getInstance().messageBar.update();
        RecordSet set = (RecordSet) ((Object[]) message)[0];
        int index = (Integer) ((Object[]) message)[1];
        byte[] item;
        int result;
        // Only type-25 items toggle: an open child set is closed, expansion is flipped, the set
        // refreshed and the scroll reset to 0,0. Collapsing refocuses the focused element;
        // expanding re-clamps the scroll.
        if ((item = MessageBuffer.getItem(set, index)) != null && item[0] == 25)
        {
          RecordSet subset;
          if ((subset = (RecordSet) set.children[index]).isOpen())
          {
            subset.close();
          }
          boolean expanded;
          if (expanded = RecordSet.isExpanded(item))
          {
            RecordSet.collapse(item);
          }
          else
          {
            RecordSet.expand(item);
          }
          set.refresh(index);
          record.setScrollX(0);
          record.setScrollY(0);
          if (expanded)
          {
            record.document.focus(record.focusSet, record.focusIndex, 1);
          }
          else
          {
            record.scrollBy(0, 0);
          }
          // The version bump makes paintItems redraw instead of copying old pixels.
          record.version++;
          result = 112;
        }
        else
        {
          result = 0;
        }
        updateFlags = result;
        break;
      }
      case 63:
      {
        int result;
        // Multi-select lists toggle the option's checked value between 0 and 1; single-select
        // lists apply the choice at once.
        if (record.hasFlag(5))
        {
          int[] checked = (int[]) ((Object[]) message)[2];
          checked[0] = checked[0] == 1 ? 0 : 1;
          record.version++;
          result = 256;
        }
        else
        {
          applyListSelection(record);
          result = 2359418;
        }
        updateFlags = result;
        break;
      }
      default:
        break;
    }
    return updateFlags;
  }

  // Builds a list panel from the given option rows and shows it.
  public static final void showOptionList(Vector selection, int listFlag)
  {
    String title = StringTable.get(41);
    try
    {
      MainCanvas appContext = MainCanvas.getInstance();
      MessageBuffer record;
      (record = MessageBuffer.create()).setTitle(title);
      // Each option is an Object[] of label, href and an int[1] checked value; listFlag carries
      // the list flags that applyListSelection tests.
      record.mode |= 8;
      RecordSet destSet = null;
      int destIndex = -1;
      record.beginList();
      record.clearEntries();
      record.writeFlag(listFlag);
      for (int i = 0; i < selection.size(); i++)
      {
        Object[] option = (Object[]) selection.elementAt(i);
        // Each row is the default font height plus 8 and the list width minus 6.
        int msgHeight = TextUtil.fontHeight(MainCanvas.defaultFont) + 8;
        createMessage(record, 63, record.width - 6, msgHeight, option);
        // The first checked option receives focus; with none checked, focus gets a null set and
        // -1.
        if (destSet == null && destIndex == -1 && ((int[]) option[2])[0] == 1)
        {
          destSet = record.entries;
          destIndex = record.entries.count - 1;
        }
      }
      record.endList();
      record.layout();
      record.document.focus(destSet, destIndex, 2);
      // The edit target leads back to applyListSelection through navigateToTarget; any exception
      // abandons the panel silently.
      appContext.showPanel(record, appContext.editTarget, appContext.closeTarget);
      record.show();
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  // Applies the option chosen in a list panel.
  private void applyListSelection(MessageBuffer record)
  {
    MainCanvas canvas = MainCanvas.getInstance();
    Vector options = record.entryData;
    // Flag 20: choosing a language other than the current one shows a confirmation dialog (string
    // 418 for index 0, else 417), clears the flag and leaves the list open.
    if (record.hasFlag(20))
    {
      int focus = record.focusIndex;
      if (Language.getLanguage() != focus)
      {
        int textId;
        if (focus == 0)
        {
          textId = 418;
        }
        else
        {
          textId = 417;
        }
        String[] lines = new String[1];
        lines[0] = StringTable.get(textId);
        MessageBuffer notice = MainCanvas.getInstance().createList(lines, StringTable.get(65));
        this.appContext.showDialog(notice, null, null, StringTable.get(139), (byte) -96, record, StringTable.get(140), (byte) -95, null);
        record.clearFlag(20);
        return;
      }
    }
    // The list closes before the choice runs; flags are tested in the order 6, 16, 24, then plain
    // selection.
    this.appContext.closeCurrent();
    if (options != null && !options.isEmpty())
    {
      if (record.hasFlag(6))
      {
        Object[] selected;
        // Flag 6 compares the label with strings 137 and 138 for restart and shutdown; any other
        // label opens the message bar.
        if ((selected = (Object[]) options.elementAt(record.focusIndex))[0].equals(StringTable.get(137)))
        {
          MainCanvas.getInstance().restart();
          return;
        }
        if (selected[0].equals(StringTable.get(138)))
        {
          Shutdown.run();
          return;
        }
        MainCanvas.getInstance().messageBar.open();
        return;
      }
      if (record.hasFlag(16))
      {
        Actions.getInstance().select(record.focusIndex);
        return;
      }
      if (record.hasFlag(24))
      {
        Object[] selected = (Object[]) options.elementAt(record.focusIndex);
        canvas.activeContainer().currentDisplayItem().document.submitField((String) selected[0], (String) selected[1]);
        return;
      }
      MessageBuffer target = canvas.activeContainer().currentDisplayItem();
      boolean multiple;
      // Multi-select collects the indexes of checked options as chars: options 0..3 with 1 and 3
      // checked give {1, 3}. Single-select uses the focused index and resolves its href against
      // the page base URL.
      char[] chosen = new char[(multiple = record.hasFlag(5)) ? options.size() : 1];
      String link = null;
      if (multiple)
      {
        int counter = 0;
        for (int i = 0; i < options.size(); i++)
        {
          if (((int[]) ((Object[]) options.elementAt(i))[2])[0] == 1)
          {
            chosen[counter++] = (char) i;
          }
        }
        if (multiple)
        {
          char[] trimmed = new char[counter];
          System.arraycopy(chosen, 0, trimmed, 0, counter);
          chosen = trimmed;
        }
      }
      else
      {
        int index = record.focusIndex;
        Object[] selected = (Object[]) options.elementAt(index);
        chosen[0] = (char) index;
        String href;
        if (TextUtil.isNotEmpty(href = (String) selected[1]))
        {
          link = TextUtil.resolveUrl(target.baseUrl, href);
        }
      }
      // The selection is stored on the page before either opening the link or submitting it.
      target.setSelection(chosen);
      if (TextUtil.isNotEmpty(link))
      {
        canvas.openUrl(link, 1);
        return;
      }
      target.document.submit(target.getSelection());
      return;
    }
  }

  // Returns whether a next page or a next link exists.
  public final boolean hasPendingNavigation()
  {
    if (hasNext())
    {
      return true;
    }
    MessageBuffer selected;
    // A next link counts only while the page lacks flag 18.
    if ((selected = currentDisplayItem()) != null && selected.nextLink != null && !selected.hasFlag(18))
    {
      return true;
    }
    return false;
  }

  // Sets the menu of the page's child view, or of this container.
  public final void showMenuFrom(Menu parentMenu)
  {
    MessageBuffer selected;
    // Uses the same test as getActiveMenu, so a menu stored on the child view is the one read
    // back.
    if ((selected = currentDisplayItem()) != null && selected.hasChild() && !MainCanvas.isDialogOpen())
    {
      selected.child.menu = parentMenu;
      return;
    }
    this.pendingPopup = parentMenu;
  }

  // Returns the menu of the page's child view, or of this container.
  public final Menu getActiveMenu()
  {
    MessageBuffer selected;
    if ((selected = currentDisplayItem()) != null && selected.hasChild() && !MainCanvas.isDialogOpen())
    {
      return selected.child.menu;
    }
    return this.pendingPopup;
  }

  // Indicates whether the menu or the popup menu is visible.
  public final boolean isMenuOpenOrPending()
  {
    Menu menu;
    if ((menu = getActiveMenu()) != null && menu.visible || this.popup != null && this.popup.visible)
    {
      return true;
    }
    return false;
  }

  public final void reopenMenu()
  {
    // Shows the container's own menu even when the page has a child view.
    showMenu(this.pendingPopup);
  }

  // Runs the selected item of the open menu, as FIRE does.
  public final void selectCurrent(Menu menu)
  {
    Menu current = menu.getActive();
    // Runs the selected item of the menu that getActive returns.
    applyMenuItem(current, current.getSelected());
  }

  // Updates the menu items and shows the menu.
  public final void showMenu(Menu menu)
  {
    if (menu != null)
    {
      // Menu height is limited to the screen minus the soft bar, and items are enabled before it
      // shows.
      menu.setMaxHeight(MainCanvas.getInstance().getHeight() - this.appContext.softBar.getHeight());
      updateMenuItems(menu);
      MainCanvas.menuState = 1;
      // When the menu bar is not available, the soft keys become the focus and up targets, which
      // navigateToTarget maps to running the focus menu's selection and closing screens.
      if (!isMenuAvailable())
      {
        this.appContext.setCommands(this.appContext.focusTarget, this.appContext.upTarget);
      }
      MainCanvas.getInstance().sendEvent(128);
      refreshMenu();
    }
  }

  // Shows the popup menu at the given position.
  public final void showMenuAt(Menu popupMenu, int x, int y)
  {
    this.popup = popupMenu;
    // The menu is shown first, then its items are enabled and labelled.
    this.popup.show(x, y);
    updateMenuItems(this.popup);
    if (!isMenuAvailable())
    {
      this.appContext.repaintAll();
      this.appContext.setCommands(this.appContext.focusTarget, this.appContext.upTarget);
    }
    MainCanvas.menuState = 1;
    refreshMenu();
  }

  private static Menu defaultMenu()
  {
    // Menu type -126, so updateMenuItems asks the controller about each item. The first-time menu
    // has only item 4; later ones have items 11, 9, 10, 4 and 2.
    Menu defaultPopup = new Menu(-126);
    if (MainCanvas.firstMenu)
    {
      defaultPopup.add(StringTable.get(319), 4);
    }
    else
    {
      defaultPopup.add(StringTable.get(503), 11);
      defaultPopup.add(StringTable.get(294), 9);
      defaultPopup.add(StringTable.get(340), 10);
      defaultPopup.add(StringTable.get(319), 4);
      defaultPopup.add(StringTable.get(69), 2);
    }
    return defaultPopup;
  }

  // Opens the tab menu, an overlay menu or the context menu for a click.
  public final void onClick(int x, int y)
  {
    // The tab bar gets -2003 first; the click is consumed only when it set exactly flag 4.
    int[] handled = { 0 };
    applyBarCommand(-2003, 0, handled);
    if (handled[0] == 4)
    {
      return;
    }
    TabContainer tab;
    MessageBuffer selected;
    // Works on the canvas's active container and ignores blocking pages.
    if ((selected = (tab = this.appContext.activeContainer()).currentDisplayItem()) != null && !selected.isBlocking())
    {
      // The first click ever shows the default menu once, clears the flag and reports it.
      if (MainCanvas.firstMenu)
      {
        Menu defaultPopup = defaultMenu();
        MainCanvas.firstMenu = false;
        Controller.get().report((byte) 2, null, 4, 1024, false);
        openContextMenu(defaultPopup, selected, x, y, false);
        return;
      }
      // An overlay menu takes priority, then the child view's menu, then the context menu.
      if (tab.overlay != null && tab.overlay.hasMenu())
      {
        tab.overlay.showMenu();
        return;
      }
      if (selected.child != null && selected.child.hasMenu())
      {
        selected.child.showMenu();
        return;
      }
      openMenu(null, selected, x, y);
    }
  }

  public final void openMenu(Menu popupMenu, MessageBuffer selected, int x, int y)
  {
    // keepPosition true places the menu at the focused element when one exists, ignoring the given
    // point.
    openContextMenu(popupMenu, selected, x, y, true);
  }

  // Opens the given menu, or one built for the focused element, near the element or the given point.
  private void openContextMenu(Menu popupMenu, MessageBuffer selected, int x, int y, boolean keepPosition)
  {
    boolean focusable = selected == null ? false : selected.isFocusable(selected.focusSet, selected.focusIndex);
    byte[] item = null;
    Menu popup = null;
    int top;
    if (focusable && keepPosition)
    {
      item = MessageBuffer.getItem(selected.focusSet, selected.focusIndex);
      int[] rect;
      // x is the centre of the element's first rectangle, or -1 when that rectangle spans the full
      // screen width; the top is its bottom edge on screen. Rect {20, 300, 80, 16}, curY 250,
      // viewY 20 give x 60, top 86.
      x = (rect = (int[]) ((Object[]) selected.getElementRects(selected.focusSet, selected.focusIndex).elementAt(0))[1])[2]
          == MainCanvas.getInstance().getWidth() ? -1
          : rect[0] + (rect[2] > 0 ? rect[2] >> 1 : 0);
      top = rect[1] - selected.curY + this.viewY + rect[3];
    }
    else if (x == -1 && y == -1)
    {
      // A point of -1, -1 centres the menu horizontally by defaultWidth and puts its top at half
      // the screen height.
      x = MainCanvas.getInstance().screenWidth - defaultWidth >> 1;
      top = MainCanvas.getInstance().getHeight() >> 1;
    }
    else
    {
      top = y;
    }
    int menuY = top;
    boolean builtMenu = true;
    if (popupMenu != null)
    {
      popup = popupMenu;
      builtMenu = false;
    }
    else if (focusable)
    {
      // Focused items of type 17 and link items of type 14 get the link menu; other types 14, 60,
      // 54 and 7 get their own menus.
      if (item[0] != 17 && (item[0] != 14 || !selected.isLinkItem(selected.focusSet, selected.focusIndex)))
      {
        if (item[0] == 14)
        {
          MainCanvas.fillMenu(popup = new Menu(1), new int[] { 28, 24, 30, 47, 13, 33, 5, 63 });
        }
        else if (item[0] == 60)
        {
          MainCanvas.fillMenu(popup = new Menu(1), new int[] { 28, 24 });
        }
        else if (item[0] == 54)
        {
          // Action pointers pick their menu by the action's type; unknown types fall through to
          // the generic menu.
          int index = RecordSet.readInt(item, defaultFlags, 0);
          int id = (Integer) selected.entryData.elementAt(index);
          switch (Actions.getInstance().getType(id))
          {
            case 0:
              popup = new Menu(1);
              MainCanvas.fillMenu(popup, new int[] { 82, 84, 87, 86 });
              break;
            case 1:
              popup = new Menu(1);
              MainCanvas.fillMenu(popup, new int[] { 82, 83, 87 });
              break;
            case 2:
              popup = new Menu(1);
              MainCanvas.fillMenu(popup, new int[] { 85 });
              break;
            default:
              break;
          }
        }
        else if (item[0] == 7)
        {
          currentDisplayItem().document.prepareItem(item);
          popup = defaultMenu();
        }
      }
      else
      {
        MainCanvas.fillMenu(popup = new Menu(1), new int[] { 28, 24, 60, 36, 30, 13, 33, 63 });
      }
    }
    // Any case left without a menu gets the generic menu.
    if (popup == null)
    {
      MainCanvas.fillMenu(popup = new Menu(1), new int[] { 23, 24, 30, 13, 33, 63 });
    }
    // Menus built here for a home page gain item 125, labelled by footerMode; a menu passed in is
    // left as is.
    if (builtMenu && selected != null && selected.isHome())
    {
      popup.add(StringTable.get(Settings.footerMode == 0 ? 641 : 642), 125);
    }
    showMenuAt(popup, x, menuY);
  }

  // Switches the soft keys into menu mode.
  public final void refreshMenu()
  {
    MainCanvas.menuState = 1;
    // The left soft key changes only for layout styles 0 and 2, the right one only with a menu
    // bar; the centre key always switches, and the ticker resets.
    if (MainCanvas.layoutStyle == 2 || MainCanvas.layoutStyle == 0)
    {
      this.appContext.setLeftState(0);
    }
    if (Context.hasMenuBar())
    {
      this.appContext.setRightState(0);
    }
    this.appContext.setCenterState(0);
    this.appContext.ticker.reset();
    this.appContext.repaintMenu();
  }

  // Switches the soft keys back from menu mode.
  public final void onMenuClosed()
  {
    MainCanvas.menuState = 0;
    // Mirrors refreshMenu with state 3 and asks for a full repaint.
    if (MainCanvas.layoutStyle == 2 || MainCanvas.layoutStyle == 0)
    {
      this.appContext.setLeftState(3);
    }
    if (Context.hasMenuBar())
    {
      this.appContext.setRightState(3);
    }
    this.appContext.setCenterState(3);
    this.appContext.repaintAll();
    MainCanvas.getInstance().sendEvent(2359418);
  }

  // Enables or disables each menu item for the current page and state.
  private void updateMenuItems(Menu menu)
  {
    // Screen size and touch mode are set on Menu before any item is checked.
    Menu.setScreenSize(MainCanvas.getInstance().getWidth(), MainCanvas.getInstance().getHeight() - this.appContext.softBar.getHeight());
    Menu.touchEnabled = Context.hasMenuBar();
    for (int i = 0; i < menu.items.size(); i++)
    {
      Object item = menu.itemAt(i);
      int type = menu.type;
      int id = Menu.getId(item);
      boolean itemEnabled = true;
      // Menu types pick the rule set: -126 asks the controller, the page types use page and
      // container state, -122 downloads, -121 the file browser overlay, -120 the player, and 5
      // search results; other types leave items enabled.
      switch (type)
      {
        case -126:
          itemEnabled = Controller.get().isEnabled(id);
          break;
        case -125:
        case 0:
        case 1:
        case 3:
        case 4:
        {
          boolean allowed = true;
          MessageBuffer page;
          // The focused item is read for every item, so these menu types need a displayed page.
          byte[] focusItem = MessageBuffer.getItem((page = currentDisplayItem()).focusSet, page.focusIndex);
          switch (id)
          {
            // These ids are enabled in every case.
            case -127:
            case -103:
            case 0:
            case 1:
            case 5:
            case 23:
            case 33:
            case 34:
            case 38:
            case 66:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 98:
            case 102:
            case 122:
              break;
            case 8:
              // History needs entries and an idle container.
              if (Settings.history.size() > 0 && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 9:
              // Needs a remote page URL and a configured third catalog path.
              if (page.url != null && !TextUtil.isLocalUrl(page.url) && !TextUtil.isEmpty(Catalog.paths[2]))
              {
                break;
              }
              allowed = false;
              break;
            case 11:
              if (!hasNavigation() && (page.nextLink != null || hasNext()) && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 12:
              if (!hasNavigation() && hasPrevious() && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 13:
            case 64:
              if (page.url != null && !TextUtil.isLocalUrl(page.url) && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 14:
              if (!hasNavigation() && page != null && page.bookmark != null && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 21:
            case 22:
            case 24:
            case 25:
              // Tab items need more than one tab on the canvas.
              if (this.appContext.tabs.size() <= 1)
              {
                allowed = false;
              }
              break;
            case 28:
            case 91:
            {
              String selectedUrl = page.getSelectedUrl();
              if (!isActive() && selectedUrl != null && TextUtil.isUrl(selectedUrl) && selectedUrl.length() != 0)
              {
                break;
              }
              allowed = false;
              break;
            }
            case 36:
            {
              // Enabled for a text item with input on, on a page without flag 3 that is complete
              // or idle, or for any focused element wider than the screen.
              if (page != null && page.focusSet != null && page.focusIndex != -1 && !isActive())
              {
                Vector rects;
                if ((rects = page.getElementRects(page.focusSet, page.focusIndex)) != null && rects.size() > 0)
                {
                  byte[] code;
                  if (MessageBuffer.isTextItem((code = (byte[]) ((Object[]) rects.elementAt(0))[0])[0])
                      && !page.hasFlag(3) && Settings.inputMode != 0 && (page.isComplete() || !isActive())
                      || page.focusSet.getItemWidth(page.focusSet.indexOf(code)) > this.appContext.screenWidth)
                  {
                    allowed = true;
                    break;
                  }
                  allowed = false;
                  break;
                }
                allowed = false;
                break;
              }
              allowed = false;
              break;
            }
            case 47:
              if (page != null && page.focusSet != null && page.focusIndex != -1 && focusItem[0] == 14 && !isActive()
                  && !page.hasFlag(14) && page.isFocusable(page.focusSet, page.focusIndex))
              {
                break;
              }
              allowed = false;
              break;
            case 48:
              if (page.url != null && page.focusSet != null && page.focusIndex != -1 && !TextUtil.isLocalUrl(page.url)
                  && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 56:
              // Each font size item is disabled when that size is already set: 56 for size 2, 57
              // for 1, 58 for 0. The image, fullscreen and zoom items below follow the same rule.
              if (Settings.fontSize != 2 && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 57:
              if (Settings.fontSize != 1 && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 58:
              if (Settings.fontSize != 0 && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            case 61:
              if (Settings.inputMode != 0 && page != null && page.focusSet != null && page.focusIndex != -1 && !isActive()
                  && page.isFocusable(page.focusSet, page.focusIndex))
              {
                if (MessageBuffer.getItem(page.focusSet, page.focusIndex)[0] == 14
                    && page.isLinkItem(page.focusSet, page.focusIndex))
                {
                  break;
                }
                allowed = false;
                break;
              }
              allowed = false;
              break;
            case 63:
            {
              String url;
              if ((url = page.url) != null && !TextUtil.isInternalUrl(url) && !isActive())
              {
                break;
              }
              allowed = false;
              break;
            }
            case 67:
              if (Settings.imageMode == 0)
              {
                allowed = false;
              }
              break;
            case 68:
              if (Settings.imageMode == 1)
              {
                allowed = false;
              }
              break;
            case 72:
              if (Settings.fullscreenMode == 0)
              {
                allowed = false;
              }
              break;
            case 73:
              if (Settings.fullscreenMode == 1)
              {
                allowed = false;
              }
              break;
            case 75:
              if (Settings.zoomLevel == 0)
              {
                allowed = false;
              }
              break;
            case 76:
              if (Settings.zoomLevel == 1)
              {
                allowed = false;
              }
              break;
            case 77:
              if (Settings.zoomLevel == 2)
              {
                allowed = false;
              }
              break;
            case 78:
              if (Settings.zoomLevel == 3)
              {
                allowed = false;
              }
              break;
            case 79:
              if (Settings.zoomLevel == 4)
              {
                allowed = false;
              }
              break;
            case 89:
              if (TextSelection.getInstance().canSelect() && !isActive() && canNavigate(false))
              {
                break;
              }
              allowed = false;
              break;
            case 90:
              // Starts disabled: items of type 14 need an input field found from the focused
              // element, while types 7 and 8 need a field value other than 3.
              allowed = false;
              if (!isActive() && page.isFocusable(page.focusSet, page.focusIndex))
              {
                byte[] code;
                if ((code = MessageBuffer.getItem(page.focusSet, page.focusIndex))[0] != 8 && code[0] != 7)
                {
                  if (code[0] == 14)
                  {
                    RecordSet[] sets = { page.focusSet };
                    int[] indices = { page.focusIndex };
                    byte[] input;
                    if ((input = page.document.findInput(page.focusSet, 4294967297L, sets, indices)) != null
                        && MessageBuffer.isInputItem(input[0]))
                    {
                      allowed = true;
                    }
                  }
                }
                else
                {
                  allowed = RecordSet.readInt(code, MessageBuffer.fieldMask, 2) != 3;
                }
              }
              break;
            default:
              // Unlisted ids need an idle container that canNavigate allows.
              if (!isActive() && canNavigate(false))
              {
                break;
              }
              allowed = false;
              break;
          }
          itemEnabled = allowed;
          break;
        }
        case -122:
          itemEnabled = isDownloadItemEnabled(id);
          break;
        case -121:
        {
          boolean allowed = true;
          FileBrowser editor;
          // The overlay must be a file browser here; items are checked against its context's
          // displayed page and its read, write and name state.
          MessageBuffer page = (editor = (FileBrowser) this.overlay).context.currentDisplayItem();
          switch (id)
          {
            case 0:
            case 24:
            case 25:
            case 102:
              if (page.hasFocusItem() && editor.isWritable())
              {
                break;
              }
              allowed = false;
              break;
            case 3:
              if (page.hasFocusItem() && editor.hasSourceName())
              {
                break;
              }
              allowed = false;
              break;
            case 21:
            case 23:
              if (page.hasFocusItem() && editor.isReadable())
              {
                break;
              }
              allowed = false;
              break;
            case 103:
            {
              MessageBuffer active;
              byte[] code;
              // Needs a selection on the parent's displayed page that matches a form of that
              // page's document.
              if ((code = (byte[]) (active = this.parentContainer.currentDisplayItem()).getSelection()) == null)
              {
                allowed = false;
              }
              if (PageDocument.findForm(active.docId, code, 2) == null)
              {
                allowed = false;
              }
              break;
            }
            case 105:
            {
              String text;
              if ((text = editor.getFileName()) != null && Preferences.isImageFile(text))
              {
                break;
              }
              allowed = false;
              break;
            }
            default:
              break;
          }
          itemEnabled = allowed;
          break;
        }
        case -120:
          itemEnabled = isPlayerItemEnabled(id);
          break;
        case 5:
        {
          boolean allowed = true;
          MessageBuffer page = currentDisplayItem();
          switch (id)
          {
            case 61:
              // Result-based items need results; 111 to 115 also need a complete page.
              if (!isActive() && page.results.size() > 0)
              {
                break;
              }
              allowed = false;
              break;
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
              if (page.results.size() > 0 && page.isComplete())
              {
                break;
              }
              allowed = false;
              break;
            default:
              break;
          }
          itemEnabled = allowed;
          break;
        }
        default:
          break;
      }
      Menu.setEnabled(item, itemEnabled);
    }
    // Menu types 0, 1 and 4 get their labels refreshed from the current language after enabling.
    if (menu.type == 0 || menu.type == 1 || menu.type == 4)
    {
      fillMenuLabels(menu);
    }
  }

  // Closes the given menu if it is visible.
  public final void closeMenu(Menu popupMenu)
  {
    if (popupMenu != null && popupMenu.visible)
    {
      Menu menu;
      // Closing starts from the top menu of the chain; an invisible menu is left alone and the
      // soft keys are not restored.
      if ((menu = popupMenu.getTop()) != null)
      {
        menu.close();
      }
      onMenuClosed();
      return;
    }
  }

  public final void closeMenus()
  {
    // The popup closes first, then the page or container menu.
    closeMenu(this.popup);
    closeMenu(getActiveMenu());
  }

  // Opens the submenu of the selected item.
  private void expandSubmenu(Menu menu)
  {
    if (menu == null)
    {
      return;
    }
    int index = menu.selectedIndex;
    Menu child;
    if ((child = menu.getSubmenu(index)) != null)
    {
      // The submenu is enabled before it opens 2 pixels inside the parent's right edge, level with
      // the selected item.
      updateMenuItems(child);
      child.show(menu.getRight() - 2, menu.getItemY(index) - 2);
    }
  }

  // Runs the chosen menu item, logs it and shows a one-time hint for some commands.
  private void applyMenuItem(Menu menu, Object item)
  {
    if (item != null)
    {
      // Scroll items, non-selectable items and submenu items leave the menu open; anything else
      // closes it before the action.
      if (Menu.isScrollUp(item))
      {
        menu.scrollUp();
        return;
      }
      if (Menu.isScrollDown(item))
      {
        menu.scrollDown();
        return;
      }
      if (!Menu.isSelectable(item))
      {
        return;
      }
      if (Menu.hasSubmenu(item))
      {
        expandSubmenu(menu);
        return;
      }
      // The index is captured before closeMenu, which may change the menu's state.
      int itemIndex = menu.selectedIndex;
      closeMenu(menu);
      byte itemId = (byte) Menu.getId(item);
      // Special menu types go to handleAction with the menu type. Type 4 sends indexes up to its
      // fixed count to handleAction with the index, and later ones open the screen by id; others
      // open the screen named by the id.
      switch (menu.type)
      {
        case -126:
        case -124:
        case -122:
        case -121:
        case -120:
          this.appContext.handleAction((byte) menu.type, itemId, null);
          break;
        case 4:
          if (itemIndex <= menu.getFixedCount())
          {
            this.appContext.handleAction(itemId, (byte) itemIndex, null);
            break;
          }
          this.appContext.openScreen(itemId);
          break;
        default:
          this.appContext.openScreen(itemId);
          break;
      }
      // Maps the item id to a usage code for menu types -124, 0, 1, 4 and -120; unmapped ids skip
      // logging. Flags are 0 for type 0 and 2 otherwise: type 0 item 24 logs (0, 13).
      int kindOfMenu = menu.type;
      int flags = 0;
      int command;
      report:
      {
        switch (kindOfMenu)
        {
          case -124:
          case 0:
          case 1:
          case 4:
            flags = kindOfMenu == 0 ? 0 : 2;
            switch (itemId)
            {
              case -127:
                command = 51;
                break;
              case -103:
                command = 86;
                break;
              case -100:
                command = 32;
                break;
              case 1:
                command = 1;
                break;
              case 2:
                command = 3;
                break;
              case 4:
                command = 2;
                break;
              case 5:
                command = 4;
                break;
              case 7:
                command = 47;
                break;
              case 8:
                command = 5;
                break;
              case 11:
                command = 16;
                break;
              case 12:
                command = 17;
                break;
              case 13:
                command = 15;
                break;
              case 14:
                command = 18;
                break;
              case 21:
                command = 84;
                break;
              case 22:
                command = 85;
                break;
              case 23:
                command = 8;
                break;
              case 24:
                command = 13;
                break;
              case 25:
                command = 14;
                break;
              case 28:
                command = 10;
                break;
              case 30:
                command = 20;
                break;
              case 33:
                command = 24;
                break;
              case 34:
                command = 21;
                break;
              case 35:
                command = 23;
                break;
              case 36:
                command = 28;
                break;
              case 38:
                command = 22;
                break;
              case 39:
                command = 46;
                break;
              case 44:
                command = 6;
                break;
              case 45:
                command = 26;
                break;
              case 47:
                command = 27;
                break;
              case 48:
                command = 30;
                break;
              case 52:
                command = 89;
                break;
              case 54:
                command = 45;
                break;
              case 56:
                command = 99;
                break;
              case 57:
                command = 100;
                break;
              case 58:
                command = 101;
                break;
              case 61:
                command = 29;
                break;
              case 63:
                command = 25;
                break;
              case 67:
                command = 38;
                break;
              case 68:
                command = 34;
                break;
              case 102:
                command = 19;
                break;
              case 125:
                if (Settings.footerMode == 1)
                {
                  command = 96;
                  break;
                }
                command = 105;
                break;
              default:
                break report;
            }
            break;
          case -120:
            flags = kindOfMenu == 0 ? 0 : 2;
            switch (itemId)
            {
              case 2:
                command = 60;
                break;
              case 3:
                command = 61;
                break;
              case 4:
                command = 62;
                break;
              case 5:
                command = 65;
                break;
              case 6:
                command = 10;
                break;
              case 11:
                command = 54;
                break;
              case 12:
                command = 55;
                break;
              case 13:
                command = 52;
                break;
              case 14:
                command = 53;
                break;
              case 15:
                command = 59;
                break;
              case 21:
                command = 56;
                break;
              case 22:
                command = 57;
                break;
              default:
                break report;
            }
            break;
          default:
            break report;
        }
        BackgroundTask.log(flags, command);
      }
      if (menu.type == 0)
      {
        // Type-0 menus show one hint for the first matching item id, then hints stop for this
        // container; compact languages check seven ids instead of nine.
        if (!Language.isHintDisabled() && this.hintEnabled)
        {
          int[] values;
          int[] stringIds;
          if (Language.isCompact())
          {
            values = new int[] { 1, 11, 12, 14, 23, 28, 21 };
            stringIds = new int[] { 372, 374, 375, 373, 376, 377, 378 };
          }
          else
          {
            values = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
            stringIds = new int[] { 363, 364, 365, 366, 367, 368, 369, 370, 371 };
          }
          boolean found = false;
          int index = -1;
          for (int count = 0; count < values.length; count++)
          {
            if (itemId == values[count])
            {
              found = true;
              index = count;
              break;
            }
          }
          if (found)
          {
            this.appContext.showHint(StringTable.get(stringIds[index]));
            this.hintEnabled = false;
          }
          return;
        }
      }
    }
  }

  // Handles a key press on the visible menu; returns true when a menu took the key.
  public final boolean handleMenuKey(Menu source, int key, int action)
  {
    Menu current;
    if ((current = source.getActive()) != null && current.visible)
    {
      // Number keys select by position: "1234567890*#" maps key '3' to index 2, while type -125
      // menus use "0123456789*#" and map it to 3. The key is matched as a character code.
      if (Keys.isNumberKey(key) && action == 0)
      {
        String keyOrder = "1234567890*#";
        if (current.type == -125)
        {
          keyOrder = "0123456789*#";
        }
        int match = keyOrder.indexOf(key);
        Object item;
        if ((item = current.itemAt(match)) != null && Menu.isSelectable(item))
        {
          current.select(match);
          applyMenuItem(current, item);
        }
      }
      // Key 8 with action 2 runs the selection; with action 0, -7 closes, -6 runs, 1 and 6 scroll,
      // 2 returns to the parent menu or closes, and 5 opens a submenu.
      if (key == 8 && action == 2)
      {
        applyMenuItem(current, current.getSelected());
      }
      else if (action == 0)
      {
        switch (key)
        {
          case -7:
            closeMenu(source);
            break;
          case -6:
            applyMenuItem(current, current.getSelected());
            break;
          case 1:
            current.scrollUp();
            break;
          case 2:
            if (current.hasParent())
            {
              current.close();
              current.parent.setVisible(true);
              break;
            }
            closeMenu(source);
            break;
          case 5:
            if (Menu.hasSubmenu(current.getSelected()))
            {
              expandSubmenu(current);
            }
            break;
          case 6:
            current.scrollDown();
            break;
          default:
            break;
        }
      }
      // A visible menu takes every key, handled or not.
      MainCanvas.getInstance().postEvent(128);
      return true;
    }
    return false;
  }

  // Routes a pointer event to the menu chain; a press and release outside all menus closes it.
  public final boolean routeMenuKey(Menu source, int x, int y, int action)
  {
    Menu last;
    if ((last = source.getActive()) != null && last.visible)
    {
      // The chain runs from the active menu up through its parents; the first menu containing the
      // point takes the event.
      Vector route = new Vector();
      Menu target = last;
      while (true)
      {
        route.addElement(target);
        if (target.parent == null)
        {
          break;
        }
        target = target.parent;
      }
      boolean hit = false;
      for (int i = 0; i < route.size(); i++)
      {
        Menu menu;
        if (!(menu = (Menu) route.elementAt(i)).contains(x, y))
        {
          continue;
        }
        Object item = menu.itemAtPoint(x, y);
        switch (action)
        {
          // A press focuses and highlights; a drag also scrolls on the scroll items; a release
          // runs the item.
          case 0:
            menu.focus();
            menu.setVisible(true);
            if (!Menu.isScrollDown(item) && !Menu.isScrollUp(item) && Menu.isSelectable(item))
            {
              menu.highlight(item);
            }
            break;
          case 1:
            menu.focus();
            menu.setVisible(true);
            if (Menu.isScrollDown(item))
            {
              menu.scrollDown();
              break;
            }
            if (Menu.isScrollUp(item))
            {
              menu.scrollUp();
              break;
            }
            if (Menu.isSelectable(item))
            {
              menu.highlight(item);
            }
            break;
          case 2:
            applyMenuItem(menu, item);
            break;
          default:
            break;
        }
        hit = true;
        break;
      }
      // Outside all menus, a press followed by a release closes the chain; a release alone does
      // nothing.
      if (!hit)
      {
        if (action == 0)
        {
          this.pressedOutside = true;
        }
        if (this.pressedOutside && action == 2)
        {
          closeMenu(last);
          this.pressedOutside = false;
        }
      }
      return true;
    }
    return false;
  }

  // Indicates whether a player menu item is available.
  private boolean isPlayerItemEnabled(int item)
  {
    MessageBuffer buffer = currentDisplayItem();
    Hint current = null;
    // The player's current item is ignored when it has flag 2.
    if (buffer.child instanceof PlayerView && (current = ((PlayerView) buffer.child).getCurrent()) != null
        && TextUtil.hasFlag(current.flags, 2))
    {
      current = null;
    }
    switch (item)
    {
      // Items -35 and 6 need a current item without flag 1; 2 and 13 need a previous neighbour, 3
      // and 14 a next one, and 4 at least two playlists.
      case -35:
        if (current != null && !TextUtil.hasFlag(current.flags, 1))
        {
          return true;
        }
        return false;
      case 2:
      case 13:
        if (current != null && PlayerView.neighbor(current, -1) != null)
        {
          return true;
        }
        return false;
      case 3:
      case 14:
        if (current != null && PlayerView.neighbor(current, 1) != null)
        {
          return true;
        }
        return false;
      case 4:
        if (PlayerView.playlists.size() < 2)
        {
          return false;
        }
        return true;
      case 6:
        if (current != null && !TextUtil.hasFlag(current.flags, 1))
        {
          return true;
        }
        return false;
      case 7:
        if (!isNavigating() && hasPrevious())
        {
          return true;
        }
        return false;
      case 11:
      case 12:
      case 15:
        if (current == null)
        {
          return false;
        }
        return true;
      default:
        return true;
    }
  }

  // Indicates whether a download menu item is available for the current download.
  private final boolean isDownloadItemEnabled(int item)
  {
    Entry entry = Preferences.manager.getCurrent();
    // With no download entry the status is -2, so status checks fail unless the case accepts a
    // missing entry.
    byte status = -2;
    byte kind = 0;
    if (entry != null)
    {
      status = entry.status;
      kind = entry.kind;
    }
    switch (item)
    {
      case -99:
      case 4:
        if (entry != null && kind == 1 && status == 4 && Preferences.isReady())
        {
          return true;
        }
        return false;
      case 1:
      case 3:
        if (entry == null)
        {
          return false;
        }
        return true;
      case 5:
      case 6:
        if (entry != null && kind == 1 && status == 4 && entry.getProgress() != 0 && Preferences.isReady())
        {
          return true;
        }
        return false;
      case 10:
        if (entry != null && status != 1 && status != 3)
        {
          return true;
        }
        return false;
      case 11:
        if (entry != null && status != -1 && status != 0)
        {
          return true;
        }
        return false;
      case 13:
        if (entry != null)
        {
          if (kind == 1 && (status != 6 && status != 5 && status != 7 && status != 4 && status != 8 || !Preferences.isReady()))
          {
            return false;
          }
          return true;
        }
        return false;
      case 14:
        if (!Preferences.hasCapacity(Preferences.defaultSlot))
        {
          return false;
        }
        return true;
      case 17:
      case 18:
        if (!Preferences.hasCapacity(1))
        {
          return false;
        }
        return true;
      case 32:
      case 33:
        if (entry != null && status != -1 && status != 0)
        {
          return true;
        }
        return false;
      case 34:
        // Status 2 exists only with an entry, so its path is read only then.
        if (status == 2 && (Preferences.manager.hasTask(null) || Preferences.isImageFile(entry.path) || Context.isLite()))
        {
          return true;
        }
        return false;
      case 63:
      {
        boolean result = true;
        // Needs catalog status 1 and a resumable download URL.
        if (Catalog.status != 1)
        {
          result = false;
        }
        if (!MainCanvas.isResumable(Preferences.manager.getUrl()))
        {
          result = false;
        }
        return result;
      }
      case 64:
        // Enabled when there is no previous page, the opposite of the player's item 7.
        if (!isNavigating() && !hasPrevious())
        {
          return true;
        }
        return false;
      case 65:
      case 68:
        if (entry == null)
        {
          return false;
        }
        return true;
      default:
        return true;
    }
  }

  // Sets the label of each menu item from its text id.
  private static void fillMenuLabels(Menu menu)
  {
    if (menu == null)
    {
      return;
    }
    for (int i = 0; i < menu.items.size(); i++)
    {
      Object[] item;
      // Each item is an Object[] with an int[] text id at 0; the label at 2 is replaced from the
      // current language.
      String label = Language.getLabel(((int[]) (item = (Object[]) menu.items.elementAt(i))[0])[0]);
      item[2] = label;
    }
  }

  /**
   * Type-3 menu with items 13, 64 and 24.
   */
  public static Menu makeTabMenu()
  {
    Menu menu;
    (menu = new Menu(3)).add(StringTable.get(292), 13);
    menu.add(StringTable.get(563), 64);
    menu.add(StringTable.get(358), 24);
    return menu;
  }

  public final boolean hasPrevious()
  {
    // Only the direct neighbour is checked, as in findSelectable.
    if (findSelectable(-1) != -1)
    {
      return true;
    }
    return false;
  }

  public final boolean hasNext()
  {
    if (findSelectable(1) != -1)
    {
      return true;
    }
    return false;
  }

  // Reapplies the top inset and view height after a screen mode change.
  public final void updateLayoutInsets()
  {
    int topInset;
    // Fullscreen mode removes the top inset; outside fullscreen the height is stretched to reach
    // the screen bottom.
    if ((topInset = MainCanvas.isFullscreen() ? 0 : this.appContext.getTopInset()) != this.viewY)
    {
      this.viewY = (short) topInset;
    }
    if (!MainCanvas.isFullscreen() && this.viewY + this.viewHeight != this.appContext.screenHeight)
    {
      this.viewHeight = (short) (this.appContext.screenHeight - this.viewY);
    }
    // Reselecting the current page reapplies the tab bar and page size.
    selectIndex(this.selectedIndex);
    this.appContext.messageBar.update();
  }

  // Returns the action text for the current page, or its title.
  public final String getDisplayText()
  {
    MessageBuffer selected;
    int index;
    // Pages known to Actions show its text; others show their title.
    if ((index = Actions.findIndex(selected = currentDisplayItem())) != -1)
    {
      return Actions.getInstance().getText(index);
    }
    return selected.getTitle();
  }

  // Turns on the title bar with the full view width and the header height.
  public final void showTitle()
  {
    this.titleBarWidth = this.viewWidth;
    this.titleBarHeight = (short) MainCanvas.headerHeight;
    // Setting layoutMode 0 makes paint draw the title bar and layoutItems place content below it.
    if (this.layoutMode != 0)
    {
      this.layoutMode = 0;
    }
  }

  // Paints the title bar; its background is built once and cached.
  public final void paintTitle(Graphics2 g, int width, int height, String title)
  {
    g.save();
    // The cached background is rebuilt when missing or when a taller bar is needed; it is shared
    // through the canvas images array.
    if (this.appContext.images[0] == null
        || this.appContext.images[0] != null && height > this.appContext.images[0].getHeight())
    {
      Image tile;
      int imgWidth = (tile = Settings.imageAt(37)).getWidth();
      Image target = Image.createImage(width, height);
      Graphics2 g2;
      (g2 = new Graphics2(target.getGraphics())).setColor(Settings.rgb[3]);
      // Filled with palette entry 3, tiled with image 37, then overlaid with left, centre and
      // right images 39, 40 and 41 when present.
      g2.fillRect(0, 0, width, height);
      for (int pos = 0; pos < width; pos += imgWidth)
      {
        g2.drawImage(tile, pos, 0, 20);
      }
      Image left;
      if ((left = Settings.imageAt(39)) != null)
      {
        g2.drawImage(left, 0, 0, 20);
      }
      Image center;
      if ((center = Settings.imageAt(40)) != null)
      {
        g2.drawImage(center, width - center.getWidth() >> 1, 0, 20);
      }
      Image right;
      if ((right = Settings.imageAt(41)) != null)
      {
        g2.drawImage(right, width - right.getWidth(), 0, 20);
      }
      this.appContext.images[0] = null;
      this.appContext.images[0] = target;
    }
    if (this.appContext.images[0] != null)
    {
      g.drawImage(this.appContext.images[0], 0, 0, 20);
    }
    g.setColor(Settings.rgb[4]);
    g.setNativeFont(TextUtil.toFont(MainCanvas.defaultFont));
    // The title is clipped with "..." inside the bar, then the canvas mask is applied over it.
    g.drawClipped(title, 0, 0, width, height, 2, 2, "...", true, 1);
    MainCanvas.getInstance().paintMask(g, 0, 0, width, height);
    g.restore();
  }

  // Sets the tab bar mode; returns true when it changed.
  private boolean setBarMode(int mode)
  {
    // Returns whether the mode changed, so selectIndex relayouts only on a real change.
    if (this.barMode != mode)
    {
      this.barMode = (byte) mode;
      return true;
    }
    return false;
  }

  public final void setViewX(int x)
  {
    // The view setters only store values; the page area changes on the next layoutItems.
    this.viewX = (short) x;
  }

  public final void setViewY(int y)
  {
    this.viewY = (short) y;
  }

  public final void setViewWidth(int width)
  {
    this.viewWidth = (short) width;
  }

  public final void setViewHeight(int height)
  {
    this.viewHeight = (short) height;
  }

  // Lays out the title, tab bar, content area and scroll bar.
  public final void layoutItems()
  {
    // Stacks the title bar (layoutMode 0), the tab bar (barMode 0) and the page area.
    int top = 0;
    if (this.layoutMode == 0)
    {
      top = 0 + this.titleBarHeight;
    }
    if (this.barMode == 0)
    {
      this.tabBarY = (short) top;
      top += this.tabBarHeight;
    }
    this.pageWidth = this.viewWidth;
    int height = this.viewHeight;
    if (this.barMode == 0)
    {
      height -= this.tabBarHeight;
    }
    if (this.layoutMode == 0)
    {
      height -= this.titleBarHeight;
    }
    // View height 300, title 24 and bar 30 give tabBarY 24, pageY 54, pageHeight 246; a 10-pixel
    // scroll bar sits at y 236 in the page area.
    this.pageHeight = (short) height;
    if (this.scrollBar != null)
    {
      this.scrollBar.layout();
      this.scrollBar.setX(0);
      this.scrollBar.setY(this.pageHeight - this.scrollBar.bounds[3]);
      height -= this.scrollBar.bounds[3];
    }
    MessageBuffer selected;
    if ((selected = currentDisplayItem()) != null)
    {
      // The displayed page gets the height left after the scroll bar, and the page area width.
      selected.setHeight(height);
      if (selected.width != this.pageWidth)
      {
        selected.setWidth(this.pageWidth);
      }
    }
    this.pageY = (short) top;
  }

  // Returns the container shown before this one when this is a stacked container.
  public final TabContainer getPreviousContainer()
  {
    // Only kind 2 has a predecessor: the container before it in the canvas list, or the canvas's
    // current tab when it is first.
    if (this.kind == 2)
    {
      int pos;
      if ((pos = this.appContext.containers.indexOf(this)) > 0)
      {
        return (TabContainer) this.appContext.containers.elementAt(pos - 1);
      }
      return this.appContext.tabAt(this.appContext.currentTab);
    }
    return null;
  }

  /**
   * Restores the static state that staticSuperCleaningRoutine clears, using the same values as the
   * static initializer.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("l");
    lockObject = new Object();
    flingMode = 0;
    defaultFlags = new byte[]
        { 2 };
    defaultWidth = 100;
  }

  public static void staticSuperCleaningRoutine()
  {
    // Resets the statics except defaultFlags, which is left as it is.
    lockObject = null;
    flingMode = 0;
    defaultWidth = 0;
    defaultTabBarHeight = 0;
  }
}
