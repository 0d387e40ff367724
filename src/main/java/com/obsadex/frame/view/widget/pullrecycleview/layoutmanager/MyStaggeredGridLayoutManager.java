/*
 * Staggered-grid layout manager that serves as its own ILayoutManager, with a faster smooth
 * scroll. Both getters return the instance itself, and findLastVisiblePosition takes the largest
 * last-visible position over all spans. The two setUpAdapter overloads do nothing.
 */
package com.obsadex.frame.view.widget.pullrecycleview.layoutmanager;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obsadex.frame.view.widget.pullrecycleview.BaseDataBindingAdapter;
import com.obsadex.frame.view.widget.pullrecycleview.BaseListAdapter;

public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager implements ILayoutManager {
    /**
     * Milliseconds to scroll one inch; the scroller divides it by screen density to get the time
     * per pixel.
     */
    private float MILLISECONDS_PER_INCH = 1.0f;
    private int spanCount;

    public MyStaggeredGridLayoutManager(int spanCount,int orientation) {
        super(spanCount,orientation);
        this.spanCount = spanCount;
    }

    public MyStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller is built per call, so each smooth scroll uses the current context and
        // target.
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // At density 2.0 this gives 1.0 / 2.0 = 0.5 ms per pixel, so the scroll is fast
                // whatever the screen density.
                return MILLISECONDS_PER_INCH / displayMetrics.density;
            }
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Asks the enclosing manager which way the target lies, so the scroller moves
                // toward it in this grid's orientation.
                return MyStaggeredGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public int findLastVisiblePosition() {
        // Passing null makes the library allocate one slot per span. A span with no visible item
        // reports RecyclerView.NO_POSITION (-1).
        int[] lastPositions = findLastVisibleItemPositions(null);
        int position = lastPositions[0];
        // Keeps the maximum over spans: for [7, 9, 8] the result is 9.
        for (int i = 1; i < lastPositions.length; i++) {
            int lastPosition = lastPositions[i];
            if (lastPosition > position) {
                position = lastPosition;
            }
        }
        return position;
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return this;
    }

    @Override
    public MyStaggeredGridLayoutManager getStggeredGridLayoutLayoutManager() {
        return this;
    }

    @Override
    public void setUpAdapter(BaseDataBindingAdapter mAdapter) {

    }

    @Override
    public void setUpAdapter(BaseListAdapter mAdapter) {

    }
}
