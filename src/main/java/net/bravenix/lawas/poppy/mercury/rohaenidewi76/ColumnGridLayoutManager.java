package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, raises the span count so columns stay near the width the
 * screen would give at the starting count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so each registration runs once. calculateSpanCount adds a new
                // listener if the width is still 0.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The count given to the constructor is the starting point.
            layoutManager.setSpanCount(calculateSpanCount(startingSpanCount));
        }
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * No initializer, so a value stored by the setSpanCount override while the superclass
     * constructor runs is kept.
     */
    protected int spanCount;
    /** The count given to the constructor, which each recalculation starts from. */
    private final int startingSpanCount;

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
        startingSpanCount = spanCount;
    }

    /**
     * Returns the ideal number of columns for the grid lay-out
     */
    protected final int calculateSpanCount(int initialSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // if our global layout listener hasn't been called yet our RecyclerView width will be
        // == 0 so create one
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int idealSpanCount = initialSpanCount;
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // width per column to aim for, derived from the screen width
            int columnWidthToAimFor = screenWidth / initialSpanCount;

            int difference = Integer.MAX_VALUE;
            int lastDifference;

            // Tries the start count up to start+8 and stops at the first worse result. A tie keeps
            // the smaller count and goes on.
            for (int i = 0; i < 9; i++) {
                int spanCountAttempt = initialSpanCount + i;
                lastDifference = difference;
                difference = Math.abs(recyclerViewWidth / spanCountAttempt - columnWidthToAimFor);
                if (difference < lastDifference) {
                    idealSpanCount = spanCountAttempt;
                }
                // if this happens are not going to get any-closer so just leave
                else if (difference > lastDifference) {
                    break;
                }
            }
            return idealSpanCount;
        }
        else {
            // if not a tablet just leave at default
            return initialSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // calculate
        setSpanCount(calculateSpanCount(startingSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // While detached, calculateSpanCount returns the count passed in unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
