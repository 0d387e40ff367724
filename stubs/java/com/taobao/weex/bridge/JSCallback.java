/*
 * Stand-in for the Weex SDK's com.taobao.weex.bridge.JSCallback: a page's callback handed to a
 * module method. invoke delivers one answer and ends the callback; invokeAndKeepAlive delivers an
 * answer and keeps it usable for later ones.
 */
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
