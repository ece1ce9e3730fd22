/*
 * Runs the mall's EstacionamentoActivity through a full round: choose a floor and a sector, save,
 * reopen, clear. The floor spinner reloads the sector spinner when its selection changes, so the
 * looper is idled after each change before the sectors are counted. The spot is kept in
 * SharedPreferences, which lasts for the whole test. A second activity built after the first is
 * destroyed therefore still shows it.
 */
package br.com.ralratro.mobitsplaza.ancar.shoppingpatiopaulista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EstacionamentoActivityTest {

	private static EstacionamentoActivity open() {
		EstacionamentoActivity activity = Robolectric.buildActivity(EstacionamentoActivity.class).setup().get();
		// Idling lets posted spinner and view updates settle before assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void savesSpotKeepsItAcrossReopenAndClears() {
		ActivityController<EstacionamentoActivity> controller = Robolectric.buildActivity(EstacionamentoActivity.class).setup();
		EstacionamentoActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.spotOptions.getVisibility());

		activity.floorSpinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The sector counts come from the mall's floor data: 5 on the first floor and 47 on the
		// second.
		assertEquals(5, activity.sectorSpinner.getCount());
		activity.floorSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(47, activity.sectorSpinner.getCount());
		activity.sectorSpinner.setSelection(2);
		activity.findViewById(R.id.estacionamento_bt_salvar).performClick();

		assertEquals(View.VISIBLE, activity.savedSpot.getVisibility());
		assertEquals(View.GONE, activity.spotOptions.getVisibility());
		// The label joins the floor name and the chosen sector.
		assertEquals("Piso G1 - Azul - A3", ((TextView) activity.findViewById(R.id.estacionamento_vaga_marcada)).getText().toString());
		String date = ((TextView) activity.findViewById(R.id.estacionamento_data_salvo)).getText().toString();
		// Matched by pattern because the shown time is the current clock, as dd/MM/yyyy às HH:mm.
		assertTrue(date, date.matches("Salvo em \\d\\d/\\d\\d/\\d{4} às \\d\\d:\\d\\d"));
		controller.pause().stop().destroy();

		EstacionamentoActivity reopened = open();
		assertEquals(View.VISIBLE, reopened.savedSpot.getVisibility());
		assertEquals("Piso G1 - Azul - A3", ((TextView) reopened.findViewById(R.id.estacionamento_vaga_marcada)).getText().toString());

		reopened.findViewById(R.id.estacionamento_bt_limpar).performClick();
		assertEquals(View.VISIBLE, reopened.spotOptions.getVisibility());
		assertEquals(View.GONE, reopened.savedSpot.getVisibility());
		// A fresh screen after clearing shows the pickers, so the stored spot was removed, not
		// just hidden.
		assertEquals(View.GONE, open().savedSpot.getVisibility());
	}
}
