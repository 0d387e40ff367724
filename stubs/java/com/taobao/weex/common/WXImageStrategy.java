/*
 * Stand-in for the Weex SDK's com.taobao.weex.common.WXImageStrategy: the options object handed
 * to an IWXImgLoaderAdapter with each image request. The stand-in carries no options.
 */
package com.taobao.weex.common;

public class WXImageStrategy {
}
