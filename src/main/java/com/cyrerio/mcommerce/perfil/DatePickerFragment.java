/*
 * Shows a date dialog that opens on today's date and reports the picked day to the listener set
 * with setOnDateSelected. If no listener is set, the choice is dropped.
 */
package com.cyrerio.mcommerce.perfil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date dialog of the profile form (birth date). The chosen day goes to the listener as a Date and
 * as text dd/MM/yyyy.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface IOnDateSelected {
		void onDateSelected(Date date, String dateStr);
	}

	private IOnDateSelected onDateSelected;

	public void setOnDateSelected(IOnDateSelected onDateSelected) {
		this.onDateSelected = onDateSelected;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, which is what DatePickerDialog expects, so they pass
		// through unchanged.
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// clear resets every field, including the time of day. The Date is therefore midnight of
		// the chosen day in the default time zone.
		c.clear();
		c.set(year, month, dayOfMonth);
		Date date = c.getTime();
		if (onDateSelected != null) {
			// Example: day 5 of month index 2 is formatted as 05/03 followed by the year, so the
			// month appears one-based.
			onDateSelected.onDateSelected(date, new SimpleDateFormat("dd/MM/yyyy").format(date));
		}
	}
}
