/*
 * Stand-in for the page side of a Weex callback (not an SDK class): a JSCallback that records what
 * the page receives, for runs that play a page through WXSDKInstance.callModuleMethod.
 * invoke delivers the value and ends the callback, invokeAndKeepAlive delivers it and keeps the
 * callback alive. A value sent after the callback has ended does not reach the page, so it is
 * not recorded.
 */
package com.taobao.weex.bridge;

import java.util.ArrayList;
import java.util.List;

public class SimpleJSCallback implements JSCallback {

    private final List<Object> values = new ArrayList<>();
    private boolean alive = true;

    @Override
    public synchronized void invoke(Object data) {
        if (!alive) return;
        values.add(data);
        alive = false;
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        if (!alive) return;
        values.add(data);
    }

    /** The values the page received, oldest first. */
    public synchronized List<Object> getValues() {
        return new ArrayList<>(values);
    }

    /** The most recent value the page received, or null if none. */
    public synchronized Object getLastValue() {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }
}
