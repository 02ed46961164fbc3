package unnamed;

public final class ExecutionContext
{
	public ScriptContext context;
	public ScriptObject handle;
	public ScriptCallback data;
	public Object[] args;

	/**
	 * Stores the context, handle and callback. args stays null until assigned.
	 */
	public ExecutionContext(ScriptContext vm,ScriptObject handle,ScriptCallback data)
	{
		this.context=vm;
		this.handle=handle;
		this.data=data;
	}
}
