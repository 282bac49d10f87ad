package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart Legend: when enabled, the chart writes each labelled data set beside a box of its colour.
 */
public class Legend extends ComponentBase {
}
