package ru.dimorinny.showcasecard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ru.dimorinny.showcasecard.position.ViewPosition;
import ru.dimorinny.showcasecard.radius.Radius;

/**
 * Stand-in for the show-case-card ShowCaseView: a one-off overlay that dims the screen except a circle around a view,
 * writes a hint beside it and goes away on a tap.
 */
public class ShowCaseView extends View {

    private final ViewPosition position;
    private final float radius;
    private final String content;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // The target may move once its window lays out (e.g. a toolbar item), so the overlay is redrawn then.
    private final ViewTreeObserver.OnGlobalLayoutListener relayout = this::invalidate;

    private ShowCaseView(Context context, ViewPosition position, Radius radius, String content) {
        super(context);
        this.position = position;
        this.radius = radius == null ? 0f : radius.getRadius();
        this.content = content == null ? "" : content;
        dimPaint.setColor(Color.argb(190, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        setClickable(true);
        setOnClickListener(v -> ((ViewGroup) getParent()).removeView(this));
    }

    /** Puts the overlay over the whole window of the activity. */
    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // A missing target fails here, before anything is shown, so the caller can try again another time.
        position.getPosition(root);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(relayout);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(relayout);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PointF centre = position.getPosition(this);
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(centre.x, centre.y, radius, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, dimPaint);

        // The text goes on the side of the circle with more room.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        int width = (int) (getWidth() - 2 * margin);
        if (width <= 0) return;
        StaticLayout layout = new StaticLayout(content, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        float top = centre.y < getHeight() / 2f ? centre.y + radius + margin : centre.y - radius - margin - layout.getHeight();
        canvas.save();
        canvas.translate(margin, top);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Collects the target, radius and text of a show-case hint. */
    public static class Builder {

        private final Context context;
        private ViewPosition position;
        private Radius radius;
        private String content;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withTypedPosition(ViewPosition position) {
            this.position = position;
            return this;
        }

        public Builder withTypedRadius(Radius radius) {
            this.radius = radius;
            return this;
        }

        public Builder withContent(String content) {
            this.content = content;
            return this;
        }

        public ShowCaseView build() {
            return new ShowCaseView(context, position, radius, content);
        }
    }
}
