/*
 * Stand-in for the JsBridge library's com.github.lzyzsd.jsbridge.CallBackFunction (no registry
 * serves that library). Carries one answer across the bridge: from a native handler back to the
 * page's callback, or from a page handler back to BridgeWebView.callHandler's caller.
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
