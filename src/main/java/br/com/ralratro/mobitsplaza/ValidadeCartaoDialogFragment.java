/*
 * Builds an AlertDialog with two NumberPickers: month from 1 to 12, and year from the current year
 * to twenty years on. Both are preset from the "validade" argument or from today. OK casts the
 * host activity to ValidadeListener and passes it this fragment. The listener then reads
 * getValidadeString, which works only while the pickers made in onCreateDialog exist.
 */
package br.com.ralratro.mobitsplaza;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.shared.common.core.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Month and year of a card's expiry, opened on the "validade" argument when it holds MM/yy; OK hands
 * them to the activity's ValidadeListener.
 */
public class ValidadeCartaoDialogFragment extends DialogFragment {

	public interface ValidadeListener {
		void onValidadeChanged(ValidadeCartaoDialogFragment dialog);
	}

	private NumberPicker monthPicker, yearPicker;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		int thisYear = now.get(Calendar.YEAR);
		int year = thisYear;
		String validade = requireArguments().getString("validade", "");
		// Only two digits, a slash and two digits are parsed; "3/27" or "" keep today's month and
		// year.
		if (validade.matches("\\d\\d/\\d\\d")) {
			month = Integer.parseInt(validade.substring(0, 2));
			// Two-digit years are read as 20xx, so "07/28" gives month 7 and year 2028.
			year = 2000 + Integer.parseInt(validade.substring(3));
		}
		monthPicker = picker(1, 12, month);
		yearPicker = picker(thisYear, thisYear + 20, year);

		LinearLayout layout = new LinearLayout(requireContext());
		layout.setGravity(Gravity.CENTER);
		layout.addView(monthPicker);
		layout.addView(yearPicker);
		// The host activity must implement ValidadeListener, or the cast fails when OK is pressed.
		return new AlertDialog.Builder(requireContext()).setView(layout)
				.setPositiveButton(R.string.ok, (dialog, which) -> ((ValidadeListener) requireActivity()).onValidadeChanged(this))
				.create();
	}

	public String getValidadeString() {
		// Year 2031 % 100 gives 31, and %02d pads month 3, so the result is "03/31"; Locale.ROOT
		// keeps ASCII digits.
		return String.format(Locale.ROOT, "%02d/%02d", monthPicker.getValue(), yearPicker.getValue() % 100);
	}

	private NumberPicker picker(int min, int max, int value) {
		NumberPicker picker = new NumberPicker(requireContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Clamps presets into range: a parsed "13/10" shows month 12, and because 2010 is below
		// the minimum it shows the current year.
		picker.setValue(Math.max(min, Math.min(value, max)));
		return picker;
	}
}
