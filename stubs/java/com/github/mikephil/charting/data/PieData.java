/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.data.PieData: only what this project calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

/**
 * What a PieChart draws: one data set, and how the slice values are written on the slices.
 */
public class PieData {

    private PieDataSet dataSet;
    private PercentFormatter valueFormatter;
    private int valueTextColor = 0xFF000000;
    private boolean drawValues = true;

    public PieData() {
    }

    public void setDataSet(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueFormatter(PercentFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public PercentFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
