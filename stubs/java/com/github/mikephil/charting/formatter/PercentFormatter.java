/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.formatter.PercentFormatter: only what this project calls.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/**
 * Writes a slice value as a percentage with one decimal, e.g. 30 gives "30.0 %".
 */
public class PercentFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
