package com.valrozo.hls.wxapi;

/**
 * 接收微信支付结果的回调页面（微信开放 SDK 约定的类名）。处理方式与 WXEntryActivity 相同：
 * 支付结果回调 Weex 页面的 payCallback。
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
