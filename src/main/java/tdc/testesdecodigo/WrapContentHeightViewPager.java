/*
 * A ViewPager whose height follows its first child whenever the parent does not fix the height
 * exactly.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures the pager first; the first child is then measured again with the
        // pager's own specs so that its height is ready for measureHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View firstChild = this.getChildAt(0);
        if(firstChild != null) firstChild.measure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredWidth(), measureHeight(heightMeasureSpec, firstChild));
    }

    private int measureHeight(int measureSpec, View firstChild) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // EXACTLY keeps the given size; otherwise the first child's height is used, capped by the
        // size under AT_MOST. With a 500 limit, a 320 child gives 320 and an 800 child gives 500;
        // with no child the height is 0.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = firstChild != null ? firstChild.getMeasuredHeight() : 0;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }
}
