/*
 * Declares what a pull-refresh list needs from its layout manager: the manager itself, its
 * staggered-grid form, the last visible position and adapter setup.
 */
package com.obsadex.frame.view.widget.pullrecycleview.layoutmanager;

import androidx.recyclerview.widget.RecyclerView;

import com.obsadex.frame.view.widget.pullrecycleview.BaseDataBindingAdapter;
import com.obsadex.frame.view.widget.pullrecycleview.BaseListAdapter;

public interface ILayoutManager {
    RecyclerView.LayoutManager getLayoutManager();
    MyStaggeredGridLayoutManager getStggeredGridLayoutLayoutManager();
    /**
     * Returns the adapter position of the last item visible on screen, as the implementation
     * computes it.
     */
    int findLastVisiblePosition();
    void setUpAdapter(BaseDataBindingAdapter mAdapter);
    void setUpAdapter(BaseListAdapter mAdapter);
}
