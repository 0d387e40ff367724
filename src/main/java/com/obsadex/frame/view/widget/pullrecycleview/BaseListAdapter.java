package com.obsadex.frame.view.widget.pullrecycleview;

/**
 * 列表适配器
 * Only named as a parameter type by ILayoutManager.setUpAdapter; it has no members of its own.
 */
public class BaseListAdapter {
}
