/*
 * Callback activity that the WeChat SDK starts with its responses. onCreate and onNewIntent pass
 * the intent to IWXAPI.handleIntent, which calls onReq or onResp, and the activity finishes after
 * each. onResp routes successful login codes by the state sent in the request, either as an
 * app-wide data-change notification or through the static Weex callback. Payment result codes go
 * to the Weex pay callback.
 */
package com.valrozo.hls.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.socailsdk.config.PlatformConfig;
import com.obsadex.frame.socailsdk.config.PlatformIssue;
import com.valrozo.hls.weex.module.WeexModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收微信的回应（微信开放 SDK 约定的回调页面）。
 * 授权成功按 state 分发 code：wechat_login 通知登录页，wechat_bind 通知绑定页，
 * wechat_author 回调 Weex 页面（{"code": code}）；支付结果回调 Weex 页面（{"errCode": errCode}）。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same WEIXIN appId as WeiXinDataManager, so the response is matched to this app.
        String appId = ((PlatformConfig.Weixin) PlatformConfig.getPlatformConfig(PlatformIssue.WEIXIN)).appId;
        api = WXAPIFactory.createWXAPI(this, appId, false);
        // 不是微信发来的 Intent 时 handleIntent 不会回调，直接关闭
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The activity may be reused for a later response, so each new intent is handled again.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Requests that start in WeChat are not handled; the screen just closes.
     */
    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // Failed or cancelled logins notify nobody and only close the screen.
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK) {
                if ("wechat_login".equals(authResp.state)) {
                    DataChangeNotification.getInstance().notifyDataChanged(IssueKey.NOTIFICATION_WECHAT_AUTH, authResp.code);
                } else if ("wechat_bind".equals(authResp.state)) {
                    DataChangeNotification.getInstance().notifyDataChanged(IssueKey.NOTIFICATION_USERINFO_WECHAT_AUTH, authResp.code);
                } else if ("wechat_author".equals(authResp.state) && WeexModule.callback != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("code", authResp.code);
                    WeexModule.callback.invoke(map);
                }
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The raw errCode is passed through for every payment outcome, whether it succeeded or
            // not.
            if (WeexModule.payCallback != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("errCode", resp.errCode);
                WeexModule.payCallback.invoke(map);
            }
        }
        // Reached for every response type, including types that neither branch handles.
        finish();
    }
}
