/*
 * Extends Exception so that ConnectionTask.post can throw it and the task can keep it in its error
 * field.
 */
package app.shared.common.core.task;

/**
 * A failed call: the code is minus the HTTP status (-401, -422, ...), or 0 when no answer came;
 * the message is the server's, or "".
 */
public class ConnectionError extends Exception {

	private final int code;

	public ConnectionError(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
