package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MPAndroidChart LineChart: a View that draws the line data sets in their colours, each point's value
 * through the data's formatter, x labels through the axis formatter, and the axes, grid, borders and legend as set.
 * With touch and scaling on, a pinch zooms the x axis.
 */
public class LineChart extends View {

    private static final int GRID_COLOR = Color.LTGRAY;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final float density;
    private LineData data;
    private boolean drawBorders;
    private boolean scaleEnabled = true;
    private boolean touchEnabled = true;
    private float extraBottom, extraLeft, extraRight;
    // Visible x range, kept from the last drawing so a pinch can be mapped back to data.
    private float visibleMin, visibleMax;
    private float zoom = 1f;
    private float zoomCentre = Float.NaN;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (content.width() <= 0) return false;
                zoomCentre = visibleMin + (detector.getFocusX() - content.left) / content.width() * (visibleMax - visibleMin);
                // Only the x axis zooms here. In the library, setScaleEnabled(true) enables both x
                // and y scaling.
                zoom = Math.max(1f, Math.min(10f, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The description is kept but never drawn, whereas the library draws the description text at
     * the chart's bottom right when it is enabled.
     */
    public Description getDescription() {
        return description;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Extra room below the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
        invalidate();
    }

    /** Extra room left of the chart, in dp. */
    public void setExtraLeftOffset(float offset) {
        extraLeft = offset;
        invalidate();
    }

    /** Extra room right of the chart, in dp. */
    public void setExtraRightOffset(float offset) {
        extraRight = offset;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        zoom = 1f;
        zoomCentre = Float.NaN;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off the gestures go to the parents, e.g. a scrolling page.
        if (!touchEnabled) return false;
        // Touch is consumed, but only a pinch has any effect, whereas the library's chart also
        // drags and highlights values on tap.
        if (scaleEnabled) scaleDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn here, while the library's chart shows its no-data text.
        if (data == null) return;

        // Data ranges over every set; a flat or single-point range is widened so it can be placed.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        if (xMax == xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        if (yMax == yMin) {
            yMin -= 1f;
            yMax += 1f;
        }
        // 10% headroom above and below so the line and its values don't touch the edges.
        float ySpace = (yMax - yMin) * 0.1f;
        yMin -= ySpace;
        yMax += ySpace;

        float visibleRange = (xMax - xMin) / zoom;
        float centre = Float.isNaN(zoomCentre) ? (xMin + xMax) / 2f : zoomCentre;
        visibleMin = Math.max(xMin, Math.min(xMax - visibleRange, centre - visibleRange / 2f));
        visibleMax = visibleMin + visibleRange;

        Paint.FontMetrics xMetrics = TextMetrics(xAxis.getTextSize());
        Paint.FontMetrics valueMetrics = TextMetrics(data.getValueTextSize());
        float gap = Dp(4);
        boolean legendShown = false;
        for (ILineDataSet set : data.getDataSets()) {
            legendShown |= legend.isEnabled() && set.getLabel() != null && !set.getLabel().isEmpty();
        }

        float left = getPaddingLeft() + Dp(5 + extraLeft);
        float right = getWidth() - getPaddingRight() - Dp(5 + extraRight);
        float top = getPaddingTop() + Dp(5) + (valueMetrics.descent - valueMetrics.ascent) + gap;
        float bottom = getHeight() - getPaddingBottom() - Dp(5 + extraBottom);
        float xLabelHeight = xMetrics.descent - xMetrics.ascent + gap;
        if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= xLabelHeight;
        if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += xLabelHeight;
        if (legendShown) bottom -= Dp(16);
        if (axisLeft.isEnabled()) left += YLabelWidth(axisLeft, yMin, yMax) + gap;
        if (axisRight.isEnabled()) right -= YLabelWidth(axisRight, yMin, yMax) + gap;
        if (right <= left || bottom <= top) return;
        content.set(left, top, right, bottom);

        // X grid lines and labels share the positions of the granular steps.
        float step = Math.max(xAxis.getGranularity(), visibleRange / 6f);
        if (step <= 0) step = 1f;
        for (float x = (float) Math.ceil(visibleMin / step) * step; xAxis.isEnabled() && x <= visibleMax + step * 1e-3f; x += step) {
            float px = MapX(x);
            if (xAxis.isDrawGridLinesEnabled()) DrawLine(canvas, px, content.top, px, content.bottom, GRID_COLOR);
            SetText(xAxis.getTextSize(), xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            float py = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? content.bottom + gap - xMetrics.ascent
                    : content.top - gap - xMetrics.descent;
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px, py, paint);
        }

        DrawYAxis(canvas, axisLeft, true, yMin, yMax, gap);
        DrawYAxis(canvas, axisRight, false, yMin, yMax, gap);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Dp(1));
            paint.setColor(Color.GRAY);
            canvas.drawRect(content, paint);
        }

