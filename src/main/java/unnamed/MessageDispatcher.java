/*
 * Routes a pressed soft key from showMessage back to the script. onResult finds the pressed item
 * among commands by identity. While holding the runtime's lock, it calls the closure at the same
 * index with the handler table at that index.
 */
package unnamed;

final class MessageDispatcher implements ResultCallback {

	MessageDispatcher(SoftKeyCommand[] commands, CallFrame context,
			Closure[] closures, ScriptObject[] handlers) {
		this.commands = commands;
		this.context = context;
		this.closures = closures;
		this.handlers = handlers;
	}

	public final void onResult(MenuItemHolder holder) {
		if (holder.isPressed()) {
			int index;
			for (index = 0; index < commands.length; index++) {
				if (holder.item == commands[index]) {

					synchronized (context.stack.runtime) {
						context.stack.runtime.call(
								closures[index], handlers[index], null, null);
					}
					break;
				}
			}

		}
	}

	private final SoftKeyCommand[] commands;
	private final CallFrame context;
	private final Closure[] closures;
	private final ScriptObject[] handlers;
}
