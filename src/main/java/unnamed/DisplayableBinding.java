/*
 * Exposes a native window to scripts as a table of methods. createItem builds a NativeWindow,
 * wraps it in a table whose entries are named by methodNames, and then makes that table the
 * window's owner. When a script calls an entry, apply picks the case by the entry's index, casts
 * the bound native instance to NativeWindow, and either pushes a result onto the call frame or
 * changes the window. withMethodNames lets a subclass append its own names after these, so their
 * indexes continue from here.
 */
package unnamed;

public class DisplayableBinding extends VmFunction
{
	/**
	 * A name's position is the index that getIndex returns in apply, so inserting or reordering
	 * names changes which case runs. The unmarked names addCmd, removeCmd and removeAllCmd are 8,
	 * 9 and 10.
	 */
	public static final String[] methodNames=new String[] {
		"getWidth", // 0
		"getHeight", // 1
		"getX", // 2
		"setX", // 3
		"getY", // 4
		"setY", // 5
		"isVisible", // 6
		"setListener", // 7
		"addCmd",
		"removeCmd",
		"removeAllCmd",
		"repaint", // 11
		"repaintAll", // 12
		"translate", // 13
		"getTransX", // 14
		"getTransY", // 15
	};

	/**
	 * A subclass's method names: these window names first, then its own, so each of its own names
	 * is at the window count plus its position.
	 */
	static String[] withMethodNames(String[] names)
	{
		// For example, 16 window names and 3 own names give an array of 19, with the own names at
		// 16, 17 and 18.
		String[] all=new String[methodNames.length+names.length];
		System.arraycopy(methodNames, 0, all, 0, methodNames.length);
		System.arraycopy(names, 0, all, methodNames.length, names.length);
		return all;
	}

	public static ScriptObject createItem(ScriptContext vm,int width,int height)
	{
		NativeWindow component=new NativeWindow(vm,vm.widgets,width,height);
		
		ScriptObject ret=VmFunction.createMethodTable(vm, component, methodNames, new DisplayableBinding().getClass());
		
		// The owner is set after the table exists, because the table is built around this window.
		component.setOwner(ret);
		
		return ret;
	}
	
	public static ScriptObject createItem(ScriptContext vm,int x, int y, int width, int height)
	{
		NativeWindow component=new NativeWindow(vm,vm.widgets,x,y,width,height);
		
		ScriptObject ret=VmFunction.createMethodTable(vm, component, methodNames, new DisplayableBinding().getClass());
		
		component.setOwner(ret);
		
		return ret;
	}

	public int apply(CallFrame frame, int argCount)
	{
		Object nativeInstance=getNativeInstance();
		// The check is given whether the bound instance is a NativeWindow before any case casts
		// it.
		checkArgumentCount(nativeInstance instanceof NativeWindow);

		switch(getIndex())
		{
		case 0/*getWidth*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getWidth());
			}
		case 1/*getHeight*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getHeight());
			}
		case 2/*getX*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getX2());
			}
		case 3/*setX*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				VmFunction.require(argCount == 1,
						"Number of Arguments Error.");
				component.setX(VmFunction.toInt(frame, 0));
				return 0;
			}
		case 4/*getY*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getY2());
			}
		case 5/*setY*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				VmFunction.require(argCount == 1,
						"Number of Arguments Error.");
				component.setY(VmFunction.toInt(frame, 0));
				return 0;
			}
		case 6/*isVisible*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushBoolean(frame, component.isVisible());
			}
		case 7/*setListener*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				
				// Two or three arguments pass this first check, but every recognised event then
				// requires exactly two. An unrecognised event name is ignored with either count,
				// and the call returns 0.
				VmFunction.require(argCount == 2 || argCount == 3,
						"Number of Arguments Error.");
				
				String event=VmFunction.toStringArg(frame, 0);
				
				if ("PAINT".equals(event))
				{
					VmFunction.require(argCount == 2,
							"Number of Arguments Error.");
					
					Object listener=VmFunction.toObject(frame, 1);
					
					// A listener that is not a Closure is ignored, so the handler set earlier
					// stays in place.
					if (listener instanceof Closure)
					{
						component.setPaintHandler((Closure)listener);
					}
				}
				else if ("KEY_EVENT".equals(event))
				{
					VmFunction.require(argCount == 2,
							"Number of Arguments Error.");
					
					Object listener=VmFunction.toObject(frame, 1);
					
					if (listener instanceof Closure)
					{
						component.setKeyClickHandler((Closure)listener);
					}
				}
				else if ("COMMAND_EVENT".equals(event))
				{
					VmFunction.require(argCount == 2,
							"Number of Arguments Error.");
					
					Object listener=VmFunction.toObject(frame, 1);
					
					if (listener instanceof Closure)
					{
						component.setCmdClickHandler((Closure)listener);
					}
				}
				else if ("POINT".equals(event))
				{
					VmFunction.require(argCount == 2,
							"Number of Arguments Error.");
					
					Object listener=VmFunction.toObject(frame, 1);
					
					if (listener instanceof Closure)
					{
						component.setPointHandler((Closure)listener);
					}
				}

				return 0;
			}
		case 8/*addCmd*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				VmFunction.require(argCount == 1, "addCommand only support command table");
				ScriptObject command=VmFunction.toScriptObject(frame, 0);
				
				component.addDrawable(command);
				
				// Unlike setX and setY, which return 0 without pushing, the command cases push a
				// null result.
				return VmFunction.pushNull(frame);
			}
		case 9/*removeCmd*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				VmFunction.require(argCount == 1,
						"Number of Arguments Error.");
				ScriptObject command=VmFunction.toScriptObject(frame, 0);
				
				component.removeDrawable(command);
				
				return VmFunction.pushNull(frame);
			}
		case 10/*removeAllCmd*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				component.clearDrawables();
				return VmFunction.pushNull(frame);
			}
		case 11/*repaint*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				// With exactly four arguments (x, y, width, height) the bounds are set. Any other
				// count, including none, calls show instead.
				switch (argCount)
				{
				case 4:
					{
						component.setBounds(VmFunction.toInt(frame, 0),
								VmFunction.toInt(frame, 1),
								VmFunction.toInt(frame, 2),
								VmFunction.toInt(frame, 3));
						break;
					}
				default:
					{
						component.show();
						break;
					}
				}
				return 0;
			}
		case 12/*repaintAll*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				component.refresh();
				return 0;
			}
		case 13/*translate*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				component.setLocation(VmFunction.toInt(frame,0), VmFunction.toInt(frame,1));
				return 0;
			}
		case 14/*getTransX*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getOffsetX());
			}
		case 15/*getTransY*/:
			{
				NativeWindow component=(NativeWindow)nativeInstance;
				return VmFunction.pushInt(frame, component.getOffsetY());
			}
		}

		// An index that matches no case pushes nothing and returns 0.
		return 0;
	}
}
