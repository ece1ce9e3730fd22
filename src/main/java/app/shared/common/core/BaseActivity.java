/*
 * Every screen that extends this class sets the static ConnectionTask.serverUrl in onCreate, so
 * tasks started from any screen post to the configured server. It also wraps analytics access and
 * the ending of a session.
 */
package app.shared.common.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.shared.common.core.task.ConnectionTask;
import app.shared.common.core.util.AppUtil;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Base of the app's screens: points the server calls at the servidor_url setting, and gives
 * analytics and the end of an expired session.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before any task's execute(); otherwise post() builds its URL from an empty
		// base.
		ConnectionTask.serverUrl = getString(R.string.servidor_url);
	}

	public FirebaseAnalytics getAnalytics() {
		return FirebaseAnalytics.getInstance(this);
	}

	/**
	 * A value as analytics keeps it: lower case, without accents.
	 */
	public String formatAnalyticsValue(String value) {
		if (value == null) {
			return "";
		}
		// NFD splits an accented letter into its base letter plus a combining mark, which \p{M}
		// removes; for example " Ação " becomes "acao".
		return Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Ends the stored session and closes the screen.
	 */
	public void handleExpiredSession(Activity activity) {
		// The session is cleared before finishing, so anything that checks AppUtil.hasSession
		// afterwards already finds no session.
		AppUtil.logout(activity);
		activity.finish();
	}
}
