package com.theartofdev.edmodo.cropper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Android Image Cropper CropImageView: loads an image from a Uri off the main thread (turned upright
 * by its EXIF orientation), shows it with a crop window that is moved and resized by touch, keeping the shape and fixed
 * aspect ratio set in code or in the layout (app:cropShape, app:cropFixAspectRatio, app:cropAspectRatioX/Y), and
 * returns the part under the window as a new bitmap (the bounding rectangle when the shape is an oval).
 */
public class CropImageView extends View {

    public enum CropShape { RECTANGLE, OVAL }

    /** NONE: the crop keeps the loaded image's resolution. */
    public enum RequestSizeOptions { NONE }

    /** Called on the main thread once setImageUriAsync has loaded the image or failed (error not null). */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";
    // Larger pictures are sampled down on load so a camera photo doesn't exhaust memory.
    private static final int MAX_SIDE = 2048;
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF imageRect = new RectF();
    // The crop window, in pixels of the loaded bitmap.
    private final RectF crop = new RectF();
    private final float density;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1, aspectRatioY = 1;
    private OnSetImageUriCompleteListener listener;
    private Bitmap bitmap;
    private int dragMode;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            cropShape = attrs.getAttributeIntValue(RES_AUTO, "cropShape", 0) == 1 ? CropShape.OVAL : CropShape.RECTANGLE;
            fixedAspectRatio = attrs.getAttributeBooleanValue(RES_AUTO, "cropFixAspectRatio", false);
            aspectRatioX = Math.max(1, attrs.getAttributeIntValue(RES_AUTO, "cropAspectRatioX", 1));
            aspectRatioY = Math.max(1, attrs.getAttributeIntValue(RES_AUTO, "cropAspectRatioY", 1));
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        ResetCropWindow();
    }

    public void setCropShape(CropShape shape) {
        cropShape = shape;
        invalidate();
    }

    /** Sets the width:height ratio of the crop window and fixes it. */
    public void setAspectRatio(int x, int y) {
        aspectRatioX = Math.max(1, x);
        aspectRatioY = Math.max(1, y);
        fixedAspectRatio = true;
        ResetCropWindow();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    public void setImageUriAsync(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try {
                loaded = Decode(resolver, uri);
            } catch (Exception e) {
                error = e;
            }
            Bitmap result = loaded;
            Exception failure = error;
            main.post(() -> {
                if (result != null) {
                    bitmap = result;
                    ResetCropWindow();
                    FitImage();
                }
                if (listener != null) listener.onSetImageUriComplete(this, uri, failure);
            });
        }).start();
    }

    /** The part of the image under the crop window, or null while no image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect source = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
        if (!source.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || source.isEmpty()) return null;
        // Always a new bitmap, so a caller recycling it leaves the shown image intact.
        Bitmap out = Bitmap.createBitmap(source.width(), source.height(), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, source, new Rect(0, 0, source.width(), source.height()), paint);
        return out;
    }

    /** As getCroppedImage(); with NONE the requested size is not applied (the caller scales the result itself). */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        return getCroppedImage();
    }

    private static Bitmap Decode(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not an image: " + uri);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap image;
        try (InputStream in = resolver.openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) throw new IOException("Not an image: " + uri);
        int degrees = 0;
        try (InputStream in = resolver.openInputStream(uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            // No readable EXIF (e.g. a PNG): the image is taken as upright.
        }
        if (degrees == 0) return image;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        if (rotated != image) image.recycle();
        return rotated;
    }

    /** Puts the crop window in the middle of the image, as large as the shape and ratio allow, less a margin. */
    private void ResetCropWindow() {
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            if (fixedAspectRatio) {
                float ratio = aspectRatioX / (float) aspectRatioY;
                float cw = Math.min(w, h * ratio) * 0.9f;
                float ch = cw / ratio;
                crop.set((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
            } else {
                crop.set(w * 0.05f, h * 0.05f, w * 0.95f, h * 0.95f);
            }
        }
        invalidate();
    }

    /** Fits the image inside the view, centred. */
    private void FitImage() {
        if (bitmap == null) return;
        float aw = getWidth() - getPaddingLeft() - getPaddingRight();
        float ah = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(aw / bitmap.getWidth(), ah / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (aw - w) / 2f, top = getPaddingTop() + (ah - h) / 2f;
        imageRect.set(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        FitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) return;
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        float scale = Scale();
        RectF window = new RectF(imageRect.left + crop.left * scale, imageRect.top + crop.top * scale,
                imageRect.left + crop.right * scale, imageRect.top + crop.bottom * scale);

        // Shade the image outside the window.
        path.reset();
        path.addRect(imageRect, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) path.addOval(window, Path.Direction.CW);
        else path.addRect(window, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(140, 0, 0, 0));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        if (cropShape == CropShape.OVAL) {
            paint.setStrokeWidth(density);
            canvas.drawRect(window, paint);
            paint.setStrokeWidth(2 * density);
            canvas.drawOval(window, paint);
        } else {
            paint.setStrokeWidth(2 * density);
            canvas.drawRect(window, paint);
        }
        // Corner marks show where the window can be resized.
        float mark = Math.min(16 * density, Math.min(window.width(), window.height()) / 3f);
        paint.setStrokeWidth(4 * density);
        for (int corner = 0; corner < 4; corner++) {
            float x = corner % 2 == 0 ? window.left : window.right;
            float y = corner < 2 ? window.top : window.bottom;
            float dx = corner % 2 == 0 ? mark : -mark;
            float dy = corner < 2 ? mark : -mark;
            canvas.drawLine(x, y, x + dx, y, paint);
            canvas.drawLine(x, y, x, y + dy, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty()) return false;
        float scale = Scale();
        // Touches are worked out in bitmap pixels, the unit of the crop window.
        float x = (event.getX() - imageRect.left) / scale;
        float y = (event.getY() - imageRect.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = HitTest(x, y, 24 * density / scale);
                if (dragMode == 0) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) Move(x - lastX, y - lastY);
                else if (dragMode != 0) Resize(x, y, 40 * density / scale);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** Which edges a touch grabs (a corner grabs two), MOVE inside the window, or 0. */
    private int HitTest(float x, float y, float reach) {
        int mode = 0;
        boolean alongX = x > crop.left - reach && x < crop.right + reach;
        boolean alongY = y > crop.top - reach && y < crop.bottom + reach;
        if (alongY && Math.abs(x - crop.left) < reach) mode |= LEFT;
        else if (alongY && Math.abs(x - crop.right) < reach) mode |= RIGHT;
        if (alongX && Math.abs(y - crop.top) < reach) mode |= TOP;
        else if (alongX && Math.abs(y - crop.bottom) < reach) mode |= BOTTOM;
        boolean corner = (mode & (LEFT | RIGHT)) != 0 && (mode & (TOP | BOTTOM)) != 0;
        // With a fixed ratio only the corners resize, since one edge alone would break the ratio.
        if (mode != 0 && (corner || !fixedAspectRatio)) return mode;
        return crop.contains(x, y) ? MOVE : 0;
    }

    private void Move(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
        dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
        crop.offset(dx, dy);
    }

    /** Drags the grabbed edges to (x, y), inside the image and no smaller than min. */
    private void Resize(float x, float y, float min) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (!fixedAspectRatio) {
            if ((dragMode & LEFT) != 0) crop.left = Math.max(0, Math.min(x, crop.right - min));
            if ((dragMode & RIGHT) != 0) crop.right = Math.min(w, Math.max(x, crop.left + min));
            if ((dragMode & TOP) != 0) crop.top = Math.max(0, Math.min(y, crop.bottom - min));
            if ((dragMode & BOTTOM) != 0) crop.bottom = Math.min(h, Math.max(y, crop.top + min));
            return;
        }
        // A corner moves against the opposite corner, which stays put; the larger pull sets the size.
        float ratio = aspectRatioX / (float) aspectRatioY;
        boolean towardsLeft = (dragMode & LEFT) != 0, towardsTop = (dragMode & TOP) != 0;
        float anchorX = towardsLeft ? crop.right : crop.left;
        float anchorY = towardsTop ? crop.bottom : crop.top;
        float maxWidth = Math.min(towardsLeft ? anchorX : w - anchorX, (towardsTop ? anchorY : h - anchorY) * ratio);
        float width = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * ratio);
        width = Math.min(maxWidth, Math.max(width, min * Math.max(1f, ratio)));
        float height = width / ratio;
        float left = towardsLeft ? anchorX - width : anchorX;
        float top = towardsTop ? anchorY - height : anchorY;
        crop.set(left, top, left + width, top + height);
    }

    private float Scale() {
        return imageRect.width() / bitmap.getWidth();
    }
}
