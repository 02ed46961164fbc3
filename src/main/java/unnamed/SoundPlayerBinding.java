/*
 * Exposes a SoundPlayer to scripts as a table of methods. Each createPlayer overload builds a
 * player from the context's resource loader, optionally sets its locator and MIME type, and wraps
 * it with methodNames. apply maps the called entry's index to a player operation. Setters and
 * playback controls push null, while queries push an int, a boolean, a double or a string.
 */
package unnamed;

/**
 * {@link SoundPlayer} 函数自动装箱函数，用于虚拟机中。
 */
public final class SoundPlayerBinding extends VmFunction
{
	/**
	 * Each entry's index is its position, so setUrl is case 0 and getState is case 15. Several
	 * script names differ from the player calls they reach: setUrl sets the locator, changeVolume
	 * sets a volume offset, and getMediaTime reads the position.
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
		
		return VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
	}
	
	public static ScriptObject createPlayer(ScriptContext vm,String url)
	{
		SoundPlayer player=new SoundPlayer(vm.getResourceLoader());
		player.setLocator(url);
		
		return VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
	}
	
	public static ScriptObject createPlayer(ScriptContext vm,String url, String mime)
	{
		SoundPlayer player=new SoundPlayer(vm.getResourceLoader());
		player.setLocator(url);
		player.setMimeType(mime);
		
		return VmFunction.createMethodTable(vm, player, methodNames, new SoundPlayerBinding().getClass());
	}

	/**
	 * Each case casts the bound instance to SoundPlayer directly and reads its arguments by
	 * position, starting at 0.
	 */
	public final int apply(CallFrame frame, int argCount)
	{
		switch(getIndex())
		{
			case 0:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();

				player.setLocator(VmFunction.toStringArg(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 1:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				player.setMimeType(VmFunction.toStringArg(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 2:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				player.play();
				return VmFunction.pushNull(frame);
			}
			case 3:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				player.stopAndWait();
				return VmFunction.pushNull(frame);
			}
			case 4:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				player.pause();
				return VmFunction.pushNull(frame);
			}
			case 5:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				// isPlaying reports whether the player is started.
				return VmFunction.pushBoolean(frame, player.isStarted());
			}
			case 6:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				// setToneSequence converts its first argument to a byte array before handing it to
				// setTone.
				player.setTone(VmFunction.toBytes(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 7:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				player.setMediaTime(VmFunction.toLong(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 8:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				player.setLoopCount(VmFunction.toInt(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 9:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				// changeVolume hands its integer to setVolumeOffset, while getVolume at index 10
				// reads the value back through getVolume.
				player.setVolumeOffset(VmFunction.toInt(frame, 0));
				return VmFunction.pushNull(frame);
			}
			case 10:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				return VmFunction.pushInt(frame, player.getVolume());
			}
			case 11:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				// Duration and media time are pushed as doubles. Indexes 13 and 14 push the
				// player's text forms instead, taken from getDurationText and getPositionText.
				return VmFunction.pushDouble(frame, player.getDuration());
			}
			case 12:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				return VmFunction.pushDouble(frame, player.getPosition());
			}
			case 13:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				return VmFunction.pushValue(frame, player.getDurationText());
			}
			case 14:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				return VmFunction.pushValue(frame, player.getPositionText());
			}
			case 15:
			{
				SoundPlayer player=(SoundPlayer)getNativeInstance();
				
				return VmFunction.pushInt(frame, player.getState());
			}
		}

		// Indexes past 15 push nothing and return 0.
		return 0;
	}
}
