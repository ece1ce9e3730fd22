/*
 * The four public fields have to be set before execute(), since request() reads them on the worker
 * thread. The answer becomes a NeposTicket whose cardToken is still "".
 */
package app.shared.common.core.task;

import app.shared.common.core.model.NeposTicket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a parking ticket; the result is a NeposTicket.
 */
public class TicketQueryTask extends ConnectionTask {

	public String userId, token, ticketNumber, parkingCode;

	public TicketQueryTask(ConnectionListener listener) {
		super(listener);
	}

	@Override
	protected String path() {
		return "/api/v1/estacionamento/consultar.json";
	}

	@Override
	protected JSONObject request() throws JSONException {
		return new JSONObject().put("userId", userId).put("token", token).put("ticketNumber", ticketNumber).put("parkingCode", parkingCode);
	}

	@Override
	protected Object answer(JSONObject json) {
		return new NeposTicket(json);
	}
}
