/*
 * Stand-in for the JsBridge library's com.github.lzyzsd.jsbridge.DefaultHandler (no registry serves
 * that library). Set with BridgeWebView.setDefaultHandler, it receives the page's messages whose
 * handler name nobody registered, and answers the page's callback with a plain default text.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {

    public static final String DEFAULT_RESPONSE = "DefaultHandler: no handler registered";

    @Override
    public void handler(String data, CallBackFunction function) {
        function.onCallBack(DEFAULT_RESPONSE);
    }
}
