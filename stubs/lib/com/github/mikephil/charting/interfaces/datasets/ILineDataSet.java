package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Stand-in for the MPAndroidChart ILineDataSet: what the LineChart stand-in reads from a line data set.
 */
public interface ILineDataSet {

    List<Entry> getEntries();

    String getLabel();

    LineDataSet.Mode getMode();

    boolean isDrawCirclesEnabled();

    /** Line width in dp. */
    float getLineWidth();

    /** Colour of the segment or point at the given index (the colours repeat). */
    int getColor(int index);
}
