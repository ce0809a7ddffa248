package mobi.evraren.err.decor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after each child, below it when vertical and to its right when
 * horizontal.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    private int orientation;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} for the given orientation, using the
     * theme's list divider.
     *
     * @param context     Current context, it will be used to access resources
     * @param orientation Divider orientation. Should be {@link android.widget.LinearLayout#HORIZONTAL}
     *                    or {@link android.widget.LinearLayout#VERTICAL}.
     */
    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * {@link RecyclerView.LayoutManager} changes orientation.
     *
     * @param orientation {@link android.widget.LinearLayout#HORIZONTAL} or
     *                    {@link android.widget.LinearLayout#VERTICAL}
     */
    public void setOrientation(int orientation) {
        if (orientation != android.widget.LinearLayout.HORIZONTAL && orientation != android.widget.LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        // Only HORIZONTAL or VERTICAL reach this point; any other value throws above, so the draw
        // and offset methods need only two branches.
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == android.widget.LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == android.widget.LinearLayout.VERTICAL) {
            // Reserves room for one divider below each item, so drawVertical can paint into space
            // that no child covers.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // Reserves the divider's width to the right of each item for drawHorizontal.
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, inside the space reserved by
            // getItemOffsets. It spans the parent's padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // The width is the divider's intrinsic width, the space getItemOffsets reserves.
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
