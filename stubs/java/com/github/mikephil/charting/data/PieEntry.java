/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.data.PieEntry: only what this project calls.
 */
package com.github.mikephil.charting.data;

/**
 * One slice: its value and its legend label.
 */
public class PieEntry {

    private final float value;
    private final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
