/*
 * Stand-in for the Weex SDK's render manager: keeps the live WXSDKInstance objects (added when an
 * instance is constructed, removed by onActivityDestroy).
 */
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;

public class WXRenderManager {

    private final List<WXSDKInstance> instances = new ArrayList<>();

    public synchronized void registerInstance(WXSDKInstance instance) {
        if (!instances.contains(instance)) {
            instances.add(instance);
        }
    }

    public synchronized void unregisterInstance(WXSDKInstance instance) {
        instances.remove(instance);
    }

    /** A copy of the live instances, oldest first (empty when there are none). */
    public synchronized List<WXSDKInstance> getAllInstances() {
        return new ArrayList<>(instances);
    }
}
