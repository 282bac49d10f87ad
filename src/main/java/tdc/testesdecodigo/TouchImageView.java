package tdc.testesdecodigo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Photo view with pinch zoom, pan and double-tap zoom. At rest the image sits as its scale type
 * says (fitCenter, or centerCrop when set); resetZoom returns there, so back can un-zoom first.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    // No initialisers: ImageView's constructor may already call the overrides below, and an
    // initialiser would then wipe what it set (e.g. the XML scale type)
    private ScaleType fitScaleType;
    private Matrix baseMatrix;
    private Matrix userMatrix;
    private Matrix drawMatrix;
    private float zoom;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (fitScaleType == null) {
            fitScaleType = ScaleType.FIT_CENTER;
        }
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        drawMatrix = new Matrix();
        zoom = 1f;

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ZoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    UpdateMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    resetZoom();
                } else {
                    ZoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });

        super.setScaleType(ScaleType.MATRIX);
        UpdateBaseMatrix();
    }

    /**
     * True while the image is scaled away from its resting fit.
     */
    boolean isZoomed() {
        return Math.abs(zoom - 1f) > 0.001f;
    }

    /**
     * Back to the resting fit, with no pan.
     */
    void resetZoom() {
        if (userMatrix == null) {
            return;
        }
        zoom = 1f;
        userMatrix.reset();
        UpdateMatrix();
    }

    /**
     * The type is kept as the resting fit; the view itself always draws through its matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            fitScaleType = scaleType;
        }
        super.setScaleType(ScaleType.MATRIX);
        UpdateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        UpdateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        UpdateBaseMatrix();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (isZoomed() && getParent() != null) {
            // A zoomed image pans instead of letting a parent scroll
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * Scales about a point given in view coordinates, keeping the zoom between 1 and MAX_ZOOM.
     */
    private void ZoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        float factor = newZoom / zoom;
        zoom = newZoom;
        // The matrix works in content coordinates, inside the padding
        userMatrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
        UpdateMatrix();
    }

    /**
     * The resting matrix for the current drawable, view size and scale type. Any zoom is dropped.
     */
    private void UpdateBaseMatrix() {
        if (baseMatrix == null) {
            return;
        }
        baseMatrix.reset();
        userMatrix.reset();
        zoom = 1f;

        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            float scale = fitScaleType == ScaleType.CENTER_CROP
                    ? Math.max(viewWidth / imageWidth, viewHeight / imageHeight)
                    : Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        }
        UpdateMatrix();
    }

    /**
     * Applies base and zoom, first moving the image back so it never leaves a gap at an edge it
     * could cover, and stays centred along a side smaller than the view.
     */
    private void UpdateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(userMatrix);

            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            userMatrix.postTranslate(EdgeShift(bounds.left, bounds.right, viewWidth), EdgeShift(bounds.top, bounds.bottom, viewHeight));
        }

        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    private float EdgeShift(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
