/*
 * Callback that receives a changed key together with its new value object.
 */
package com.obsadex.frame.observer;

public interface OnDataChangeObserver {
    void onDataChanged(IssueKey key, Object obj);
}
