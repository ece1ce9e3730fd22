/*
 * Static helpers that read or clear the stored Session through SharedPreferences, log screen views
 * to analytics and widen a card expiry's year; they keep no state of their own.
 */
package app.shared.common.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.shared.common.core.model.Session;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Session and analytics helpers shared by the screens.
 */
public class AppUtil {

	/**
	 * Records a screen view in analytics.
	 */
	public static void logScreenView(Activity activity, String screenName) {
		Bundle params = new Bundle();
		params.putString("screen_name", screenName);
		params.putString("screen_class", activity.getClass().getSimpleName());
		// Logs a "screen_view" event with the given name and the activity's simple class name as
		// screen_class.
		FirebaseAnalytics.getInstance(activity).logEvent("screen_view", params);
	}

	/**
	 * True when a user session is stored.
	 */
	public static boolean hasSession(Activity activity) {
		// Only the token decides this: a stored session with an empty token counts as none.
		return !getToken(activity).isEmpty();
	}

	/**
	 * The stored session's token, or "" when there is none.
	 */
	public static String getToken(Context context) {
		// Builds a full Session each call, so it always reflects what is currently stored.
		return new Session(context).getToken();
	}

	/**
	 * Ends the stored session.
	 */
	public static void logout(Activity activity) {
		// Clears only the SESSAO store; the saved cards and the stored registration stay.
		Session.clear(activity);
	}

	/**
	 * Card expiry "MM/yy" to "MM/yyyy"; text that is not such a date throws.
	 */
	public static String toFullYearExpiry(String expiry) throws ParseException {
		SimpleDateFormat parser = new SimpleDateFormat("MM/yy", Locale.US);
		// Non-lenient parsing rejects a month such as "13". The two-digit year is placed within 80
		// years before and 20 years after now, as SimpleDateFormat does.
		parser.setLenient(false);
		return new SimpleDateFormat("MM/yyyy", Locale.US).format(parser.parse(expiry));
	}
}
