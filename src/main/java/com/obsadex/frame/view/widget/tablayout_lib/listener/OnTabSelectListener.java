/*
 * Callbacks for choosing a new tab or tapping the current one again.
 */
package com.obsadex.frame.view.widget.tablayout_lib.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
