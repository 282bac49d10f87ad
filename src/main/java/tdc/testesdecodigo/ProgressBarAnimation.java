package tdc.testesdecodigo;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar from one value to another as an Animation (start it with
 * bar.startAnimation). The listener hears each value set, ending exactly on the target.
 */
class ProgressBarAnimation extends Animation {

    /**
     * Hears the value just given to the bar.
     */
    interface OnProgressListener {
        void onProgress(int progress);
    }

    private ProgressBar progressBar;
    private int from;
    private int to;
    private OnProgressListener onProgressListener;

    ProgressBarAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    /**
     * May be set after startAnimation: frames only run on later passes of the UI thread.
     */
    void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // At interpolatedTime 1 this is exactly to
        int value = (int) (from + (to - from) * interpolatedTime);
        progressBar.setProgress(value);
        if (onProgressListener != null) {
            onProgressListener.onProgress(value);
        }
    }
}
