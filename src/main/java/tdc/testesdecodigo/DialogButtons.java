package tdc.testesdecodigo;

import android.content.Context;
import android.view.View;

/**
 * One button of a ShowMessage dialog: its label, an optional text colour and what it does. The
 * dialog closes on every click whatever the listener does, so a button may have no listener or an
 * empty one.
 */
class DialogButtons {

    private String text;
    private int textColor;
    private View.OnClickListener onClickListener;

    /**
     * A button with the default label ("OK").
     */
    DialogButtons(View.OnClickListener onClickListener) {
        this(null, onClickListener);
    }

    DialogButtons(String text, View.OnClickListener onClickListener) {
        this.text = text;
        this.onClickListener = onClickListener;
    }

    /**
     * textColor is an ARGB colour, e.g. red for a destructive "delete".
     */
    DialogButtons(String text, int textColor, View.OnClickListener onClickListener) {
        this(text, onClickListener);
        this.textColor = textColor;
    }

    /**
     * A button that only closes the dialog.
     */
    DialogButtons(String text) {
        this(text, null);
    }

    /**
     * The label; the label-less form gets the system's "OK".
     */
    String getText(Context context) {
        return text != null ? text : context.getString(android.R.string.ok);
    }

    /**
     * The ARGB text colour, or 0 when none was given (keep the dialog's own colour).
     */
    int getTextColor() {
        return textColor;
    }

    /**
     * May be null (close-only button). Run it on click, then dismiss the dialog.
     */
    View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
