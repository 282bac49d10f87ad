package tdc.testesdecodigo;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space above each row of a list. Lists that start with a header row pass false, so
 * the header (position 0) keeps flush with the top.
 */
class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private boolean spaceFirst;

    /**
     * space is in pixels (from getDimension); spaceFirst says whether position 0 gets it too.
     */
    SimpleItemDecoration(float space, boolean spaceFirst) {
        this.space = Math.round(space);
        this.spaceFirst = spaceFirst;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The layout position stays valid while a removed row animates out
        int position = parent.getChildLayoutPosition(view);
        if (position == 0 && !spaceFirst) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, space, 0, 0);
        }
    }
}
