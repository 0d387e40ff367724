/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXRenderStrategy: how a page is rendered.
 * The stand-in renders every page the same way (one plain view, delivered on the main thread).
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
