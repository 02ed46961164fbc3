package unnamed;

/**
 * {@link SoundPlayer} 函数自动装箱函数，用于虚拟机中。
 */
public final class SoundPlayerBinding extends VmFunction
{
	/**
	 * Each name's position is its case label in apply, from 0 (setUrl) to 15 (getState), so new
	 * names must keep this order.
	 */
	private static final String[]
		methodNames=new String[] {
			"setUrl",
			"setMime",
			"playSound",
			"stopSound",
			"pauseSound",
			"isPlaying",
			"setToneSequence",
			"setMediaTime",
			"setLoopCount",
			"changeVolume",
			"getVolume",
			"getDuration",
			"getMediaTime",
			"getStringDuration",
			"getStringMediaTime",
			"getState"
		};
	
	public static ScriptObject createPlayer(ScriptContext vm)
	{
		SoundPlayer player=new SoundPlayer(vm.getResourceLoader());
		
		ScriptObject nativeFunctionTable=VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
		
		return nativeFunctionTable;
	}
	
	public static ScriptObject createPlayer(ScriptContext vm,String url)
	{
		SoundPlayer player=new SoundPlayer(vm.getResourceLoader());
		// The locator, and the MIME type in the three-argument form, are set before the method
		// table is built.
		player.setLocator(url);
		
		ScriptObject nativeFunctionTable=VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
		
		return nativeFunctionTable;
	}
	
	public static ScriptObject createPlayer(ScriptContext vm,String url, String mime)
	{
		SoundPlayer player=new SoundPlayer(vm.getResourceLoader());
		player.setLocator(url);
		player.setMimeType(mime);
		
		ScriptObject nativeFunctionTable=VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
		
		return nativeFunctionTable;
	}

	public final int apply(CallFrame f, int argCount)
	{
		// There is no native-instance check here. The index alone picks the SoundPlayer call.
		switch(getIndex())
		{
			case 0:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;

				player.setLocator(VmFunction.toStringArg(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 1:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				player.setMimeType(VmFunction.toStringArg(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 2:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				player.play();
				return VmFunction.pushNull(f2);
			}
			case 3:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				player.stopAndWait();
				return VmFunction.pushNull(f2);
			}
			case 4:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				player.pause();
				return VmFunction.pushNull(f2);
			}
			case 5:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				// isPlaying reports whether the player is started.
				return VmFunction.pushBoolean(f, player.isStarted());
			}
			case 6:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				player.setTone(VmFunction.toBytes(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 7:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				// The media time is read as a long.
				player.setMediaTime(VmFunction.toLong(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 8:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				player.setLoopCount(VmFunction.toInt(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 9:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				// changeVolume passes its argument as an offset to setVolumeOffset, while
				// getVolume returns the resulting volume.
				player.setVolumeOffset(VmFunction.toInt(f, 0));
				return VmFunction.pushNull(f2);
			}
			case 10:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				return VmFunction.pushInt(f, player.getVolume());
			}
			case 11:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				return VmFunction.pushDouble(f, player.getDuration());
			}
			case 12:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				return VmFunction.pushDouble(f, player.getPosition());
			}
			case 13:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				// getStringDuration and getStringMediaTime return text forms of the values from
				// getDuration and getMediaTime.
				return VmFunction.pushValue(f, (Object)player.getDurationText());
			}
			case 14:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				return VmFunction.pushValue(f, (Object)player.getPositionText());
			}
			case 15:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				CallFrame f2=f;
				
				return VmFunction.pushInt(f, player.getState());
			}
		}

		// Unknown indices return 0.
		return 0;
	}
}
