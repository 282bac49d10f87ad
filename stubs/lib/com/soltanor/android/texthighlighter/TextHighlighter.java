package com.soltanor.android.texthighlighter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TextHighlighter: colours the background and the text of every match of a query in the target
 * TextViews, using the matcher given to highlight.
 */
public class TextHighlighter {

    /** Tells whether the query occurs in a text at a given index. */
    public interface Matcher {
        boolean matches(String text, int index, String query);
    }

    public static final Matcher CASE_INSENSITIVE_MATCHER = (text, index, query) -> text.regionMatches(true, index, query, 0, query.length());

    private final List<TextView> targets = new ArrayList<>();
    private int backgroundColor;
    private int foregroundColor;

    public TextHighlighter setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public TextHighlighter setForegroundColor(int color) {
        foregroundColor = color;
        return this;
    }

    public TextHighlighter addTarget(TextView target) {
        targets.add(target);
        return this;
    }

    /** Adds the colour spans over each non-overlapping match, keeping any spans the text already has. */
    public TextHighlighter highlight(String query, Matcher matcher) {
        if (query == null || query.isEmpty()) return this;
        for (TextView target : targets) {
            SpannableString text = new SpannableString(target.getText());
            String plain = text.toString();
            for (int i = 0; i + query.length() <= plain.length(); i++) {
                if (!matcher.matches(plain, i, query)) continue;
                text.setSpan(new BackgroundColorSpan(backgroundColor), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(foregroundColor), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += query.length() - 1;
            }
            target.setText(text);
        }
        return this;
    }
}
