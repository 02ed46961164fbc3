package unnamed;

public final class Binding
{
	public ScriptObject handle;
	public ScriptCallback data;
	public Object[] args;

	/**
	 * Stores the handle and callback. args starts as null.
	 */
	public Binding(ScriptContext context,ScriptObject handle,ScriptCallback data)
	{
		this.handle=handle;
		this.data=data;
	}
}
