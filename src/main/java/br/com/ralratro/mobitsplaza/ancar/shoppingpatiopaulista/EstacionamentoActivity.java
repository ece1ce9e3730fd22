/*
 * Lets the user record where they parked by choosing a floor and then a sector from two linked
 * spinners, and shows or clears the saved choice. A static block fills the shared floors list
 * once, when the class loads. setupFloors fills the floor spinner from that list, and each floor
 * selection refills the sector spinner through loadSectors. The save button joins both selections
 * into one label for the inherited saveSpot. setupFloors and showSavedSpot switch between the
 * picker panel and the saved-spot panel. They, like the button handlers, use the view fields bound
 * in onCreate.
 */
package br.com.ralratro.mobitsplaza.ancar.shoppingpatiopaulista;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EstacionamentoActivity extends br.com.ralratro.mobitsplaza.EstacionamentoActivity {



	/**
	 * Shared by every instance and filled only once, at class load. Its order is the floor
	 * spinner's order, so spinner position i is floors.get(i).
	 */
	public static ArrayList<ParkingFloor> floors = new ArrayList<>();

	/**
	 * Static entry point used by the clear button; it delegates to clearSavedSpot, inherited from
	 * the base activity.
	 */
	public static void clearSpot(EstacionamentoActivity activity) {
		activity.clearSavedSpot();
	}


	static {
		// Each floor gets a fresh list, which is why sectors is reassigned after each floors.add.
		// Calling clear instead would empty the lists already handed over if ParkingFloor holds on
		// to the same reference.
		ArrayList<String> sectors = new ArrayList<>();
		sectors.add("J1");
		sectors.add("J2");
		sectors.add("J3");
		sectors.add("J4");
		sectors.add("J5");

		// The first and last floors have only J1 to J5. The three G floors between them have the
		// same 47 codes: A through F and H with six each, plus J1 to J5.
		floors.add(new ParkingFloor("Piso Maestro Cardim - Amarelo", sectors));
		sectors = new ArrayList<>();
		sectors.add("A1");
		sectors.add("A2");
		sectors.add("A3");
		sectors.add("A4");
		sectors.add("A5");
		sectors.add("A6");
		sectors.add("B1");
		sectors.add("B2");
		sectors.add("B3");
		sectors.add("B4");
		sectors.add("B5");
		sectors.add("B6");
		sectors.add("C1");
		sectors.add("C2");
		sectors.add("C3");
		sectors.add("C4");
		sectors.add("C5");
		sectors.add("C6");
		sectors.add("D1");
		sectors.add("D2");
		sectors.add("D3");
		sectors.add("D4");
		sectors.add("D5");
		sectors.add("D6");
		sectors.add("E1");
		sectors.add("E2");
		sectors.add("E3");
		sectors.add("E4");
		sectors.add("E5");
		sectors.add("E6");
		sectors.add("F1");
		sectors.add("F2");
		sectors.add("F3");
		sectors.add("F4");
		sectors.add("F5");
		sectors.add("F6");
		sectors.add("H1");
		sectors.add("H2");
		sectors.add("H3");
		sectors.add("H4");
		sectors.add("H5");
		sectors.add("H6");
		sectors.add("J1");
		sectors.add("J2");
		sectors.add("J3");
		sectors.add("J4");
		sectors.add("J5");

		floors.add(new ParkingFloor("Piso G1 - Azul", sectors));

		sectors = new ArrayList<>();
		sectors.add("A1");
		sectors.add("A2");
		sectors.add("A3");
		sectors.add("A4");
		sectors.add("A5");
		sectors.add("A6");
		sectors.add("B1");
		sectors.add("B2");
		sectors.add("B3");
		sectors.add("B4");
		sectors.add("B5");
		sectors.add("B6");
		sectors.add("C1");
		sectors.add("C2");
		sectors.add("C3");
		sectors.add("C4");
		sectors.add("C5");
		sectors.add("C6");
		sectors.add("D1");
		sectors.add("D2");
		sectors.add("D3");
		sectors.add("D4");
		sectors.add("D5");
		sectors.add("D6");
		sectors.add("E1");
		sectors.add("E2");
		sectors.add("E3");
		sectors.add("E4");
		sectors.add("E5");
		sectors.add("E6");
		sectors.add("F1");
		sectors.add("F2");
		sectors.add("F3");
		sectors.add("F4");
		sectors.add("F5");
		sectors.add("F6");
		sectors.add("H1");
		sectors.add("H2");
		sectors.add("H3");
		sectors.add("H4");
		sectors.add("H5");
		sectors.add("H6");
		sectors.add("J1");
		sectors.add("J2");
		sectors.add("J3");
		sectors.add("J4");
		sectors.add("J5");

		floors.add(new ParkingFloor("Piso G2 - Verde", sectors));

		sectors = new ArrayList<>();
		sectors.add("A1");
		sectors.add("A2");
		sectors.add("A3");
		sectors.add("A4");
		sectors.add("A5");
		sectors.add("A6");
		sectors.add("B1");
		sectors.add("B2");
		sectors.add("B3");
		sectors.add("B4");
		sectors.add("B5");
		sectors.add("B6");
		sectors.add("C1");
		sectors.add("C2");
		sectors.add("C3");
		sectors.add("C4");
		sectors.add("C5");
		sectors.add("C6");
		sectors.add("D1");
		sectors.add("D2");
		sectors.add("D3");
		sectors.add("D4");
		sectors.add("D5");
		sectors.add("D6");
		sectors.add("E1");
		sectors.add("E2");
		sectors.add("E3");
		sectors.add("E4");
		sectors.add("E5");
		sectors.add("E6");
		sectors.add("F1");
		sectors.add("F2");
		sectors.add("F3");
		sectors.add("F4");
		sectors.add("F5");
		sectors.add("F6");
		sectors.add("H1");
		sectors.add("H2");
		sectors.add("H3");
		sectors.add("H4");
		sectors.add("H5");
		sectors.add("H6");
		sectors.add("J1");
		sectors.add("J2");
		sectors.add("J3");
		sectors.add("J4");
		sectors.add("J5");

		floors.add(new ParkingFloor("Piso G3 - Laranja", sectors));
		sectors = new ArrayList<>();
		sectors.add("J1");
		sectors.add("J2");
		sectors.add("J3");
		sectors.add("J4");
		sectors.add("J5");

		floors.add(new ParkingFloor("Piso G4 - Vermelho", sectors));
	}

	/**
	 * Assigned in onCreate after super.onCreate returns. setupFloors, showSavedSpot and the click
	 * handlers dereference these, so they must run after that binding.
	 */
	public LinearLayout spotOptions;
	public LinearLayout savedSpot;
	public Spinner sectorSpinner;
	public Spinner floorSpinner;

	@Override
	public void setupFloors() {
		super.setupFloors();
		// Names are copied in list order, so each item's index in the spinner equals its index in
		// floors.
		String[] items = new String[floors.size()];
		int i = 0;
		for (ParkingFloor floor : floors) {
			items[i] = floor.name;
			i++;
		}
		ArrayAdapter<String> floorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		floorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		floorSpinner.setAdapter(floorAdapter);
		floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes floors directly. This holds because the adapter items were
				// built from this same list, in the same order.
				ParkingFloor item = floors.get(position);
				loadSectors(item);
			}

			// When the selection clears nothing happens, and the sector spinner keeps the last
			// floor's sectors.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Shows the picker and hides the saved-spot panel; showSavedSpot flips the two back.
		spotOptions.setVisibility(View.VISIBLE);
		savedSpot.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spotOptions = findViewById(R.id.estacionamento_opcoes_vaga);
		savedSpot = findViewById(R.id.estacionamento_vaga_salva);
		floorSpinner = findViewById(R.id.estacionamento_spinner_piso);
		sectorSpinner = findViewById(R.id.estacionamento_spinner_setor);
		Button buttonSalvar = findViewById(R.id.estacionamento_bt_salvar);
		buttonSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label joins both selections: floor Piso G2 - Verde with sector C4 gives Piso
				// G2 - Verde - C4.
				StringBuilder str = new StringBuilder();
				str.append(floorSpinner.getSelectedItem().toString());
				str.append(" - ");
				str.append(sectorSpinner.getSelectedItem().toString());
				saveSpot(str.toString());
			}
		});
		Button buttonLimpar = findViewById(R.id.estacionamento_bt_limpar);
		buttonLimpar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outer instance is passed because the static clearSpot takes the activity
				// explicitly.
				clearSpot(EstacionamentoActivity.this);
			}
		});
	}

	@Override
	public void showSavedSpot(String name, long time) {
		super.showSavedSpot(name, time);
		TextView viewName = findViewById(R.id.estacionamento_vaga_marcada);
		viewName.setText(name);
		TextView viewDate = findViewById(R.id.estacionamento_data_salvo);
		// time is read as epoch milliseconds. It is formatted twice, as dd/MM/yyyy and as HH:mm in
		// the default time zone, and both parts fill the salvo_em_as string.
		viewDate.setText(getString(R.string.salvo_em_as, new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)), new SimpleDateFormat("HH:mm").format(new Date(time))));
		spotOptions.setVisibility(View.GONE);
		savedSpot.setVisibility(View.VISIBLE);
	}
	/**
	 * Each call installs a new adapter for the given floor, replacing the old one, so the sector
	 * chosen on another floor is dropped.
	 */
	public void loadSectors(ParkingFloor parkingFloor){
		String[] items = new String[parkingFloor.sectors.size()];
		int j = 0;
		for (String sector: parkingFloor.sectors) {
			items[j] = sector;
			j++;
		}
		ArrayAdapter<String> sectorsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		sectorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sectorSpinner.setAdapter(sectorsAdapter);
		sectorSpinner.invalidate();
	}

}
