package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for the MPAndroidChart XAxis: where the x labels go, their step and the formatter that writes them.
 */
public class XAxis extends AxisBase {

    /** The side of the chart the labels are drawn on. */
    public enum XAxisPosition { TOP, BOTTOM }

    private ValueFormatter valueFormatter = new ValueFormatter();
    private float granularity = 1f;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setValueFormatter(ValueFormatter formatter) {
        if (formatter != null) valueFormatter = formatter;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public float getGranularity() {
        return granularity;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
