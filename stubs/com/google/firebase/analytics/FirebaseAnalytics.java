/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served here):
 * each event is written to the Android log under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {

	public static FirebaseAnalytics getInstance(Context context) {
		// Each call makes a new instance; Firebase returns one shared instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder text = new StringBuilder(name);
		if (params != null) {
			for (String key : new TreeSet<>(params.keySet())) {
				text.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i("FirebaseAnalytics", text.toString());
	}
}
