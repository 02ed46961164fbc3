package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ViewerManager extends ViewerBase
{
	/**
	 * 0 while the refresh thread runs (set by start), 1 when suspended, 2 when stopped.
	 */
	private int state=1;
	
	protected SoftCmd currentView=null;
	
	private Canvas canvas;
	private long frameDelay=50L;
	private RefreshThread updateThread;
	private DisplayStack display;
	private SelectionHub screenStack;
	private MenuController currentPainter;
	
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
		
		// The canvas is pushed onto the display stack as soon as the manager is built.
		this.display.push(canvas);
		
		filterEnabled=true;
	}

	public final SoftCmd getCurrentView()
	{
		return currentView;
	}

	public final void pushScreen(Component screen)
	{
		try
		{
		SelectionHub hub=screenStack;
		Component object=screen;
		SelectionHub stack = hub;
		if (object == null)
		{
			throw new NullPointerException("parameter is null");
		}
		// Pushing the screen that is already selected changes nothing, so it is never stacked
		// twice in a row.
		if (object != stack.selected)
		{
			stack.listeners.push(object);
			stack.setSelected(object);
		}
		
		hub=screenStack;
		Component selected=hub.selected;
		if (currentView!=null)
		{
			screen=selected;
			updateCurrent(screen.getRoot());
		}
		return;
		}catch(Exception ex){}
	}
	
	public final void popScreen(Component screen)
	{
		try
		{
		SelectionHub hub=screenStack;
		Component object=screen;
		SelectionHub stack = hub;
		Component selected = null;
		if ((object != null)
				&& !stack.listeners.isEmpty())
		{
			stack.listeners.removeElement(object);
		}
		
    	// The last remaining screen becomes selected and its menu is installed. An empty stack
    	// clears the menu.
    	if (!stack.listeners.isEmpty())
    	{
    		selected=(Component)stack.listeners.lastElement();
    		if (stack.setSelected(selected))
			{
				this.updateCurrent(selected.getRoot());
			}
			else
			{
				this.updateCurrent((MenuController)null);
			}
    	}
    	else
    	{
    		this.updateCurrent((MenuController)null);
    	}
    	
		hub=screenStack;
		selected=hub.selected;
		Component removed=screen;
		// If the removed screen is still selected, or no view is set, the screen is closed and the
		// painter is refreshed from the stack.
		if (currentView!=null && selected!=removed)
		{
			updateCurrent(selected.getRoot());
		}
		else
		{
			Component component=screen;
			component.initOnce();
			updateCurrent(null);
		}
		
		return;
		}catch(Exception ex){}
	}
	
	public final void updateCurrent(MenuController menuBox)
	{
		try
		{
		// A new, different controller wins. A null or unchanged controller falls back to the
		// selected screen's root.
		if(menuBox!=null && this.currentPainter!=menuBox)
		{
			this.currentPainter=menuBox;
		}
		else
		{
			SelectionHub hub=screenStack;
			Component selected=hub.selected;
			if(selected!=null)
			{
				this.currentPainter=selected.getRoot();
			}
		}
		
		if(currentView==null||currentPainter==null)
		{
			return;
		}
		
		MenuController painter=currentPainter;
    	SoftCmd view=currentView;
    	
    	synchronized (view)
		{
    		view.attach(painter);
			// Pins the view to the bottom of the canvas. For example, height 320 and reserved height 40
			// place it at y = 280.
			view.setLocation(0,((Displayable)canvas).getHeight()-view.getReservedHeight());
		}
		return;
		}catch(Exception ex){}
	}

	public final void start()
	{
		// Starts only from suspended or stopped. While running the state is 0, so a second call
		// never starts another thread.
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
    	
    	if(updateThread!=null)
    	{
	    	RefreshThread r=updateThread;
    		
	    	// The thread is only flagged to stop and is not joined, so it may still be finishing a
	    	// frame when this returns.
	    	r.running=false;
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
	    	RefreshThread r=updateThread;
    		
	    	r.running=false;
	    	updateThread=null;
    	}
		return;
		}catch(Exception ex){}
	}

	public final void repaintRegion(int x,int y,int w,int h)
	{
		// Repaints happen only in state 1.
		if(state!=1)
		{
			return;
		}
		
		if(((Displayable)canvas).isShown())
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

	public final void resume()
	{
		if(state!=1)
		{
			state=1;
	    	RefreshThread r=updateThread;
			RefreshThread r2=r;
			
	    	if(r2!=null) r2.running=false;
	    	display.pop(canvas);
		}
	}
	
	final void paintScreens(Graphics p)
	{
		SelectionHub hub=screenStack;
		Component screens[];
		// Iterates over a copy so that pushes or pops during painting do not disturb the loop.
		// Screens are painted bottom to top, and only those on layer 0.
		Component copy[] = new Component[hub.listeners.size()];
		hub.listeners.copyInto(copy);
		screens=copy;
		
		if(screens.length==0)
		{
			return;
		}
		
		for (int i = 0; i < screens.length; ++i)
		{
			if(screens[i].getLayerIndex()==0)
			{
				screens[i].paint2(p);				
			}
		}
	}
	
	public final int getOrientation() {
		return 0;
	}

	public final long getFrameDelay() {
		return frameDelay;
	}
	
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
		
		SelectionHub hub=screenStack;
		Component focused=hub.selected;
		if (focused != null
				&& (focused.hasFlag(Component.CLICKABLE)))
		{
			// Key order: controller filter, then widgets, then the component's click handler, then
			// widgets again. Keys need CLICKABLE, whereas pointers need FOCUSABLE.
			if(this.currentPainter!=null && filterEnabled&&currentPainter.handleKey(focused, key, action, actionType))
			{
				return; // stopped by controller
			}
			
			Point event=new Point(key,action,actionType);
			Component target=focused;
			if ((focused != null && target.layers != null
					&& target.layers.hasWidgets()
					&& target.layers.handleKey(event)))
			{
				return; // stopped by widget
			}

			// A null handler, or one returning true, ends dispatch. The layers see the key a
			// second time only when the handler returns false.
			if ((target.changeListener == null)
					|| target.changeListener.test(event))
			{
				return; // stopped by component
			}
			
			if(target.layers!=null)
			{
				target.layers.handleKey(event);
			}
		}
	}
	
	private void dispatchPointer(int x,int y,byte actionType)
	{
		SelectionHub hub=screenStack;
		Component focused=hub.selected;
		if (focused != null
				&& (focused.hasFlag(Component.FOCUSABLE)))
		{
			if(this.currentPainter!=null&&filterEnabled&&currentPainter.handleTouch(focused, x, y, actionType))
			{
				return; // stopped by controller
			}
			
			Marker localMarker=new Marker(x,y,actionType);
			Component target;

			if (focused != null)
			{
				target = focused;
				if ((target.layers != null)
						&& (target.layers.hasWidgets()))
				{
					{
						WidgetManager widgetGroup = target.layers;
						Marker marker = localMarker;

						if (widgetGroup.handlePointer(marker))
						{
							return; // stopped by widget
						}
					}
				}
			}
			
			target = focused;
			if ((target.containerListener == null)
					|| target.containerListener.handlePointer(localMarker))
			{
				return; // stopped by component
			}

			
			if(target.layers!=null)
			{
				target.layers.handlePointer(localMarker);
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

	final void updateScroll(int x, int y)
	{
		if (currentView!=null)
		{
			currentView.onResize(x);
		}

		if (screenStack!=null)
			screenStack.notifyAll(x, y);
	}
	
	public final int getWidth3()
	{
		return ((Displayable)canvas).getWidth();
	}
	
	public final int getHeight3()
	{
    	return ((Displayable)canvas).getHeight();
	}
	
	public final int getContentWidth()
	{
		if(currentView!=null&&filterEnabled&&(
				((currentView.getAnchor()&Graphics.LEFT)!=0)||
				((currentView.getAnchor()&Graphics.RIGHT)!=0)))
		{
			return ((Displayable)canvas).getWidth()-currentView.getMeasuredWidth();
		}
		else
		{
			return ((Displayable)canvas).getWidth();
		}
	}
	
	public final int getContentHeight()
	{
		if(currentView!=null&&filterEnabled&&(
				((currentView.getAnchor()&Graphics.BOTTOM)!=0)||
				((currentView.getAnchor()&Graphics.BOTTOM)!=0)))
		{
			return ((Displayable)canvas).getHeight()-currentView.getMeasuredHeight();
		}
		else
		{
			return ((Displayable)canvas).getHeight();
		}
	}

	public final void setCurrentView(SoftCmd softCmd)
	{
		this.currentView=softCmd;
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