        // Lines, circles and point values, clipped to the visible x range when zoomed.
        canvas.save();
        canvas.clipRect(content.left - Dp(20), 0, content.right + Dp(20), getHeight());
        ValueFormatter valueFormatter = data.getValueFormatter();
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = new ArrayList<>(set.getEntries());
            Collections.sort(entries, (a, b) -> Float.compare(a.getX(), b.getX()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Dp(set.getLineWidth()));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (int i = 1; i < entries.size(); i++) {
                float x0 = MapX(entries.get(i - 1).getX()), y0 = MapY(entries.get(i - 1).getY(), yMin, yMax);
                float x1 = MapX(entries.get(i).getX()), y1 = MapY(entries.get(i).getY(), yMin, yMax);
                path.reset();
                path.moveTo(x0, y0);
                if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float middle = (x0 + x1) / 2f;
                    path.cubicTo(middle, y0, middle, y1, x1, y1);
                } else {
                    path.lineTo(x1, y1);
                }
                paint.setColor(set.getColor(i - 1));
                canvas.drawPath(path, paint);
            }
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (e.getX() < visibleMin || e.getX() > visibleMax) continue;
                float px = MapX(e.getX()), py = MapY(e.getY(), yMin, yMax);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor(i));
                    canvas.drawCircle(px, py, Dp(4), paint);
                }
                SetText(data.getValueTextSize(), data.getValueTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(valueFormatter.getFormattedValue(e.getY()), px, py - gap - valueMetrics.descent, paint);
            }
        }
        canvas.restore();

        if (legendShown) {
            float lx = content.left;
            float ly = getHeight() - getPaddingBottom() - Dp(5 + extraBottom) - Dp(8);
            for (ILineDataSet set : data.getDataSets()) {
                if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(0));
                canvas.drawRect(lx, ly - Dp(4), lx + Dp(8), ly + Dp(4), paint);
                SetText(10f, Color.BLACK);
                paint.setTextAlign(Paint.Align.LEFT);
                Paint.FontMetrics m = paint.getFontMetrics();
                canvas.drawText(set.getLabel(), lx + Dp(12), ly - (m.ascent + m.descent) / 2f, paint);
                lx += Dp(24) + paint.measureText(set.getLabel());
            }
        }
    }

    /** Draws a y axis's line, five value labels and, if on, the matching grid lines. */
    private void DrawYAxis(Canvas canvas, YAxis axis, boolean onLeft, float yMin, float yMax, float gap) {
        if (!axis.isEnabled()) return;
        float edge = onLeft ? content.left : content.right;
        DrawLine(canvas, edge, content.top, edge, content.bottom, Color.GRAY);
        for (int i = 0; i <= 4; i++) {
            float value = yMin + (yMax - yMin) * i / 4f;
            float py = MapY(value, yMin, yMax);
            if (axis.isDrawGridLinesEnabled()) DrawLine(canvas, content.left, py, content.right, py, GRID_COLOR);
            SetText(axis.getTextSize(), axis.getTextColor());
            paint.setTextAlign(onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            Paint.FontMetrics m = paint.getFontMetrics();
            canvas.drawText(YLabel(value), onLeft ? edge - gap : edge + gap, py - (m.ascent + m.descent) / 2f, paint);
        }
    }

    private float YLabelWidth(YAxis axis, float yMin, float yMax) {
        SetText(axis.getTextSize(), axis.getTextColor());
        return Math.max(paint.measureText(YLabel(yMin)), paint.measureText(YLabel(yMax)));
    }

    private String YLabel(float value) {
        // One decimal is enough for an axis that is only a guide.
        return new ValueFormatter().getFormattedValue(Math.round(value * 10f) / 10f);
    }

    private void DrawLine(Canvas canvas, float x0, float y0, float x1, float y1, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Dp(1));
        paint.setColor(color);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void SetText(float sizeDp, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Dp(sizeDp));
        paint.setColor(color);
    }

    private Paint.FontMetrics TextMetrics(float sizeDp) {
        paint.setTextSize(Dp(sizeDp));
        return paint.getFontMetrics();
    }

    private float MapX(float x) {
        return content.left + (x - visibleMin) / (visibleMax - visibleMin) * content.width();
    }

    private float MapY(float y, float yMin, float yMax) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    private float Dp(float dp) {
        return dp * density;
    }
}
