/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXImageQuality: the quality a page asks for
 * when an image adapter loads an image. Nothing in the app names a quality, so the stand-in lists
 * none.
 */
package com.taobao.weex.dom;

public enum WXImageQuality {
}
