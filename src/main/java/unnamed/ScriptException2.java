package unnamed;

public final class ScriptException2 extends RuntimeException {
	
	private String message;

	public ScriptException2(String msg) {
		message = msg;
	}

	public final String toString() {
		// The message is kept only here, so getMessage() stays null.
		return message + super.toString();
	}
}
