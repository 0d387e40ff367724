/*
 * Stand-in for the Weex SDK's com.taobao.weex.IWXRenderListener: told by WXSDKInstance when a
 * page's view is ready, when rendering finished, or when there was nothing to render.
 */
package com.taobao.weex;

import android.view.View;

public interface IWXRenderListener {

    void onViewCreated(WXSDKInstance instance, View view);

    void onRenderSuccess(WXSDKInstance instance, int width, int height);

    void onRefreshSuccess(WXSDKInstance instance, int width, int height);

    void onException(WXSDKInstance instance, String errCode, String msg);
}
