/*
 * Stand-in for the Weex SDK's com.taobao.weex.WXSDKEngine. No JS engine or renderer: initialize
 * keeps the InitConfig (so the image adapter can be read back), and registerModule keeps a
 * registry of module name -> WXModule class that WXSDKInstance.callModuleMethod uses.
 */
package com.taobao.weex;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static InitConfig sConfig;

    public static synchronized void initialize(Application application, InitConfig config) {
        sConfig = config;
    }

    /** The image adapter from the config given to initialize, or null. */
    public static synchronized IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return sConfig == null ? null : sConfig.getImgAdapter();
    }

    /** Registers (or replaces) the module class pages reach under the given name. */
    public static synchronized void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(name) || moduleClass == null) {
            throw new WXException("Invalid module registration: name=" + name + ", class=" + moduleClass);
        }
        sModules.put(name, moduleClass);
    }

    /** The module class registered under the name, or null. */
    public static synchronized Class<? extends WXModule> getModuleClass(String name) {
        return sModules.get(name);
    }
}
