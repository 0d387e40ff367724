/*
 * Stand-in for the JsBridge library's com.github.lzyzsd.jsbridge.BridgeWebViewClient, in the variant
 * built on the Tencent X5 WebView (no registry serves it). The client of a BridgeWebView: it catches
 * the URLs of the bridge's scheme (jsbridge://message/... and jsbridge://response/..., see
 * BridgeWebView) and hands them to the bridge, and it loads the page's side of the bridge into every
 * page that finishes loading. Other URLs get the X5 WebViewClient's own behaviour.
 */
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(BridgeWebView.SCHEME)) {
            webView.handleBridgeUrl(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectBridgeScript();
    }
}
