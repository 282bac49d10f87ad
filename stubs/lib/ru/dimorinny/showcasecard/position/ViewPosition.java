package ru.dimorinny.showcasecard.position;

import android.graphics.PointF;
import android.view.View;

/**
 * Stand-in for the show-case-card ViewPosition: the centre of a view, the point a show-case hint is drawn around.
 */
public class ViewPosition {

    private final View view;

    public ViewPosition(View view) {
        this.view = view;
    }

    /** Centre of the view in the coordinates of relativeTo (both in the same window); fails if the view is null. */
    public PointF getPosition(View relativeTo) {
        int[] target = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(target);
        relativeTo.getLocationInWindow(origin);
        return new PointF(target[0] - origin[0] + view.getWidth() / 2f, target[1] - origin[1] + view.getHeight() / 2f);
    }
}
