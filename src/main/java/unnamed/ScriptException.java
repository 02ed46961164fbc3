/*
 * An unchecked script error whose toString places the stored message before Throwable's own text.
 */
package unnamed;

public final class ScriptException extends RuntimeException {
	
	private String message;

	public ScriptException(String msg) {
		message = msg;
	}

	public final String toString() {
		return message + super.toString();
	}
}
