/*
 * On each received broadcast, reads the current network type and passes it to the static
 * WeexModule.netCallback when one has been set.
 */
package com.valrozo.hls.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsadex.frame.utils.UtilsNet;
import com.valrozo.hls.weex.module.WeexModule;

public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("网络状态发生变化");
        int netType = UtilsNet.getNetworkType();
        if (WeexModule.netCallback != null) {
            // The keep-alive call leaves the callback usable, so later broadcasts can report
            // again.
            WeexModule.netCallback.invokeAndKeepAlive(netType);
        }
    }

}
