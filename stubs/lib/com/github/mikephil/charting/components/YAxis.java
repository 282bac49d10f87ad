package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart YAxis: the value axis on one side of the chart, with its labels and grid lines.
 */
public class YAxis extends AxisBase {
}
