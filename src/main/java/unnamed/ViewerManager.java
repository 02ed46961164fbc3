/*
 * Runs a stack of screens on one canvas. The constructor pushes that canvas onto the display,
 * pushScreen and popScreen change the selected screen, and updateCurrent attaches the selected
 * screen's menu to the command bar. A state field gates threads and painting: start sets it to 0
 * and launches a RefreshThread, suspend sets 1 and stop sets 2, both clearing the thread's running
 * flag. Key and pointer events go to the selected screen, first through the current menu when
 * filtering is on, then its widget layers, then its listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ViewerManager extends ViewerBase
{
	/**
	 * Starts at 1, the value suspend sets. start accepts only 1 or 2, so a second start without
	 * suspend or stop in between does nothing.
	 */
	private int state=1;
	
	protected SoftCmd commandBar=null;
	
	private Canvas canvas;
	private long frameDelay=50L;
	private RefreshThread updateThread;
	private DisplayStack display;
	private SelectionHub screenStack;
	private MenuController currentMenu;
	
	boolean filterEnabled;

	static
	{
		Logger.getLogger("ViewerManager");
	}
	
	public ViewerManager(DisplayStack display)
	{
		System.currentTimeMillis();
		
		this.display=display;
		screenStack = new SelectionHub();
		this.canvas = new ViewerCanvas(this);
		
		this.display.push(canvas);
		
		filterEnabled=true;
	}

	public final SoftCmd getCommandBar()
	{
		return commandBar;
	}

	public final void pushScreen(Component screen)
	{
		try
		{
		if (screen == null)
		{
			throw new NullPointerException("parameter is null");
		}
		// Pushing the screen that is already selected adds no duplicate, but the menu is still
		// refreshed.
		if (screen != screenStack.selected)
		{
			screenStack.screens.push(screen);
			screenStack.setSelected(screen);
		}
		
		Component selected=screenStack.selected;
		if (commandBar!=null)
		{
			updateCurrent(selected.getRoot());
		}
		return;
		}catch(Exception ex){}
	}
	
	public final void popScreen(Component screen)
	{
		try
		{
		Component selected = null;
		if ((screen != null)
				&& !screenStack.screens.isEmpty())
		{
			screenStack.screens.removeElement(screen);
		}
		
    	// The new top of the stack becomes selected. If setSelected returns false,
    	// updateCurrent(null) falls back to the menu of whichever screen is still selected.
    	if (!screenStack.screens.isEmpty())
    	{
    		selected=(Component)screenStack.screens.lastElement();
    		if (screenStack.setSelected(selected))
			{
				this.updateCurrent(selected.getRoot());
			}
			else
			{
				this.updateCurrent(null);
			}
    	}
    	else
    	{
    		this.updateCurrent(null);
    	}
    	
		selected=screenStack.selected;
		// If the removed screen is still selected, or no command bar is set, the screen is closed and the
		// menu is refreshed from the stack.
		if (commandBar!=null && selected!=screen)
		{
			updateCurrent(selected.getRoot());
		}
		else
		{
			screen.initOnce();
			updateCurrent(null);
		}
		
		return;
		}catch(Exception ex){}
	}
	
	public final void updateCurrent(MenuController menu)
	{
		try
		{
		// A new, different menu is taken directly. Passing null or the current menu instead
		// reloads the menu from the selected screen's root, and the old menu is kept when nothing
		// is selected.
		if(menu!=null && this.currentMenu!=menu)
		{
			this.currentMenu=menu;
		}
		else
		{
			Component selected=screenStack.selected;
			if(selected!=null)
			{
				this.currentMenu=selected.getRoot();
			}
		}
		
		if(commandBar==null||currentMenu==null)
		{
			return;
		}
		
		MenuController controller=currentMenu;
    	SoftCmd bar=commandBar;
    	
    	// Attaching and repositioning happen under one lock on the bar, so other code
    	// synchronising on the bar sees both changes together.
    	synchronized (bar)
		{
    		bar.attach(controller);
			// Pins the bar to the bottom of the canvas. For example, height 320 and reserved height 40
			// place it at y = 280.
			bar.setLocation(0,canvas.getHeight()-bar.getReservedHeight());
		}
		return;
		}catch(Exception ex){}
	}

	public final void start()
	{
		if (state!=1
				&&state!=2)
			return;
		state=0;
		updateThread = new RefreshThread(this);
		updateThread.start();
	}
	
	public final void suspend()
	{
		state=1;
    	
    	// Clearing the reference makes the next start create a new thread; the old thread is
    	// signalled only through its running flag.
    	if(updateThread!=null)
    	{
	    	updateThread.running=false;
	    	updateThread=null;
    	}
	}
	
	public final void stop()
	{
		try
		{
    	state=2;
    	
    	if(updateThread!=null)
    	{
	    	updateThread.running=false;
	    	updateThread=null;
    	}
		return;
		}catch(Exception ex){}
	}

	public final void repaintRegion(int x,int y,int w,int h)
	{
		// Repaint requests go through only while the state is 1; when it is 0 or 2 they are
		// dropped, as they are when the canvas is not shown.
		if(state!=1)
		{
			return;
		}
		
		if(canvas.isShown())
		{
			canvas.repaint(
					x,
					y,
					w,
					h);
		}
	}

	public final int getState()
	{
		return state;
	}
	
	public final void paintSuspended(Graphics g)
	{
		if(state!=1)
		{
			throw new IllegalStateException("state not suspended");
		}
		
		try
		{
			paintScreens(g);			
		}
		catch(Exception ex)
		{
			
		}
	}

	public final void close()
	{
		// Acts only when the state is not 1. It then sets 1, signals the thread and pops the
		// canvas, but unlike suspend it keeps the thread reference.
		if(state!=1)
		{
			state=1;
	    	RefreshThread r=updateThread;
			
	    	if(r!=null) r.running=false;
	    	display.pop(canvas);
		}
	}
	
	final void paintScreens(Graphics g)
	{
		// Works on a copy of the stack, so changes to the stack during painting do not affect this
		// loop. Only screens at layer 0 are painted, starting at the bottom of the stack.
		Component screens[] = new Component[screenStack.screens.size()];
		screenStack.screens.copyInto(screens);
		
		if(screens.length==0)
		{
			return;
		}
		
		for (int i = 0; i < screens.length; ++i)
		{
			if(screens[i].getLayerIndex()==0)
			{
				screens[i].paintWithLayers(g);				
			}
		}
	}
	
	public final int getOrientation() {
		return 0;
	}

	public final long getFrameDelay() {
		return frameDelay;
	}
	
	/**
	 * Action types used by the dispatchers: 0 is press, 1 is release and 2 is drag (pointer only).
	 */
	final void sendKeyPressed(int key)
	{
		dispatchKey(key, (byte)0);
	}
	
	final void sendKeyReleased(int key)
	{
		dispatchKey(key, (byte)1);
	}

	final void sendPointerPressed(int x, int y)
	{
		dispatchPointer(x, y, (byte)0);
	}

	final void sendPointerReleased(int x, int y)
	{
		dispatchPointer(x, y, (byte)1);
	}

	final void sendPointerDragged(int x, int y)
	{
		dispatchPointer(x, y, (byte)2);
	}
	
	private void dispatchKey(int key,byte actionType)
	{
		int action=this.canvas.getGameAction(key);
		
		Component focused=screenStack.selected;
		// Key events need the selected screen to be CLICKABLE, whereas pointer events need
		// FOCUSABLE.
		if (focused != null
				&& (focused.hasFlag(Component.CLICKABLE)))
		{
			if(this.currentMenu!=null && filterEnabled&&currentMenu.handleKey(focused, key, action, actionType))
			{
				return; // stopped by controller
			}
			
			Point event=new Point(key,action,actionType);
			if ((focused != null && focused.layers != null
					&& focused.layers.hasWidgets()
					&& focused.layers.handleKey(event)))
			{
				return; // stopped by widget
			}

			// A screen without a changeListener stops the key here. The final layers call
			// therefore runs only when a listener exists and returns false, which can give the
			// layers the same event a second time.
			if ((focused.changeListener == null)
					|| focused.changeListener.test(event))
			{
				return; // stopped by component
			}
			
			if(focused.layers!=null)
			{
				focused.layers.handleKey(event);
			}
		}
	}
	
	private void dispatchPointer(int x,int y,byte actionType)
	{
		Component focused=screenStack.selected;
		if (focused != null
				&& (focused.hasFlag(Component.FOCUSABLE)))
		{
			if(this.currentMenu!=null&&filterEnabled&&currentMenu.handleTouch(focused, x, y, actionType))
			{
				return; // stopped by controller
			}
			
			Marker marker=new Marker(x,y,actionType);

			if (focused != null)
			{
				if ((focused.layers != null)
						&& (focused.layers.hasWidgets()))
				{
					{
						if (focused.layers.handlePointer(marker))
						{
							return; // stopped by widget
						}
					}
				}
			}
			
			// Same order as for keys: the menu, then the layers, then containerListener, with the
			// layers tried again only when the listener returns false.
			if ((focused.containerListener == null)
					|| focused.containerListener.handlePointer(marker))
			{
				return; // stopped by component
			}

			
			if(focused.layers!=null)
			{
				focused.layers.handlePointer(marker);
			}
		}
	}

	static void pauseTasks()
	{
		try
		{
		TaskRunner.getInstance().pause();
		return;
		}catch(Exception ex){}
	}
	
	static void resumeTasks()
	{
		try
		{
		TaskRunner.getInstance().resume();
		return;
		}catch(Exception ex){}
	}

	final void onSizeChanged(int width, int height)
	{
		if (commandBar!=null)
		{
			commandBar.onResize(width);
		}

		if (screenStack!=null)
			screenStack.resizeAll(width, height);
	}
	
	public final int getScreenWidth()
	{
		return canvas.getWidth();
	}
	
	public final int getScreenHeight()
	{
    	return canvas.getHeight();
	}
	
	public final int getContentWidth()
	{
		// The content width shrinks by the bar's measured width only when filtering is on and the
		// bar is anchored left or right. For example, 240 minus 60 gives 180.
		if(commandBar!=null&&filterEnabled&&(
				((commandBar.getAnchor()&Graphics.LEFT)!=0)||
				((commandBar.getAnchor()&Graphics.RIGHT)!=0)))
		{
			return canvas.getWidth()-commandBar.getMeasuredWidth();
		}
		else
		{
			return canvas.getWidth();
		}
	}
	
	public final int getContentHeight()
	{
		// Only a BOTTOM anchor is tested, so the height shrinks only for a bottom bar with
		// filtering on. For example, 320 minus 40 gives 280.
		if(commandBar!=null&&filterEnabled&&(
				((commandBar.getAnchor()&Graphics.BOTTOM)!=0)||
				((commandBar.getAnchor()&Graphics.BOTTOM)!=0)))
		{
			return canvas.getHeight()-commandBar.getMeasuredHeight();
		}
		else
		{
			return canvas.getHeight();
		}
	}

	public final void setCommandBar(SoftCmd bar)
	{
		this.commandBar=bar;
		// Attaches the selected screen's menu and pins the bar at the bottom.
		updateCurrent(null);
	}

	/**
	 * Full-screen mode, so the sizes derived afterwards cover the whole display.
	 */
	public final void init()
	{
		canvas.setFullScreenMode(true);
	}

	public final void setFilterEnabled(boolean b)
	{
		this.filterEnabled=b;
	}
	
	static long getFrameDelayOf(ViewerManager viewer)
	{
		return viewer.frameDelay;
	}

	static Canvas getCanvasOf(ViewerManager viewer)
	{
		return viewer.canvas;
	}
}
