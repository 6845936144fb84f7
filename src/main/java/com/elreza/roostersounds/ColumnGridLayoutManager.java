package com.elreza.roostersounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
        extends GridLayoutManager {
    /**
     * Holds a weak reference to the recycler view to which this layout manager is bound.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * This field has no initializer, so a value stored by setSpanCount during super construction
     * is not overwritten afterwards.
     */
    protected int spanCount; // preferred span count

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * initialSpanCount must be greater than zero, because it divides the smallest width. A zero
     * width means the view has not been laid out yet, so the count is recomputed after layout.
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // attach a listener that executes layout code once root view is instantiated
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }
        int resultSpanCount = initialSpanCount;
        final Context context = recyclerView.getContext();
        final int measuredWidth = recyclerView.getWidth();
        if (ScreenUtils.isLandscape(context)) {
            // In landscape, the target column width is the smallest width divided by the initial
            // span count.
            final int columnWidth = ScreenUtils.getSmallestWidth(context) / initialSpanCount;
            // find number of columns with the associated column width closest to that reported above
            int lowestDifference = Integer.MAX_VALUE;
            int currentDifference = Integer.MAX_VALUE;
            final int maximumExtraColumns = 8;
            // The loop tries up to 8 extra columns and keeps the count whose width is closest to
            // the target. It stops once the difference starts growing. Ties keep the smaller
            // count. Example: smallest width 720, initial span 2, measured width 1280. The target
            // is 360, and spans 3, 4 and 5 give differences of 66, 40 and 104, so the result is 4.
            for (int extraColumns = 0; extraColumns <= maximumExtraColumns; ++extraColumns) {
                int currentSpanCount = initialSpanCount + extraColumns;
                currentDifference = Math.abs(measuredWidth / currentSpanCount - columnWidth);
                if (currentDifference < lowestDifference) {
                    lowestDifference = currentDifference;
                    resultSpanCount = currentSpanCount;
                } else if (currentDifference > lowestDifference) {
                    break; // means we don't need to loop more than we have to
                }
            }
        }
        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The base is the preferred span count. The result goes to the grid alone, so the
        // preferred count stays the base on the next attach.
        final int resultSpanCount = calculateSpanCount(spanCount);
        super.setSpanCount(resultSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once. API levels below 16 only have
            // the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView
                        .getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView
                        .getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // do real work
            // This bypasses the overridden setSpanCount, so the stored spanCount stays the
            // preferred one.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
