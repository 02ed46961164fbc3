/*
 * Runs a script object's OnClick function when performed. The function is called through the
 * interpreter with the handler object as its only argument. The call's second result decides
 * whether the click counts as handled: it must be a Boolean, otherwise perform returns false.
 */
package unnamed;

public final class ClickHandler implements Action {
	private ScriptObject handler;
	private ScriptCallback interpreter;
	private Object[] args;

	public ClickHandler(ScriptContext context, ScriptObject handler, ScriptCallback interpreter) {
		this.handler = handler;
		this.interpreter = interpreter;
	}

	public final boolean perform(UiView view) {
		Closure function;

		if ((function = (Closure)handler.get("OnClick")) != null) {
			// The argument array is built on the first call and reused afterwards.
			if (args == null) {
				args = new Object[] { handler };
			}

			// the script's second result tells whether the click was consumed
			Object[] results;
			if ((results = interpreter.invoke(function, args)) != null && results.length > 1 && results[1] != null) {
				Object result;
				if ((result = results[1]) instanceof Boolean) {
					return (Boolean)result;
				}
			}
		}

		return false;
	}
}
