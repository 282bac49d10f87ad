package com.github.mikephil.charting.formatter;

/**
 * Stand-in for the MPAndroidChart ValueFormatter: turns a value (a point's y or an axis x) into the text drawn for it.
 * Callers subclass it and override getFormattedValue.
 */
public class ValueFormatter {

    public String getFormattedValue(float value) {
        // Whole numbers are written without a trailing ".0".
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
