/*
 * Supplies a tab's title and its selected and unselected icon ids.
 */
package com.obsadex.frame.view.widget.tablayout_lib.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
