/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.data.PieDataSet: only what this project calls.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices and their colours; slice i takes colour i, repeating when there are fewer colours.
 * The label is not shown (a pie's legend names the entries).
 */
public class PieDataSet {

    private final List<PieEntry> entries;
    private int[] colors = {0xFF8CEAFF};

    public PieDataSet(List<PieEntry> entries, String label) {
        // The label argument is dropped, whereas MPAndroidChart's data set keeps it and returns it
        // from getLabel.
        this.entries = entries == null ? new ArrayList<PieEntry>() : entries;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
