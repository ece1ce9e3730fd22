/*
 * Keeps one parking spot per device in a private SharedPreferences file and switches the screen
 * between choosing a spot and showing the saved one. onPostCreate calls setupFloors when no name
 * is stored, or showSavedSpot with the name and its save time otherwise. saveSpot and
 * clearSavedSpot write or wipe the same file and then call the other hook. Both hooks are empty
 * here, so the screen shows content only through a subclass that overrides them.
 */
package br.com.ralratro.mobitsplaza;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.shared.common.core.BaseActivity;

import java.util.ArrayList;

/**
 * Parking spot screen shared by the malls: keeps the parked spot on the device. Each mall's
 * subclass fills the floor and sector pickers (setupFloors) and the saved-spot panel
 * (showSavedSpot).
 */
public class EstacionamentoActivity extends BaseActivity {

	private static final String PREFERENCES = "ESTACIONAMENTO";
	private static final String KEY_NAME = "VAGA";
	/**
	 * Save time in epoch milliseconds; it is read back as 0 if the name exists without it.
	 */
	private static final String KEY_TIME = "VAGA_DATA";

	public static class ParkingFloor {
		public String name;
		public ArrayList<String> sectors;

		public ParkingFloor(String name, ArrayList<String> sectors) {
			this.name = name;
			this.sectors = sectors;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estacionamento);
	}

	/**
	 * Runs after the subclass's onCreate, once its views are assigned.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		String name = preferences.getString(KEY_NAME, null);
		if (name == null) {
			setupFloors();
		} else {
			showSavedSpot(name, preferences.getLong(KEY_TIME, 0));
		}
	}

	public void saveSpot(String name) {
		long time = System.currentTimeMillis();
		// apply writes in the background, so showSavedSpot gets the values held in memory.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(KEY_NAME, name).putLong(KEY_TIME, time).apply();
		showSavedSpot(name, time);
	}

	public void clearSavedSpot() {
		// clear removes every key in the file, not only the two spot keys.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().clear().apply();
		setupFloors();
	}

	public void setupFloors() {
	}

	public void showSavedSpot(String name, long time) {
	}
}
