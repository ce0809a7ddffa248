/*
 * setAdapter moves a data observer from the old adapter to the new one, hides the progress bar and
 * rechecks the item count, as the observer also does on change, insert and remove. The constructor
 * adds the list and the progress bar first, so a child from the layout XML lands at index 2.
 */
package com.malinskiy.superrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the SuperRecyclerView library view, which no registry serves: a RecyclerView with a
 * progress view shown until an adapter is set, and an empty view shown while the adapter has no
 * items. The empty view is the view's own child in the layout XML, if it has one.
 */
public class SuperRecyclerView extends FrameLayout {

    private final RecyclerView recyclerView;
    private final ProgressBar progressView;
    private View emptyView;

    private final RecyclerView.AdapterDataObserver emptyObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateEmptyView();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateEmptyView();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateEmptyView();
                }
            };

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(context);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 2) {
            emptyView = getChildAt(2);
            emptyView.setVisibility(GONE);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** Adds an item decoration to the list. */
    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = recyclerView.getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        progressView.setVisibility(GONE);
        updateEmptyView();
    }

    private void updateEmptyView() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (emptyView != null) {
            emptyView.setVisibility(adapter != null && adapter.getItemCount() == 0 ? VISIBLE : GONE);
        }
    }
}
