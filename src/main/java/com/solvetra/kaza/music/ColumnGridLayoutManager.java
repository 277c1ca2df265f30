/*
 * Chooses how many grid columns a RecyclerView shows. On large screens, each column keeps roughly
 * the width it would have if the whole screen width were split into the base span count.
 * setSpanCount records that base count. Attaching to a window computes a count from the base and
 * applies it through the superclass only, so the base stays unchanged. If the view has no width
 * yet, a one-shot global-layout listener repeats the computation after layout. The view is held
 * through a weak reference that is cleared on detach.
 */
package com.solvetra.kaza.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so this layout manager does not keep the RecyclerView alive; it holds null except
     * between attach and detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns maxSpanCount unchanged when detached, not yet measured, or not on a large screen.
     * Example: screen 1200 and base 3 give an expected width of 400; with view width 2000, counts
     * 3, 4 and 5 give widths 666, 500 and 400 (differences 266, 100, 0). Count 6 gives 333
     * (difference 67), which rises above the last difference, so 5 is returned.
     */
    protected final int computeSpanCount(int maxSpanCount) {
        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            return maxSpanCount;
        }
        if (view.getWidth() == 0) {
            // Width 0 means the view has not been laid out; the listener recomputes once it has,
            // and the base count is used until then.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return maxSpanCount;
        }
        Context context = view.getContext();
        if (!ScreenUtils.isLargeScreen(context)) {
            return maxSpanCount;
        }
        int viewWidth = view.getWidth();
        int expectedColumnWidth = ScreenUtils.getScreenWidth(context) / maxSpanCount;
        int result = maxSpanCount;
        int lastDifference = Integer.MAX_VALUE;
        int minDifference = Integer.MAX_VALUE;
        // Try up to nine larger span counts and keep the one whose column width is closest to the expected width
        for (int i = 0; i < 9; i++) {
            int difference = Math.abs((viewWidth / (maxSpanCount + i)) - expectedColumnWidth);
            if (difference < minDifference) {
                minDifference = difference;
                result = maxSpanCount + i;
            } else if (difference > lastDifference) {
                // Stops at the first rise in difference, because larger counts only make columns
                // narrower.
                return result;
            }
            lastDifference = difference;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Uses the span count last given to setSpanCount as the base; the GridLayoutManager
        // constructor already set it. The computed count is not kept as a new base.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener fire once; before Jelly Bean the method
                // has the older name.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes through super.setSpanCount so the stored base count is not overwritten by the
            // computed one.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
