/*
 * Sends only the token to the renovar path and turns the answer into a Session; nothing here saves
 * that Session.
 */
package app.shared.common.core.task;

import app.shared.common.core.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renews the session of a token; the result is the fresh Session.
 */
public class SessionRefreshTask extends ConnectionTask {

	private final String token;

	public SessionRefreshTask(ConnectionListener listener, String token) {
		super(listener);
		this.token = token;
	}

	@Override
	protected String path() {
		return "/api/v1/sessao/renovar.json";
	}

	@Override
	protected JSONObject request() throws JSONException {
		return new JSONObject().put("token", token);
	}

	@Override
	protected Object answer(JSONObject json) {
		// Keys missing from the answer become "", because Session(JSONObject) reads with
		// optString.
		return new Session(json);
	}
}
