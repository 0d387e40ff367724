/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXException: the checked exception that
 * WXSDKEngine.registerModule and BindingX.register declare.
 */
package com.taobao.weex.common;

public class WXException extends Exception {

    public WXException(String message) {
        super(message);
    }
}
