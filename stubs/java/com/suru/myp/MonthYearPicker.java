package com.suru.myp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Stand-in for com.suru.myp.MonthYearPicker (a month/year picker dialog, not served by any
 * registry): build(positive, negative) makes the dialog, show() shows it, and after OK
 * getSelectedMonth() (0 = January) and getSelectedYear() give the choice. Years run from this
 * year to 20 years on.
 */
public class MonthYearPicker {
	private static final int ANOS = 20;

	private final Activity activity;
	private NumberPicker mes;
	private NumberPicker ano;
	private AlertDialog dialog;

	public MonthYearPicker(Activity activity) {
		this.activity = activity;
	}

	public void build(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		Calendar hoje = Calendar.getInstance();
		mes = new NumberPicker(activity);
		mes.setMinValue(0);
		mes.setMaxValue(11);
		mes.setDisplayedValues(new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" });
		mes.setValue(hoje.get(Calendar.MONTH));
		ano = new NumberPicker(activity);
		ano.setMinValue(hoje.get(Calendar.YEAR));
		ano.setMaxValue(hoje.get(Calendar.YEAR) + ANOS);
		ano.setValue(hoje.get(Calendar.YEAR));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(mes);
		layout.addView(ano);

		dialog = new AlertDialog.Builder(activity)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, negative)
				.create();
	}

	public void show() {
		dialog.show();
	}

	public int getSelectedMonth() {
		return mes.getValue();
	}

	public int getSelectedYear() {
		return ano.getValue();
	}
}
