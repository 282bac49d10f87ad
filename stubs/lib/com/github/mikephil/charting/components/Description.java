package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart Description: the chart's description text, which the app only switches off
 * (no text is ever set, so the stand-in has none to draw).
 */
public class Description extends ComponentBase {
}
