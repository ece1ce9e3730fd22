/*
 * Posts one report about an earlier task to the requisicao path on its own thread, with no
 * listener and no main-thread step. The report holds the request name and token, the ticket
 * number, the error flag and message set on this object, and the task's error code.
 */
package app.shared.common.core.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the server how a task's request ended; nobody waits for the answer.
 */
public class UpdateRequestTask {

	private final ConnectionTask task;
	private final String request, requestToken, ticketNumber;

	/**
	 * These fields are read when the thread runs, so they must be set before execute().
	 */
	public boolean error;
	public String errorMessage;

	public UpdateRequestTask(ConnectionTask task, String request, String requestToken, String ticketNumber) {
		this.task = task;
		this.request = request;
		this.requestToken = requestToken;
		this.ticketNumber = ticketNumber;
	}

	public void execute() {
		new Thread(() -> {
			try {
				// The code is the task's ConnectionError code, such as -422, or 0 when that task
				// had no error.
				ConnectionTask.post("/api/v1/estacionamento/requisicao.json", new JSONObject().put("request", request)
						.put("requestToken", requestToken).put("ticketNumber", ticketNumber).put("error", error)
						.put("errorMessage", errorMessage).put("code", task.error == null ? 0 : task.error.getCode()));
			} catch (ConnectionError | JSONException e) {
				// Only a report: a failure changes nothing for the user.
			}
		}).start();
	}
}
