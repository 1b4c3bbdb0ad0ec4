/*
 * Grid layout manager that widens the column count to fit the available width. The span count
 * given by the caller is kept as a base, and on each attach to a RecyclerView a derived count is
 * computed from the view's width and set through the superclass. If the view has no width yet, a
 * one-shot global layout listener repeats the calculation after layout. The column search runs
 * only when DisplayUtils reports column layout enabled; otherwise the base count is used.
 */
package com.ixlerel.dev14664.app790259;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Base count that calculations start from; only this class's setSpanCount sets it, and it must
     * be positive before a column layout is calculated because it divides the screen width.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; cleared on detach, after which
     * calculateSpanCount returns the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the base for every calculation. The calculated counts are set through the
        // superclass, so they do not replace the count that was given.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // Recomputed on every attach from the stored base, not from the count a previous attach
        // produced.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int spanCount) {

        int newSpanCount = spanCount;

        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }

        final int viewWidth = recyclerView.getWidth();
        // A zero width cannot be divided into columns, so the base is returned for now.
        if (viewWidth == 0) {
            // The view was probably just created, registers a listener to update
            // the span count when the view has been laid out
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return newSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isColumnLayoutEnabled(context)) {
            // Picks the span count, from spanCount up to spanCount + 8, whose column width
            // is closest to the screen width divided by spanCount
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // Example: a 1080-pixel screen and base 2 give a target of 540. With a 2160-pixel
            // view, counts 2, 3, 4, 5 give widths 1080, 720, 540, 432 and differences 540, 180, 0,
            // 108; the rise at 5 stops the loop and 4 is chosen.
            final int targetColumnWidth = (screenWidth / spanCount);

            int prevDiff = Integer.MAX_VALUE;
            int bestSpanCount = newSpanCount;
            int diff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int tmpSpanCount = spanCount + i;
                int columnWidth = (viewWidth / tmpSpanCount);
                int diffCurrent = Math.abs(columnWidth - targetColumnWidth);
                // Only a strictly smaller difference replaces the best, so ties keep the smaller
                // count.
                if (diffCurrent < diff) {
                    bestSpanCount = tmpSpanCount;
                    diff = diffCurrent;
                } else if (diffCurrent > prevDiff) {
                    break;
                }
                prevDiff = diffCurrent;
            }
            newSpanCount = bestSpanCount;
        }

        return newSpanCount;
    }

    @SuppressWarnings("deprecation")
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {

            final RecyclerView recyclerView = this.recyclerView;

            // Removes itself first so each registration runs once; before API 16 (Jelly Bean) only
            // the deprecated removal call exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the superclass setter so the base spanCount is kept; if the width is still
            // zero, calculateSpanCount registers a new listener.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(spanCount));
        }
    }
}
