package tdc.testesdecodigo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text shrinks, down to 10sp, when it does not fit the room the layout gives it
 * (the question and answers of the help header). Its XML text size is the largest it uses.
 */
public class FontFitTextView extends AppCompatTextView {

    private static final int MIN_TEXT_SIZE_SP = 10;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int maxSize = Math.round(getTextSize());
        int minSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        // Auto-size refuses a range that is empty, e.g. an XML size already at the minimum
        if (maxSize > minSize) {
            setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
