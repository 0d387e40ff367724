/*
 * Stand-in for the JsBridge library's com.github.lzyzsd.jsbridge.BridgeWebView, in the variant built
 * on the Tencent X5 WebView (no registry serves it). A WebView with a two-way message bridge between
 * native BridgeHandlers and the page's JavaScript, on a small protocol of its own:
 *
 * The page's side is the script BRIDGE_JS, loaded into every page by BridgeWebViewClient.onPageFinished
 * with loadUrl("javascript:..."). It gives the page window.WebViewJavascriptBridge with
 * callHandler(handlerName, data, responseCallback), registerHandler(handlerName, handler(data,
 * responseCallback)), and fires the document event "WebViewJavascriptBridgeReady".
 *
 * Page to native: the script loads (in a hidden iframe) the URL
 *     jsbridge://message/<URL-encoded JSON {"handlerName":..., "data":..., "callbackId":...}>
 * BridgeWebViewClient.shouldOverrideUrlLoading catches it (returns true) and hands data (JSON text when
 * the page sent an object) to the handler registered under handlerName, else to the default handler.
 * callbackId is present when the page wants an answer; the handler's CallBackFunction then runs
 *     javascript:window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleMessageFromNative('<JSON>')
 * with JSON {"responseId":<callbackId>, "responseData":...}, which calls the page's callback.
 *
 * Native to page: callHandler(handlerName, data, callback) runs _handleMessageFromNative with JSON
 * {"handlerName":..., "data":..., "callbackId":...} (callbackId when a callback is given) and keeps
 * the callback until the page's handler answers by loading the URL
 *     jsbridge://response/<URL-encoded JSON {"responseId":<callbackId>, "responseData":...}>
 *
 * Every other URL goes on to the X5 WebViewClient's own behaviour. In the javascript: URLs the JSON is
 * a JavaScript string literal in which every character other than letters, digits and " _-.,:{}[]"
 * is written as a four-hex-digit unicode escape.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";

    public static final String SCHEME = "jsbridge://";
    public static final String MESSAGE_URL_PREFIX = SCHEME + "message/";
    public static final String RESPONSE_URL_PREFIX = SCHEME + "response/";

    /**
     * The page's side of the bridge, loaded into the page when it finishes loading.
     */
    public static final String BRIDGE_JS = "(function () {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var handlers = {};"
            + "var callbacks = {};"
            + "var uid = 0;"
            + "function send(kind, message) {"
            + "    var frame = document.createElement('iframe');"
            + "    frame.style.display = 'none';"
            + "    frame.src = 'jsbridge://' + kind + '/' + encodeURIComponent(JSON.stringify(message));"
            + "    document.documentElement.appendChild(frame);"
            + "    setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);"
            + "}"
            + "function callHandler(handlerName, data, responseCallback) {"
            + "    var message = { handlerName: handlerName, data: data };"
            + "    if (responseCallback) {"
            + "        uid = uid + 1;"
            + "        message.callbackId = 'js_cb_' + uid + '_' + new Date().getTime();"
            + "        callbacks[message.callbackId] = responseCallback;"
            + "    }"
            + "    send('message', message);"
            + "}"
            + "function registerHandler(handlerName, handler) {"
            + "    handlers[handlerName] = handler;"
            + "}"
            + "function handleMessageFromNative(messageJSON) {"
            + "    var message = JSON.parse(messageJSON);"
            + "    if (message.responseId) {"
            + "        var callback = callbacks[message.responseId];"
            + "        if (callback) {"
            + "            delete callbacks[message.responseId];"
            + "            callback(message.responseData);"
            + "        }"
            + "        return;"
            + "    }"
            + "    var handler = handlers[message.handlerName];"
            + "    if (!handler) { return; }"
            + "    var callbackId = message.callbackId;"
            + "    handler(message.data, function (responseData) {"
            + "        if (callbackId) {"
            + "            send('response', { responseId: callbackId, responseData: responseData });"
            + "        }"
            + "    });"
            + "}"
            + "window.WebViewJavascriptBridge = {"
            + "    callHandler: callHandler,"
            + "    registerHandler: registerHandler,"
            + "    _handleMessageFromNative: handleMessageFromNative"
            + "};"
            + "var readyEvent = document.createEvent('Events');"
            + "readyEvent.initEvent('WebViewJavascriptBridgeReady');"
            + "readyEvent.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(readyEvent);"
            + "})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;
    private OnScrollChangedCallback onScrollChangedCallback;
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told the page's scroll position (l, t) whenever the page scrolls.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * The X5 WebView reports the scrolling of the web content it hosts here.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t);
        }
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Calls the page's handler registered under handlerName; its answer reaches callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                uniqueId++;
                String callbackId = "native_cb_" + uniqueId + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "callHandler " + handlerName, e);
            return;
        }
        sendToPage(message);
    }

    /**
     * Loads the page's side of the bridge into the current page.
     */
    void injectBridgeScript() {
        loadUrl("javascript:" + BRIDGE_JS);
    }

    /**
     * A URL of the bridge's scheme, loaded by the page's script: a message for a native handler or
     * the page's answer to callHandler.
     */
    void handleBridgeUrl(String url) {
        try {
            if (url.startsWith(MESSAGE_URL_PREFIX)) {
                handleMessage(new JSONObject(decode(url.substring(MESSAGE_URL_PREFIX.length()))));
            } else if (url.startsWith(RESPONSE_URL_PREFIX)) {
                handleResponse(new JSONObject(decode(url.substring(RESPONSE_URL_PREFIX.length()))));
            } else {
                Log.w(TAG, "unknown bridge url " + url);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad bridge message " + url, e);
        }
    }

    private void handleMessage(JSONObject message) {
        String handlerName = message.optString("handlerName", null);
        BridgeHandler handler = handlerName == null ? null : messageHandlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler == null) {
            Log.w(TAG, "no handler for " + handlerName);
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        CallBackFunction function = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    // the page asked for no answer
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    Log.e(TAG, "response " + callbackId, e);
                    return;
                }
                sendToPage(response);
            }
        };
        handler.handler(valueText(message, "data"), function);
    }

    private void handleResponse(JSONObject response) {
        String responseId = response.optString("responseId", null);
        CallBackFunction callBack = responseId == null ? null : responseCallbacks.remove(responseId);
        if (callBack == null) {
            Log.w(TAG, "no callback waits for " + responseId);
            return;
        }
        callBack.onCallBack(valueText(response, "responseData"));
    }

    private void sendToPage(JSONObject message) {
        final String script = "javascript:window.WebViewJavascriptBridge && "
                + "WebViewJavascriptBridge._handleMessageFromNative(" + toJsString(message.toString()) + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }

    /**
     * A value of the message as text: strings as they are, objects, arrays and numbers as JSON
     * text, null when absent.
     */
    private static String valueText(JSONObject message, String name) {
        Object value = message.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.toString();
    }

    private static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toJsString(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 16);
        builder.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || " _-.,:{}[]".indexOf(c) >= 0) {
                builder.append(c);
            } else {
                builder.append("\\u");
                String hex = Integer.toHexString(c);
                for (int pad = hex.length(); pad < 4; pad++) {
                    builder.append('0');
                }
                builder.append(hex);
            }
        }
        builder.append('\'');
        return builder.toString();
    }
}
