/*
 * A GridLayoutManager that can raise its span count to suit the RecyclerView's measured width when
 * the theme asks for automatic column counts. setSpanCount records the requested count in
 * columnCount, and each attach computes the shown count from it. If the view has no width yet, a
 * one-shot global layout listener computes the count again after layout. The view is held only by
 * a weak reference, which is cleared on detach.
 */
package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds null while detached, so computeSpanCount then returns the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * defaultSpanCount must be positive because it is used as a divisor; only counts from it up to
     * eight more are tried.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        }
        // A zero width means the view has not been laid out yet; the listener runs this method
        // again once a layout pass has finished.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if(ThemeUtils.useAutoColumnCount(context)) {
            // pick the column count whose column width comes closest to the preferred width
            final int width = recyclerView.getWidth();
            // With a preferred width of 600, a default of 2 and a view 1080 wide, the target is
            // 300; counts 2, 3 and 4 give column widths 540, 360 and 270 with differences 240, 60
            // and 30, and count 5 gives 216 with difference 84. Because 84 exceeds the last
            // difference, the loop stops and 4 is returned.
            final int targetWidth = ThemeUtils.getPreferredColumnWidth(context) / defaultSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int bestCount = defaultSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            for(int i = 0; i < 9; i++) {
                final int tryCount = defaultSpanCount + i;
                final int tryWidth = width / tryCount;
                final int tryDiff = Math.abs(tryWidth - targetWidth);
                if(tryDiff < bestDiff) {
                    bestDiff = tryDiff;
                    bestCount = tryCount;
                } else if(tryDiff > lastDiff) {
                    break;
                }
                lastDiff = tryDiff;
            }
            return bestCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // columnCount holds the base count, so each attach searches upward from it.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Only the requested count is stored, so a later computation starts from it and not from a
        // count that was computed earlier.
        columnCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs for one layout pass only; the removal
            // method was renamed at Jelly Bean.
            final RecyclerView previousList = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                previousList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                previousList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            android.support.v7.widget.RecyclerView.LayoutManager manager = this.recyclerView.getLayoutManager();
            final int countOfColumns = computeSpanCount(columnCount);
            // The cast expects the view's current manager to be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = ((GridLayoutManager)manager);
            // For this manager the superclass setter is called so that columnCount keeps the base
            // count; another manager gets its own setSpanCount.
            if(gridLayoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(countOfColumns);
            } else {
                gridLayoutManager.setSpanCount(countOfColumns);
            }
        }
    }
}
