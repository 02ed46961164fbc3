package unnamed;

public final class ClickHandler implements Action {
	private ScriptObject handler;
	private Notifier interpreter;
	private Object[] args;

	public ClickHandler(ScriptContext context, ScriptObject handler, Notifier interpreter) {
		this.handler = handler;
		this.interpreter = interpreter;
	}

	/**
	 * Calls the script's OnClick with the handler as the only argument, reusing one args array.
	 * Without OnClick, or without a Boolean second result, the click is not consumed.
	 */
	public final boolean onClick(UiView view) {
		ScriptFunction function;

		if ((function = (ScriptFunction)handler.get("OnClick")) != null) {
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
