/*
 * Holds five session strings in an array indexed like KEYS, filled either from the SESSAO
 * preferences or from a server answer, and a missing key reads as "" from both sources. save()
 * writes all five back, and clear() empties the store.
 */
package app.shared.common.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The logged-in user's session, kept on the device.
 */
public class Session {

	private static final String PREFERENCES = "SESSAO";
	/**
	 * The getters read by position, so this order is fixed: getUserId reads index 0 and
	 * getRequestToken index 4. A new key must go at the end.
	 */
	private static final String[] KEYS = {"userId", "token", "encryptionKey", "userKey", "requestToken"};

	private final String[] values = new String[KEYS.length];

	public Session(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = preferences.getString(KEYS[i], "");
		}
	}

	/**
	 * A session as the server sends it.
	 */
	public Session(JSONObject json) {
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = json.optString(KEYS[i]);
		}
	}

	public String getUserId() {
		return values[0];
	}

	public String getToken() {
		return values[1];
	}

	public String getEncryptionKey() {
		return values[2];
	}

	public String getUserKey() {
		return values[3];
	}

	public String getRequestToken() {
		return values[4];
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putString(KEYS[i], values[i]);
		}
		// apply() stores in the background, but a Session built right after in the same process
		// already reads the new values.
		editor.apply();
	}

	public static void clear(Context context) {
		// Removes every key in SESSAO; the card and registration data live in other stores and
		// stay.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
