/*
 * Posts the session token and a timestamp as JSON to the path given at construction, which
 * ConnectionTask appends to serverUrl, and turns the answer into a DadosCadastro for the
 * ConexaoListener. conectar() starts the background request. cancelar() only keeps the listener
 * from being called; the request itself still runs.
 */
package app.core.common.base.conexao;

import app.core.common.base.modelo.DadosCadastro;
import app.shared.common.core.task.ConnectionTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A registration call: posts the session's token and the time to the path; the answer is the
 * user's registration data.
 */
public class Conexao extends ConnectionTask {

	private final String token;
	private final String url;
	private final long timestamp;

	public Conexao(ConexaoListener listener, String token, String url, long timestamp) {
		super(listener);
		this.token = token;
		this.url = url;
		this.timestamp = timestamp;
	}

	public void conectar() {
		execute();
	}

	public void cancelar() {
		cancel();
	}

	@Override
	protected String path() {
		return url;
	}

	@Override
	protected JSONObject request() throws JSONException {
		return new JSONObject().put("token", token).put("timestamp", timestamp);
	}

	@Override
	protected Object answer(JSONObject json) {
		return new DadosCadastro(json);
	}
}
