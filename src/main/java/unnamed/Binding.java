package unnamed;

public final class Binding
{
	public ScriptObject table;
	public ScriptCallback callback;
	public Object[] args;

	/**
	 * Stores the table and callback. args starts as null.
	 */
	public Binding(ScriptContext context,ScriptObject table,ScriptCallback callback)
	{
		this.table=table;
		this.callback=callback;
	}
}
