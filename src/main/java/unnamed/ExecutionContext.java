package unnamed;

public final class ExecutionContext
{
	public ScriptContext context;
	public ScriptObject table;
	public ScriptCallback callback;
	public Object[] args;

	/**
	 * Stores the context, table and callback. args stays null until assigned.
	 */
	public ExecutionContext(ScriptContext vm,ScriptObject table,ScriptCallback callback)
	{
		this.context=vm;
		this.table=table;
		this.callback=callback;
	}
}
