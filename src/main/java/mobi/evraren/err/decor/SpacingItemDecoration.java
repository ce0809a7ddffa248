/*
 * Adds fixed spacing around RecyclerView items, alternating the horizontal side by adapter
 * position: even positions get space on the right, odd positions on the left, and every item gets
 * the same top and bottom space.
 */
package mobi.evraren.err.decor;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int startSpacing;

    private final int endSpacing;

    private final int topSpacing;

    private final int bottomSpacing;

    /**
     * Values are pixel offsets, used as given.
     */
    public SpacingItemDecoration(int startSpacing, int endSpacing, int topSpacing, int bottomSpacing) {

        this.startSpacing = startSpacing;
        this.endSpacing = endSpacing;
        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        if (itemPosition == -1) {
            // no position for this view
            return;
        }

        // Odd positions get the start spacing, the first and even positions the end spacing
        outRect.left = itemPosition != 0 && itemPosition % 2 != 0 ? startSpacing : 0;
        // Trace with start 8 and end 4: position 0 gives left 0, right 4; position 1 gives left 8,
        // right 0; position 2 gives left 0, right 4.
        outRect.right = itemPosition == 0 || itemPosition % 2 == 0 ? endSpacing : 0;
        // Between stacked items the gaps add up: one item's bottom plus the next one's top.
        outRect.top = topSpacing;
        outRect.bottom = bottomSpacing;
    }
}
