/*
 * Stand-in for the JsBridge library's com.github.lzyzsd.jsbridge.BridgeHandler (no registry serves
 * that library, and the app needs it on the Tencent X5 WebView). A native handler the page calls by
 * name; see BridgeWebView for the protocol.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    /**
     * @param data     the data the page sent (JSON text when the page sent an object), or null
     * @param function answers the page's callback
     */
    void handler(String data, CallBackFunction function);
}
