/*
 * A WebView whose constructors pass straight to the platform ones and which always reports itself
 * as a text editor.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LocalWebView extends WebView {

    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Returning true tells the input method framework that this view accepts text, so a soft
     * keyboard can connect to editable content in the loaded page.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
