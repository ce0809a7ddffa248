package com.andexert.expandablelayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Stand-in for the ExpandableLayout library's item, which no registry serves: a header and a
 * content part, the first and second children given in the layout XML. The content is hidden
 * until shown; show and hide fade it, showNow and hideNow switch it at once.
 */
public class ExpandableLayoutItem extends LinearLayout {

    private static final int DURATION = 200;

    private View headerLayout;
    private View contentLayout;

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header and content are the first two children here; the library takes them from its
        // own layout attributes.
        headerLayout = getChildAt(0);
        contentLayout = getChildAt(1);
        contentLayout.setVisibility(GONE);
    }

    public View getHeaderLayout() {
        return headerLayout;
    }

    /** Hides the content at once. */
    public void hideNow() {
        contentLayout.clearAnimation();
        contentLayout.setVisibility(GONE);
    }

    /** Shows the content at once. */
    public void showNow() {
        contentLayout.clearAnimation();
        contentLayout.setVisibility(VISIBLE);
    }

    /** Shows the content with a fade. */
    public void show() {
        showNow();
        Animation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(DURATION);
        contentLayout.startAnimation(fade);
    }

    /** Hides the content with a fade. */
    public void hide() {
        Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(DURATION);
        contentLayout.startAnimation(fade);
        contentLayout.setVisibility(GONE);
    }
}
