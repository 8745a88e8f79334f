/*
 * Grid layout manager that, once attached to a RecyclerView, may raise its column count so each
 * column's width on the real view comes closest to a base width from DisplayUtils. Every search
 * starts from the span count given to the constructor. If the view has no width yet, a one-shot
 * layout listener repeats the search after layout. The view is held weakly and dropped on detach.
 */
package com.garbenor.lagu_pramuka_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the span count last set through setSpanCount, kept for subclasses.
     */
    protected int spanCount;
    private final int startingSpanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(
            null);

    public ColumnGridLayoutManager(final Context context,
                                   final int spanCount) {
        super(context, spanCount);
        startingSpanCount = spanCount;
    }

    /**
     * Returns the given count unchanged when no view is attached, when the view is not yet
     * measured, or when DisplayUtils says columns should not be fitted.
     */
    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // A zero width means the view has not been laid out yet; the listener recomputes once it
        // has.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdater(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldFitColumns(context)) {
            //check 9 ahead
            int spanCountStraighten = spanCount;
            int minError = Integer.MAX_VALUE;
            int prevError = Integer.MAX_VALUE;

            int recyclerViewWidth = recyclerView.getWidth();
            // Target width per column: the base width divided by the starting count.
            int columnWidth = DisplayUtils.getBaseWidth(context) / spanCount;
            // Tries the given count and up to eight more, keeping the lowest error and stopping
            // once the error rises. Example: base 360 and count 2 give a target of 180. On a
            // 1080-pixel view, counts 2 to 6 give errors 360, 180, 90, 36 and 0. Count 7 gives
            // 1080/7 = 154, an error of 26, which is above the previous 0, so the loop stops and
            // returns 6.
            for (int i = 0; i < 9; i++) {
                int curSpanCount = spanCount + i;
                int columnErrorWidth = Math.abs(recyclerViewWidth / curSpanCount -
                        columnWidth);
                if (columnErrorWidth < minError) {
                    spanCountStraighten = curSpanCount;
                    minError = columnErrorWidth;
                } else if (columnErrorWidth > prevError) {
                    break;
                }

                prevError = columnErrorWidth;
            }

            return spanCountStraighten;

        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        // The search starts from the starting count each time, so a re-attach does not raise it
        // again.
        setSpanCount(calculateSpanCount(startingSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared on detach, so a later search returns the given count instead of measuring a
        // detached view.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(startingSpanCount));
        }
    }
}
