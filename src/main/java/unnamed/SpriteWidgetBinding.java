/*
 * Extends the view method table with three sprite methods for a SpriteWidget. createSprite wraps
 * the widget in a WidgetBinder, builds a table from 73 names and attaches that table to the
 * binder. apply handles indexes 70 to 72 and passes every other index to ViewMethodBridge.apply.
 * The binder records a script object per sprite, so getSprite can reuse what bind stored.
 */
package unnamed;

/**
 * 精灵组件的脚本方法绑定
 */
public final class SpriteWidgetBinding extends ViewMethodBridge
{
	private static String[] spriteMethods=new String[] {
		"getSprite",
		"setSprite",
		"setSpriteRes",
	};
	
	/**
	 * Holds 73 slots: the first 70 names come from ViewMethodBridge.methodNames, and the three
	 * sprite names follow at 70, 71 and 72. If the parent list held fewer than 70 names, the
	 * arraycopy would throw during class initialisation.
	 */
	private static final String[] allMethods = new String[73];

	static
	{
		System.arraycopy(ViewMethodBridge.methodNames,0,allMethods,0,70);
		System.arraycopy(spriteMethods,0,allMethods,70,spriteMethods.length);
	}

	public static ScriptObject createSprite(ScriptContext vm,SpriteWidget component)
	{
		WidgetBinder binder=new WidgetBinder(component,vm);
		ScriptObject ret=VmFunction.createMethodTable(vm, binder, allMethods, new SpriteWidgetBinding().getClass());
		binder.attach(ret);
		return ret;
	}

	public final int apply(CallFrame frame, int argCount)
	{
		Object nativeInstance=getNativeInstance();
		checkArgumentCount(nativeInstance instanceof WidgetBinder);
		
		switch(getIndex())
		{
		case 70/*getSprite*/:
			{
				WidgetBinder binding=(WidgetBinder)nativeInstance;
				SpriteWidget widget=(SpriteWidget)binding.host;
				SpriteX sprite=widget.sprite;
				
				// With no sprite set, nothing is pushed and the call returns 0.
				if (sprite!=null)
				{
					ScriptObject sprite_obj=binding.lookup(sprite);
					
					// On the first request a script object is created for the sprite and recorded,
					// so later calls push that same object.
					if (sprite_obj==null)
					{
						sprite_obj=SpriteBinding.create(frame.stack.runtime,sprite);
						binding.bind(sprite,sprite_obj);
					}
					
					return VmFunction.pushValue(frame,sprite_obj);
				}
			}
			return 0;
		case 71/*setSprite*/:
			{
				WidgetBinder binding=(WidgetBinder)nativeInstance;
				VmFunction.require(argCount >= 1, "Argument can't be zero.");
				
				ScriptObject sprite_obj=VmFunction.toScriptObject(frame,0);
				Object sprite_nativeObject=sprite_obj.get("__native_instance");
				
				// Only a table whose "__native_instance" entry is a SpriteX is accepted. It is
				// bound before being assigned, so getSprite later returns this same table.
				VmFunction.require(sprite_nativeObject instanceof SpriteX,
						"Argument must be a SPX object.");
				
				SpriteX sprite=(SpriteX)sprite_nativeObject;
				
				binding.bind(sprite,sprite_obj);
				
				SpriteWidget widget=(SpriteWidget)binding.host;
				widget.sprite=sprite;
			}
			return 0;
		case 72/*setSpriteRes*/:
			{
				WidgetBinder binding=(WidgetBinder)nativeInstance;
				// Five arguments are read in order: file name, sprite path, width, height and
				// total.
				VmFunction.require(argCount >= 5, "Argument can't be zero.");
				
				String filename=VmFunction.toStringArg(frame,0);
				String sprite_path=VmFunction.toStringArg(frame,1);
				int width=VmFunction.toInt(frame,2);
				int height=VmFunction.toInt(frame,3);
				int total=VmFunction.toInt(frame,4);
				
				SpriteWidget widget=(SpriteWidget)binding.host;
				widget.configure(filename,sprite_path,width,height,total);
			}
			return 0;
		}
		
		return super.apply(frame,argCount);
	}
}
