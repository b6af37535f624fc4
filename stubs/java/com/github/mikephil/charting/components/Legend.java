/*
 * Stand-in for MPAndroidChart's (com.github.PhilJay:MPAndroidChart, v3 API; not served on Maven
 * Central) com.github.mikephil.charting.components.Legend: only what this project calls.
 */
package com.github.mikephil.charting.components;

/**
 * Settings of the chart's legend; sizes are in dp. The stand-in knows one position (right of the
 * chart, centred vertically) and one form (a circle).
 */
public class Legend {

    public enum LegendPosition { RIGHT_OF_CHART_CENTER }

    public enum LegendForm { CIRCLE }

    private float formSize = 8f;
    private float yEntrySpace = 0f;
    private float xOffset = 5f;

    /**
     * RIGHT_OF_CHART_CENTER is the only position, and the one the chart draws.
     */
    public void setPosition(LegendPosition position) {
    }

    /**
     * CIRCLE is the only form, and the one the chart draws.
     */
    public void setForm(LegendForm form) {
    }

    public void setFormSize(float formSize) {
        this.formSize = formSize;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setYEntrySpace(float yEntrySpace) {
        this.yEntrySpace = yEntrySpace;
    }

    public float getYEntrySpace() {
        return yEntrySpace;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public float getXOffset() {
        return xOffset;
    }
}
