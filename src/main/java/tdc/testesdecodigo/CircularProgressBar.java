package tdc.testesdecodigo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A ring that fills clockwise from the top to progress/max, animating to each new value. The
 * listener hears every step and always the final value, so it can keep a percentage label in step.
 */
public class CircularProgressBar extends View {

    /**
     * Hears the value currently drawn, in the same units as setProgress.
     */
    interface OnProgressListener {
        void onProgress(int progress);
    }

    private static final int ANIMATION_DURATION = 1000;
    private static final int DEFAULT_WIDTH_DP = 10;

    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF ring = new RectF();
    private int max = 100;
    private int shownProgress = 0;
    private ValueAnimator animator;
    private OnProgressListener onProgressListener;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xff808080);

        backgroundPaint.setStyle(Paint.Style.STROKE);
        // Translucent grey reads as an empty track on light and dark backgrounds alike
        backgroundPaint.setColor(0x33808080);

        setWidth(DEFAULT_WIDTH_DP);
    }

    void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Stroke width of the ring, in dp.
     */
    void setWidth(int widthDp) {
        float px = widthDp * getResources().getDisplayMetrics().density;
        progressPaint.setStrokeWidth(px);
        backgroundPaint.setStrokeWidth(px);
        invalidate();
    }

    void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * Animates from the value drawn now to progress. A second call restarts from where the ring
     * is, so a reset followed by new values redraws smoothly.
     */
    void setProgress(int progress) {
        if (animator != null) {
            // Cancel quietly: only the newest target may be reported as final
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }

        animator = ValueAnimator.ofInt(shownProgress, progress);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> ShowProgress((int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The last frame may be skipped; the label must still end on the exact value
                shownProgress = progress;
                invalidate();
                if (onProgressListener != null) {
                    onProgressListener.onProgress(progress);
                }
            }
        });
        animator.start();
    }

    private void ShowProgress(int value) {
        if (value != shownProgress) {
            shownProgress = value;
            invalidate();
            if (onProgressListener != null) {
                onProgressListener.onProgress(value);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null && animator.isRunning()) {
            // Jump to the end so the listener still gets the final value
            animator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float stroke = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= stroke) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2 + stroke / 2;
        ring.set(left, top, left + size - stroke, top + size - stroke);

        canvas.drawArc(ring, 0, 360, false, backgroundPaint);

        if (max > 0 && shownProgress > 0) {
            float sweep = 360f * Math.min(shownProgress, max) / max;
            canvas.drawArc(ring, -90, sweep, false, progressPaint);
        }
    }
}
