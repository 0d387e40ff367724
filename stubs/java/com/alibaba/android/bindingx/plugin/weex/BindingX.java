/*
 * Stand-in for BindingX's Weex plugin entry, com.alibaba.android.bindingx.plugin.weex.BindingX.
 * No gesture/animation binding: register() only registers the "bindingx" module name in the Weex
 * stand-in's module registry (WXSDKEngine), with a module that exposes no methods.
 */
package com.alibaba.android.bindingx.plugin.weex;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

public class BindingX {

    public static void register() throws WXException {
        WXSDKEngine.registerModule("bindingx", BindingXModule.class);
    }

    /** The module registered under "bindingx"; pages can reach no methods on it. */
    public static class BindingXModule extends WXModule {
    }
}
