/*
 * Subclasses supply path(), request() and answer(). execute() runs request(), post() and answer()
 * on a new thread and stores result or error in public fields, then hands the task itself to the
 * listener on the main looper. post() is the shared HTTP step: JSON in and out as UTF-8, with
 * every failure turned into a ConnectionError whose code is the negated status, or 0.
 */
package app.shared.common.core.task;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A call to the server: execute() posts the request off the main thread and answers the listener
 * on the main thread, unless cancel() came first.
 */
public abstract class ConnectionTask {

	/**
	 * The server's address; BaseActivity sets it from the servidor_url setting.
	 */
	public static String serverUrl = "";

	private final ConnectionListener listener;
	private volatile boolean cancelled;

	/**
	 * Both are written on the worker thread before it posts to the main looper, so listeners see
	 * their final values; result is not assigned when the call fails.
	 */
	public Object result;
	public ConnectionError error;

	protected ConnectionTask(ConnectionListener listener) {
		this.listener = listener;
	}

	protected abstract String path();

	protected abstract JSONObject request() throws JSONException;

	protected abstract Object answer(JSONObject json) throws JSONException;

	public void execute() {
		// The Handler is created on the calling thread but bound to the main looper, so execute()
		// can be called from any thread.
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				// request() builds the body on the worker thread and post() blocks there; answer()
				// only sees a successful JSON answer.
				result = answer(post(path(), request()));
			} catch (ConnectionError e) {
				error = e;
			} catch (JSONException e) {
				// A failure to build the request or read the answer is treated like having no
				// answer: code 0 and an empty message.
				error = new ConnectionError(0, "");
			}
			main.post(() -> {
				// cancel() only suppresses delivery; by this point the request has been sent and
				// result or error set.
				if (cancelled) {
					return;
				}
				if (error == null) {
					listener.conexaoRetornouComSucesso(this);
				} else {
					listener.conexaoRetornouComErro(this);
				}
			});
		}).start();
	}

	public void cancel() {
		cancelled = true;
	}

	static JSONObject post(String path, JSONObject body) throws ConnectionError {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Any status of 300 or more counts as a failure.
			boolean failed = status >= 300;
			String text = read(failed ? connection.getErrorStream() : connection.getInputStream());
			// An empty body becomes an empty object: a 401 with no body gives
			// ConnectionError(-401, ""), and a 200 with no body succeeds with {}.
			JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			if (failed) {
				throw new ConnectionError(-status, json.optString("message"));
			}
			return json;
		} catch (IOException | JSONException e) {
			// Covers timeouts, no network and a body that is not JSON, even on an error status;
			// all of these give code 0, so the HTTP status is lost.
			throw new ConnectionError(0, "");
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// getErrorStream can be null when an error response has no body; read() then returns "".
		if (in != null) {
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buffer.write(chunk, 0, n);
			}
			in.close();
		}
		return buffer.toString("UTF-8");
	}
}
