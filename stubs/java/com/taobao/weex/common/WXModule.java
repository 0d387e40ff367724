/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXModule: the base class of native modules.
 * WXSDKInstance creates one module object per page and module name, sets mWXSDKInstance to the
 * page, and forwards activity and permission results to it through the two hooks below.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
