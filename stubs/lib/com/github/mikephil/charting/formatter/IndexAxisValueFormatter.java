package com.github.mikephil.charting.formatter;

/**
 * Stand-in for the MPAndroidChart IndexAxisValueFormatter: the label for x is labels[(int) x], empty outside the array.
 */
public class IndexAxisValueFormatter extends ValueFormatter {

    private final String[] labels;

    public IndexAxisValueFormatter(String[] labels) {
        this.labels = labels == null ? new String[0] : labels;
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < labels.length ? labels[index] : "";
    }
}
